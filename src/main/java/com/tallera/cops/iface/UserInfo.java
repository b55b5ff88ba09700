/*
 * Extends UserInfor with a constructor that sets the code and name and fixes the address to
 * loopback.
 */
package com.tallera.cops.iface;

import com.tallera.cops.socket.support.SocketSupport;

public class UserInfo extends UserInfor 
{
	private static final long serialVersionUID = 1L;

    /**
     * Static, so every UserInfo returns the same SocketSupport.
     */
    private static SocketSupport socketSupport =   new SocketSupport();
	
	public UserInfo(int nUserCode, String sUserName)
  {
      m_nCode = nUserCode;
      m_sName = sUserName;      
      m_sAddr = "127.0.0.1";
  }
	
	public SocketSupport getSocketSupport()
	{
		return socketSupport;
	}
}
