package com.tallera.cops.iface;

public class SvrResult {
	public int m_nType;
	public String m_sText;
	public String m_sData;


}
