/*
 * Serializable holder of public user fields: code, names, unique id, address, host and an
 * attribute map.
 */
package com.tallera.cops.iface;

import java.io.Serializable;
import java.util.Map;

public class UserInfor  implements Serializable 
{
		private static final long serialVersionUID = 1L;

		// 用户名称标识号
		public int    m_nCode; 
		
		// 用户的登录名称
		public String m_sName;
		
		// 用户的显示名称
		public String m_sText;
		
		// 用户的唯一标识
		public String m_sOnly;
		
		public String m_sAddr;
		public String m_sHost;
		
		/**
		 * Starts null, so code must create it before adding attributes.
		 */
		public Map<String, Object> m_mAttr = null;
}
