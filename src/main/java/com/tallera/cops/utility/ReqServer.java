/*
 * Static helpers that send one command string through a single shared SocketSupport and copy the
 * reply data into m_sText.
 */
package com.tallera.cops.utility;

import com.tallera.cops.iface.SvrResult;
import com.tallera.cops.support.SocketSupport;

/**
 * 向服务发送请求，m_sText 为服务返回的信息
 */
public class ReqServer {
	
	/**
	 * One instance serves every caller in the JVM.
	 */
	private static SocketSupport m_SocketSupport = new SocketSupport();

	public static SvrResult getDataResult(String sXmli) {
		SvrResult oSvrResult = m_SocketSupport.getDataResult(sXmli);
		oSvrResult.m_sText = oSvrResult.m_sData;
		return oSvrResult;
	}

	public static SvrResult getDataString(String sXmli) {
		SvrResult oSvrResult = m_SocketSupport.getDataString(sXmli);
		// Drops the first nine characters of m_sData; a shorter m_sData makes substring throw.
		oSvrResult.m_sText = oSvrResult.m_sData.substring(9);
		return oSvrResult;
	}
}
