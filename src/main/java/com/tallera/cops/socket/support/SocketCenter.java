/*
 * Keeps one SocketList per business key and hands out connections reserved for one caller,
 * connecting them on demand to an address from the static AddrCenter. getSocket creates the key's
 * list under the lock, then takes a socket from it outside the lock, and connects and selects it
 * if it was unconnected. run wakes every 3 seconds: each list checks its sockets, empty lists are
 * dropped, and timed-out addresses of the remaining keys are pinged again.
 */
package com.tallera.cops.socket.support;

import com.tallera.cops.iface.SvrResult;
import com.tallera.cops.socket.base.Addr;
import com.tallera.cops.socket.base.Addr.AddrStat;
import com.tallera.cops.socket.base.Socket;
import com.tallera.cops.socket.base.Socket.SocketState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SocketCenter extends Thread
{
	    private int nIdent = 0;
	
			/* 其下有一个或多个SocketList */
			private Map<String,SocketList> m_SocketList = new HashMap<String,SocketList>();
			
			/**
			 * Guards adding and removing entries of m_SocketList.
			 */
			private Lock lock = new ReentrantLock();
			
			
			public  static AddrCenter addrCenter = new AddrCenter();
			
			public int getCount() { return  m_SocketList.size(); }
			public int getClose() { return  nIdent-getCount(); }

			/*
			 * 获取一个freeSocket , 若无则创建
			 */
			public Socket  getSocket(String sBusi) 
			{
				SocketList socketList=null;
        try 
        {
					// Waits up to 7 seconds; on timeout socketList stays null and null is
					// returned.
					if (lock.tryLock(7000, TimeUnit.MILLISECONDS)) 
					{
						try 
				    {
				    	socketList = m_SocketList.get(sBusi);
							if (socketList==null)
							{
								socketList = new SocketList();
								m_SocketList.put(sBusi,socketList);
							}
				    } 
				    catch (Exception e)   {e.printStackTrace();}
				    finally 
				    {
				    	lock.unlock();
				    }
					}
					else System.out.println("未成功，锁占用");
        }
				catch (InterruptedException e) {e.printStackTrace();}
        
        /* 从SocketList中获取一个FreeSocket */
        Socket socket=null;
        if (socketList!=null)
        {
        	socket =socketList.getSocket();
        	if (socket!=null) 
        	{
        		// A socket that was never connected is connected now; if no address is found or
        		// the connect fails, it is still returned in its invalid or error state, so
        		// callers must check getStat.
        		if (socket.getStat()==SocketState.unconnected)
							{
								Addr addr = getAddr(sBusi);
								SocketState nStat = socket.setAddr(addr,0);
								if (nStat==SocketState.free)
								{
									socket.setSelected();
								}
							}
        	}
        }
        return socket;
			}

			/*
			 * 测试IP地址，的状态是否通畅
			 */
      public static int ping(Addr addr)
      {
      	int nRetn=1;
      	
      	Socket socket = new Socket();
      	SocketState nStat = socket.setAddr(addr,3000);
      	if (nStat==SocketState.free)
      	{
  				SvrResult  svrResult = new SvrResult();
  				svrResult.m_sSend = "[127.0.0.1].[0.0.0.0.0.0].ping()";
  				// sendData accepts only a selected socket, so the new free socket is reserved
  				// first.
  				socket.setSelected();
  				SocketState nSendStat = socket.sendData(svrResult);
  				if (nSendStat==SocketState.free)
  				{
  					nRetn = 0;
  					addr.setStat(AddrStat.normal);
  				}
  				else 
  				{
  					addr.setStat(AddrStat.timeout);
  					System.out.println("超时");
  				}
      	}
      	else 
      	{
      		addr.setStat(AddrStat.timeout);
				}
      	socket.close();
				return nRetn;
      }
      
      /*
       * 从地址中心中，获取一个可用的地址
       */
      private static Addr getAddr(String sSign)
      {
      	// Null when the key has no AddrList; setAddr then marks the socket invalid.
      	Addr addr = null; 
      	AddrList addrList = addrCenter.getAddrList(sSign);
      	if (addrList!=null)
      	{
      		addr = addrList.getAddr();
      	}
      	return addr;
      }
      
      /*
       * 检测地址是否可用
       */
      private static void chkAddr(String sSign)
      {
      	// Does nothing when getChkStat is false; otherwise pings each timed-out address and then
      	// calls setChkTime.
      	if (!addrCenter.getChkStat()) return;
      	
      	AddrList addrList = addrCenter.getAddrList(sSign);
      	if (addrList!=null)
      	{
      		Addr addr = null;
      		for(int i=0;i<addrList.getCount();i++)
      		{
      			addr = addrList.getAddrByIndex(i);
      			if (addr.getStat()==AddrStat.timeout)
      			{
      				ping(addr);
      			}
      		}
      	}
      	
      	addrCenter.setChkTime();
      } 
      
      /*
       * 检测socket的状态
       */
      private void chkState()
      {
      	ArrayList<String> listBusi = new ArrayList<String>();
      	// tryLock does not wait: if getSocket holds the lock, this pass is skipped until the next
      	// one 3 seconds later. Keys are copied out so the slow pings in chkAddr run after the lock
      	// is released.
      	if (lock.tryLock()) 
        {
          try {
          	Iterator<Entry<String, SocketList>> entries = m_SocketList.entrySet().iterator();
          	while (entries.hasNext()) 
          	{
          			Entry<String, SocketList> entry = entries.next();
          			SocketList socketList = entry.getValue();
          			socketList.check();
          			
          			if (socketList.getSize()==0)
          			{
          				// Removing through the iterator keeps the loop valid while the map
          				// changes.
          				entries.remove();
          			}
          			else
          			{
          				
          				listBusi.add(entry.getKey());
          			}
            }
          }
          catch (Exception e)   
        {
          e.printStackTrace();
        } 
        finally 
        {
      	  lock.unlock();
        }
      	}
        
      	for (int i=0;i<listBusi.size();i++)
      	{
      		chkAddr(listBusi.get(i));
      	}
      }
      
      /*
       * 清空所有的socket列表
       */
      private void clear()
      {
      	// Unlike chkState, this waits for the lock as long as needed.
      	lock.lock();
        try 
        {
        	Iterator<Entry<String, SocketList>> entries = m_SocketList.entrySet().iterator();
        	while (entries.hasNext()) 
        	{
        			Entry<String, SocketList> entry = entries.next();
        			SocketList socketList = entry.getValue();
        			socketList.clear();
      				entries.remove();
          }
        }
        catch (Exception e)   {e.printStackTrace();}
        finally {lock.unlock();}
      }
      
      @Override
      public void run() 
      {
      	while(true)
      	{
      		// An interrupt is only printed, and the loop keeps running.
      		try {Thread.sleep(3000);} 
      		catch (InterruptedException e) {e.printStackTrace();}
      		chkState();
      	}
      }
}
