/*
 * Keeps one AddrList per business key, creating the list when the first address for that key is
 * added, and passes host selection on to it. A timestamp paces checks: getChkStat reports whether
 * more than 3000 ms have passed since setChkTime was last called.
 */
package com.tallera.cops.socket.support;

import java.util.HashMap;
import java.util.Map;

public class AddrCenter
{
		/* 其下有一个或多个地址列表 */
		private Map<String,AddrList> m_AddrList = new HashMap<String,AddrList>();
		
		/* 最后一次检测的时间 */
		private long m_nCheck = 0;

		/*
		 * 获取网络地址列表的接口
		 */
		public AddrList getAddrList(String sBusi)
		{
			return m_AddrList.get(sBusi);
		}
		
		public void addAddrList(String sBusi,String sAddr,int nPort,int nTime)
		{
			AddrList addrList = m_AddrList.get(sBusi);
			if (addrList==null)
			{
				addrList  =	new AddrList(sBusi);
				m_AddrList.put(sBusi,addrList);
			}
			addrList.addAddr(sAddr,nPort,nTime);
		}
		
		/*
		 * 设置活动网络地址的接口
		 */
		public int setHost(String sBusi,String sAddr,int nPort)
		{
			int nRetn = -1;
			AddrList addrList = m_AddrList.get(sBusi);
			// Returns -1 for an unknown business key, otherwise the list's own result.
			if (addrList!=null) nRetn = addrList.setHost(sAddr,nPort) ;
			return nRetn;
		}
		
		public boolean getChkStat()
		{
			long time = System.currentTimeMillis();
			// With m_nCheck still 0, the first call returns true; after setChkTime at time t,
			// calls return true from t+3001 ms on.
			if (time-m_nCheck>3000)
			{
				return true;
			}
			else return false;
		}
		
		public void setChkTime()
		{
			m_nCheck = System.currentTimeMillis();
		}
}
