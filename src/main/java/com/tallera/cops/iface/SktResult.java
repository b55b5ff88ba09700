/*
 * Holds a numeric result type plus data and send strings.
 */
package com.tallera.cops.iface;

public class SktResult
{		
		public long  		m_nType	= 0;
		public String 	m_sData	= null;
		public String 	m_sSend	= null; 
		
		/*
		 * 默认构造函数
		 */
		SktResult() {}
}
