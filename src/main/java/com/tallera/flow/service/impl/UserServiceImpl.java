/*
 * Formats login and user-info commands from cmdEntity templates, passes them with the socket
 * settings to the inherited getDataResult, and prints each command with its reply; setIp must run
 * first so cmdEntity exists.
 */
package com.tallera.flow.service.impl;

import com.tallera.cops.iface.SvrResult;
import com.tallera.flow.entity.CmdEntity;
import com.tallera.flow.entity.OASendHeadEntity;
import com.tallera.flow.entity.SysSocket;
import com.tallera.flow.service.UserService;
import com.tallera.server.SocketServer;

public class UserServiceImpl extends SocketServer implements UserService {
	private CmdEntity cmdEntity;
	private SysSocket sysSocket;
	@Override
	public SvrResult login(OASendHeadEntity oa,String userName, String userPwd) {
		// Each value is wrapped in single quotes with inner quotes doubled, e.g. user "ann" and
		// password "x'1" give 'ann','x''1'.
		String loginpara = "'" + userName.replace("'", "''") + "','" + userPwd.replace("'", "''") + "'";
		String scmdstr = String.format(cmdEntity.CMD_LOGIN, cmdEntity.getSendHead(oa), loginpara); 
		SvrResult result = super.getDataResult(sysSocket,scmdstr);
		// 日志中不输出密码
		System.out.println(scmdstr.replace(loginpara, userName + ",******")+"\r\n"+ result.m_sData);
		return result;
	}

	@Override
	public SvrResult getUserInfo(OASendHeadEntity oa) {
		// Only the send head is supplied, so this template receives a single argument.
		String scmdstr = String.format(cmdEntity.CMD_GETUSERINFO, cmdEntity.getSendHead(oa)); 
		SvrResult result = super.getDataResult(sysSocket,scmdstr);
		System.out.println(scmdstr+"\r\n"+result.m_sData);
		return result;
	}

	@Override
	public void setIp(String IP) {
		cmdEntity = new CmdEntity(IP);
	}

	@Override
	public void setSocket(SysSocket sysSocket) {
		this.sysSocket = sysSocket;
	}
	public SysSocket getSysSocket() {
		return sysSocket;
	}

	public void setSysSocket(SysSocket sysSocket) {
		this.sysSocket = sysSocket;
	}

}
