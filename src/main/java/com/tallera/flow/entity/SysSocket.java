/*
 * Holds an address, port and time, and copies them into SocketSupport's static settings when
 * setAddr is called.
 */
package com.tallera.flow.entity;

import com.tallera.cops.support.SocketSupport;

public class SysSocket extends SocketSupport
{
	private String m_sAddr="";
	private int m_nPort=0;
	private int m_nTime=0;
	
	public void  setAddr() 
	{ 
		// The setters only change these fields, so call this after setting them.
		SocketSupport.setAddr(m_sAddr,m_nPort,m_nTime);
	}
	public String getM_sAddr() {
		return m_sAddr;
	}
	public void setM_sAddr(String m_sAddr) {
		this.m_sAddr = m_sAddr;
	}
	public int getM_nPort() {
		return m_nPort;
	}
	public void setM_nPort(int m_nPort) {
		this.m_nPort = m_nPort;
	}
	public int getM_nTime() {
		return m_nTime;
	}
	public void setM_nTime(int m_nTime) {
		this.m_nTime = m_nTime;
	} 
	  
	
}
