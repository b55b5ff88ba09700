package com.tallera.cops.iface;

public class UserInfor {
	public String m_sAddr;
	public String m_sHost;
	public String m_sOnly;

	public int m_nCode;
	public String m_sName;
	public String m_sText;
}
