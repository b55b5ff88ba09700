/*
 * Holds one business's addresses in insertion order and returns one per getAddr call, skipping
 * addresses in timeout state. In hot-standby mode the index stays put until setHost moves it.
 * setHost(null, 0) switches the list to balancing, with no way back, after which each getAddr
 * moves the index round-robin.
 */
package com.tallera.cops.socket.support;

import com.tallera.cops.socket.base.Addr;
import com.tallera.cops.socket.base.Addr.AddrStat;

import java.util.ArrayList;

public class AddrList 
{
		public enum ServerType { hotStandby,balancing;};
		private ArrayList<Addr> m_AddrList = new ArrayList<Addr>();
		private String sName = "";
		private ServerType nType = ServerType.hotStandby;
		private int nIndex = 0;
		
		public AddrList(String sName)
		{
			this.sName = sName;
		}
		public void addAddr(String sAddr,int nPort,int nTime)
		{
			Addr addr = new Addr(sAddr,nPort,nTime);
			m_AddrList.add(addr);
		}
		public Addr getAddr()
		{
			Addr addr = null;
			int nSize = m_AddrList.size();
			// A single address is returned whatever its state, and an empty list yields null.
			if (nSize==1) 
			{
				addr = m_AddrList.get(0);
			}
			else if (nSize>1)
			{
				Addr addrCur = null;
				// Checks at most nSize entries starting at nIndex, wrapping to 0; if every entry
				// is in timeout, addr stays null.
				for (int i=0;i<nSize;i++)
				{
					addrCur = m_AddrList.get(nIndex);
					if (addrCur.getStat()==AddrStat.timeout)
					{
						nIndex++;
						if (nIndex>=nSize) {nIndex=0;} 
						continue;
					}
					if (addrCur.getStat()==AddrStat.offline)
					{
						// An offline address that is reached is marked normal again and used.
						addrCur.setStat(AddrStat.normal);
					}
					addr = addrCur;
					break;
				}
				if (nType==ServerType.balancing) 
				{
					// With 3 addresses, choosing index 2 sets nIndex to 0 for the next call.
					nIndex++;
					if (nIndex>=nSize) 
					{
						nIndex=0;
					}
				}	
			}
			return addr;
		}
		public Addr getAddrByIndex(int nIndex)
		{
			Addr addr = null;
			int nSize = m_AddrList.size();
			if (nIndex>=0 && nIndex<nSize)
			{
				addr = m_AddrList.get(nIndex);
			}
			return addr;
		}
		public int setHost(String sAddr, int nPort) 
		{
			if (nPort==0 && sAddr==null)
			{
				nType = ServerType.balancing;
				return 0;
			}
			int nRetn = -1;
			if (nType!=ServerType.balancing)
			{
				int nSize = m_AddrList.size();
				Addr addr = null;
				for (int i=0;i<nSize;i++)
				{
					addr = m_AddrList.get(i);
					// If nothing matches, -1 is returned and nIndex keeps its previous value.
					if (addr.getAddr().equals(sAddr) && addr.getPort()==nPort)
					{
						nIndex = i;
						nRetn = 0;
						break;
					}
				}
				if (nIndex!=-1)
				{
					for (int i=0;i<nSize;i++)
					{
						addr = m_AddrList.get(i);
						// The chosen address becomes normal and every other one offline, so a
						// hot-standby getAddr returns it first.
						if (i==nIndex)
						{
							addr.setStat(AddrStat.normal);
						}
						else
						{
							addr.setStat(AddrStat.offline);
						}
					}
				}
			}
			return nRetn;
		}
		public int getCount()
		{
			return m_AddrList.size();
		}
}
