/*
 * Request and reply holder that adds m_sText to SktResult.
 */
package com.tallera.cops.iface;

public class SvrResult extends SktResult 
{
		public String 	m_sText	= null;
}
