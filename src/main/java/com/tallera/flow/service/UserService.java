/*
 * Declares user operations: set the IP or socket, log in with name and password, or fetch user
 * info as SvrResult.
 */
package com.tallera.flow.service;

import com.tallera.cops.iface.SvrResult;
import com.tallera.flow.entity.OASendHeadEntity;
import com.tallera.flow.entity.SysSocket;

public interface UserService 
{
	public void setIp(String IP);

		public SvrResult login(OASendHeadEntity oaSendHeadEntity,String sName, String sPswd);		//登陆

		public SvrResult getUserInfo(OASendHeadEntity oaSendHeadEntity);	//获取用户信息
		
		public void setSocket(SysSocket socket);
}
