/*
 * Pools connections to one shared address kept in static fields. getSocket returns the first idle
 * connection, or opens a new one and lists it only if the connect succeeded. getSocket(2) instead
 * closes and drops connections last used over a minute ago. run calls that sweep every minute, and
 * setAddr must be set before the first connection opens.
 */
package com.tallera.cops.socket;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SocketCenter extends Thread {

	private static String sAddr = "";
	private static int nPort = 0;
	private static int nTime = 0;
	private static List<Socket> m_SocketList=new ArrayList<Socket>();

	public static void setAddr(String sAddr, int nPort, int nTime) {
		SocketCenter.sAddr = sAddr;
		SocketCenter.nPort = nPort;
		SocketCenter.nTime = nTime;
	}

	public synchronized Socket getSocket(int nUse) {
		long nDif = 0;
		if (nUse == 2) {
			// 关闭并移除空闲超过一分钟的连接
			long nNow = new Date().getTime();
			for (int i = m_SocketList.size()-1;i>=0;i--) {
				Socket so=m_SocketList.get(i); 
				nDif =nNow-so.getDate().getTime();
				if (nDif > 60 * 1000) {
					// close succeeds only on idle connections, so busy or failed ones stay listed.
					if (so.close()) {
						m_SocketList.remove(i);
					}
				}
			}
			return null;
		}
		Socket socket = null;
		for (int i = 0; i < m_SocketList.size(); i++) {
			Socket so = m_SocketList.get(i);
			if (so.getStat() == 0) {
				socket = so;
				break;
			}
		}
		if (socket == null) {
			socket = new Socket();
			socket.setAddr(sAddr, nPort, nTime);
			if (socket.getStat() == 0) {
				m_SocketList.add(socket);
			} else {
				socket = null;
			}
		}
		return socket;
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			getSocket(2);
		}
	}

}
