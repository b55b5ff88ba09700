/*
 * Registers two addresses under the key "xx", then sends one login command ten times through
 * SocketSupport, printing each return code and reply, with a half-second pause between calls.
 */
package com.tallera.cops.socket;

import com.tallera.cops.iface.SvrResult;
import com.tallera.cops.socket.support.SocketSupport;

public class Test
{
	
	public static void main(String[] args)
	{
		SocketSupport.addAddr("xx", "192.168.1.8",5107,15000);
		SocketSupport.addAddr("xx", "192.168.1.11",5107,15000);
		SocketSupport.setHost("xx", null, 0);
		
		SocketSupport soc = new SocketSupport();
		
		SvrResult svrResult = new SvrResult();
		svrResult.m_sSend = "[192.168.1.8].[0.0.0.0.0.0].login('Admin','1')";
		

		for(int i=0;i<10;i++)
		{
			long retn = soc.getDataResult("xx", svrResult);
			System.out.println(retn + "*"+i+svrResult.m_sData);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {e.printStackTrace();}
		}
		try {
			// Blocks the main thread for 5000000 ms, about 83 minutes.
			Thread.sleep(5000000);
		} catch (InterruptedException e) {e.printStackTrace();}
	}
	 
	
	
}
