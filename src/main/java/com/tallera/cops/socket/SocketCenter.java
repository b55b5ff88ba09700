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
			long nNow = new java.util.Date().getTime();
			for (int i = m_SocketList.size()-1;i>=0;i--) {
				Socket s2=m_SocketList.get(i); 
				nDif =nNow-s2.getDate().getTime();
				if (nDif > 60 * 1000) {
					if (s2.close()) {
						m_SocketList.remove(i);
					}
				}
			}
			return null;
		}
		Socket s1 = null;
		for (int i = 0; i < m_SocketList.size(); i++) {
			Socket s2 = m_SocketList.get(i);
			if (s2.getStat() == 0) {
				s1 = s2;
				break;
			}
		}
		if (s1 == null) {
			s1 = new Socket();
			s1.setAddr(sAddr, nPort, nTime);
			if (s1.getStat() == 0) {
				m_SocketList.add(s1);
			} else {
				s1 = null;
			}
		}
		return s1;
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(1 * 1000 * 60);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			getSocket(2);
		}
	}

}
