/*
 * Sets US_STATE to 2 for one user by sending an SQL update through ReqServer, answering "yes" or
 * "no".
 */
package com.tallera.cops.support;

import com.tallera.cops.iface.SvrResult;
import com.tallera.cops.utility.ReqServer;

public class UserSupport {
	public static String delUser(int nUser) {
		String delsql = "update OA2_USER set US_STATE=2 where US_IDENT =" + nUser ;
		String sXmli = "[127.0.0.1].sqlexecute( " + delsql + " )";
		SvrResult oSvrResult = ReqServer.getDataResult(sXmli);
		// A result type of 0 counts as success; any other type gives "no".
		if (oSvrResult.m_nType == 0) {
			return "yes";
		} else {
			return "no";
		}
	}
}
