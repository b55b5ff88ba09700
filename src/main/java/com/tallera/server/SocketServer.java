/*
 * Sends XML over the given socket and splits the reply into a numeric type and a data string.
 */
package com.tallera.server;

import com.tallera.cops.iface.SvrResult;
import com.tallera.flow.entity.SysSocket;

public class SocketServer {
	public SvrResult getDataResult(SysSocket socket,String inXml){
		SvrResult oData = new SvrResult();
		String sData = socket.sendData(inXml);
		// The first eight characters must parse as an integer, and the character at index 8 is
		// skipped.
		oData.m_nType = Integer.parseInt(sData.substring(0, 8));
		oData.m_sData = sData.substring(9, sData.length());
		return oData;
	}
}
