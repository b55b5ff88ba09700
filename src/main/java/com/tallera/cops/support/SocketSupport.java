/*
 * Sends request strings through a socket from one SocketCenter that all instances share, and
 * splits replies into a type code and data. setAddr configures that shared center and starts it,
 * and sendData and both result builders go through it.
 */
package com.tallera.cops.support;

import com.tallera.cops.iface.SvrResult;
import com.tallera.cops.socket.Socket;
import com.tallera.cops.socket.SocketCenter;

public class SocketSupport {
	
	private static SocketCenter m_SocketCenter = new SocketCenter();

	// 设置系统地址
	public static void setAddr(String sAddr, int nPort, int nTime) {
		SocketCenter.setAddr(sAddr, nPort, nTime);
		//启动通讯
		m_SocketCenter.start();
	}

	public String sendData(String sXmli) {
		Socket socket = m_SocketCenter.getSocket(1);
		if(socket==null)
		{
			//%DA9999%DA0002%BA;
			return "99990002;连接服务失败，请检查网络和服务是否正常。";
		}
		else
		{
			return socket.sendData(sXmli);
		}
	}
	public SvrResult getDataResult(String inXml) {
		SvrResult oData = new SvrResult();
		String sData=sendData(inXml);
		// The first 8 characters are read as a hex type, and the ninth is skipped as a separator;
		// the failure reply gives type 0x99990002, or 2576941058, which is too large for an int.
		oData.m_nType = Long.parseLong(sData.substring(0, 8), 16);
		oData.m_sData = sData.substring(9,sData.length());
		return oData;
	}
	public SvrResult getDataString(String inXml) {
		SvrResult oData = new SvrResult();
		oData.m_sData=sendData(inXml);
		return oData;
	}
}
