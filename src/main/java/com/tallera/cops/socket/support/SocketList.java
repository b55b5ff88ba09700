/*
 * Keeps a pool of Socket objects in one list guarded by a single ReentrantLock, capped at 4000
 * entries. getSocket hands out a free socket by asking it to mark itself selected. If none is free
 * it creates a new one while under the cap, or else polls repeatedly while still holding the lock.
 * check prunes free sockets that are idle too long or whose address is offline, and clear closes
 * and drops entries; both change the shared list only while the lock is held.
 */
package com.tallera.cops.socket.support;

import com.tallera.cops.socket.base.Addr;
import com.tallera.cops.socket.base.Socket;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 *链接池对象
 */
public class SocketList {
    //链接列表
    private ArrayList<Socket> m_SocketList = new ArrayList<Socket>();
    //锁
    private Lock lock = new ReentrantLock();
    //最大链接数
    private int nMaxCount = 4000;
    //获取数量
    public int getSize(){ return m_SocketList.size(); }

    //获取链接
    public Socket getSocket(){
        Socket socket = null;
        try {
	        	// Waits at most 10 seconds for the lock; if it cannot be taken, or the wait is
	        	// interrupted, null is returned without scanning.
	        	if(lock.tryLock(10000, TimeUnit.MILLISECONDS)){//最多等待10秒
	             try
	             {
	                 int nSize = m_SocketList.size();
	                 for (int i = 0; i < nSize; i++)
	                 {
	                     Socket so = m_SocketList.get(i);
	                     // A socket is taken only when it reports free and setSelected() returns
	                     // true; otherwise the scan moves on to the next entry.
	                     if (so.getStat() == Socket.SocketState.free && so.setSelected())
	                     {
	                         socket = so;
	                         break;
	                     }
	                 }
	                 if (socket == null)
	                 {
	                     // New sockets are added only below the cap of 4000, and the new Socket is
	                     // returned without its state being checked.
	                     if (m_SocketList.size() < nMaxCount)
	                     {
	                         socket = new Socket();
	                         m_SocketList.add(socket);
	                     }
	                     else
	                     {
	                         // At the cap, up to 100 rescans follow 10 ms sleeps, about 1 second
	                         // in total, and the lock stays held throughout, so clear blocks and
	                         // check skips its run meanwhile.
	                         for (int times = 0; times < 100; times++)
	                         {
	                             try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									
									e.printStackTrace();
									// An interrupt ends the retries early, leaving socket null.
									break;
								}
	                             for (int i = 0; i < nSize; i++)
	                             {
	                                 Socket so = m_SocketList.get(i);
	                                 if (so.getStat() == Socket.SocketState.free && so.setSelected())
	                                 {
	                                     socket = so;
	                                     break;
	                                 }
	                             }
	                             if (socket != null)
	                                 break;
	                         }
	                     }              
	                     if (socket == null)
	                         System.out.println("等待1秒未获取到连接");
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
        } catch (InterruptedException e1) {
			e1.printStackTrace();
		}
        // Null means the lock timed out, the wait was interrupted, an exception was caught, or no
        // free socket appeared.
        return socket;
    }
    //检查超时连接
    public void check(){
        // Plain tryLock does not wait: if another thread holds the lock, this whole pass is
        // skipped.
        if (lock.tryLock())
        {
            try
            {
                long nDif = 0;
                Socket so = null;
                long nNow = System.currentTimeMillis();
                int nSize = m_SocketList.size();
                // Walks from the end so that remove(i) does not shift entries not yet visited.
                for (int i = nSize - 1; i >= 0; i--)
                {
                	
                    so = m_SocketList.get(i);
                    Socket.SocketState nStat = so.getStat();
                    // 未连接与选中的连接由调用方持有，同使用中的一样不检查
                    if (nStat != Socket.SocketState.inuse && nStat != Socket.SocketState.selected && nStat != Socket.SocketState.unconnected)
                    {
                        if (nStat == Socket.SocketState.free)
                        {
                            // A free socket whose address is offline is closed and dropped at
                            // once.
                            if (so.getAddr().getStat() == Addr.AddrStat.offline)
                            {
                                so.close();
                                m_SocketList.remove(i);
                                continue;
                            }
                            // Example: an address time of 30000 gives a limit of 60000, so a free
                            // socket whose date is more than 60000 ms before now is closed and
                            // removed.
                            nDif = nNow - so.getDate();
                            if (nDif > (so.getAddr().getTime() * 2))
                            {
                                so.close();
                                m_SocketList.remove(i);
                                continue;
                            }
                        }
                        else
                        {
                            // Any state other than free, inuse, selected or unconnected is closed
                            // and removed here.
                            so.close();
                            m_SocketList.remove(i);
                            continue;
                        }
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
    }
    //清理所有链接
    public void clear(){
        // Unlike check, clear blocks until the lock is free.
        lock.lock();
        try
        {
            Socket so = null;
            int nSize = m_SocketList.size();
            for (int i = nSize - 1; i >= 0; i--)
            {
                so = m_SocketList.get(i);
                Socket.SocketState nStat = so.getStat();
                // Only sockets that are not in use are closed before removal.
                if (nStat != Socket.SocketState.inuse)
                {
                    so.close();
                    m_SocketList.remove(i);
                }
            }
            // The list is emptied anyway, so in-use sockets leave the pool without being closed
            // here.
            m_SocketList.clear();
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
}
