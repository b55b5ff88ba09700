/*
 * Builds text commands for workflow operations and returns the reply for each. Every operation
 * fills a cmdEntity template with the send head built from the caller's OASendHeadEntity and its
 * own arguments. It then hands the command and sysSocket to the inherited getDataResult, prints
 * both the command and the reply data, and returns the SvrResult unchanged. setIp must run before
 * any operation, because it creates cmdEntity, which supplies every template and send head.
 */
package com.tallera.flow.service.impl;

import com.tallera.cops.iface.SvrResult;
import com.tallera.flow.entity.CmdEntity;
import com.tallera.flow.entity.OASendHeadEntity;
import com.tallera.flow.entity.SysSocket;
import com.tallera.flow.service.FlowService;
import com.tallera.server.SocketServer;
import com.tallera.util.EscapeUnescape;

public class FlowServiceImpl extends SocketServer implements FlowService {
	/**
	 * Created by setIp and null until then, so any operation called earlier throws a
	 * NullPointerException.
	 */
	private CmdEntity cmdEntity;
	/**
	 * Written by both setSocket and setSysSocket, and passed unchanged to every getDataResult
	 * call.
	 */
	private SysSocket sysSocket;
	@Override
	public SvrResult getSendList(OASendHeadEntity oa, String slid, String taskId) {
		// 取发送对象
		String param = slid + "," + taskId;
		// The two ids are joined into one template argument, e.g. slid "S1" and taskId "T2" give
		// "S1,T2".
		String scmdstr = String.format(cmdEntity.CMD_FLOWSEND, cmdEntity.getSendHead(oa), param);
		// The reply is returned as is; callers check m_nType themselves.
		SvrResult result = super.getDataResult(sysSocket, scmdstr);
		// Prints the full command and the raw reply data to standard output on every call,
		// whatever the result type.
		System.out.println(scmdstr + "\r\n" + result.m_sData);
		return result;
	}

	@Override
	public SvrResult flowTran(OASendHeadEntity oa, String slid, String taskId) {
		// 流程检测
		String param = slid + "," + taskId;
		String scmdstr = String.format(cmdEntity.CMD_FLOWTRAN, cmdEntity.getSendHead(oa), param);
		SvrResult result = super.getDataResult(sysSocket, scmdstr);
		System.out.println(scmdstr + "\r\n" + result.m_sData);
		return result;
	}

	/**
	 * cmd is inserted into the template as given, with no joining or escaping.
	 */
	@Override
	public SvrResult sendCommit(OASendHeadEntity oa, String cmd) {
		// 发送流程\办结
		String scmdstr = String.format(cmdEntity.CMD_SENDCOMMIT, cmdEntity.getSendHead(oa), cmd);
		SvrResult result = super.getDataResult(sysSocket, scmdstr);
		System.out.println(scmdstr + "\r\n" + result.m_sData);
		return result;
	}

	@Override
	public SvrResult getCoder(OASendHeadEntity oa, String param) throws Exception {
		String scmdstr = String.format(cmdEntity.CMD_GETCODER, cmdEntity.getSendHead(oa), param);
		SvrResult result = super.getDataResult(sysSocket, scmdstr);
		System.out.println(scmdstr + "\r\n" + result.m_sData);
		return result;
	}

	@Override
	public SvrResult backCommit(OASendHeadEntity oa, String slid, String taskId, String message) throws Exception {
		// 提交退回
		message = EscapeUnescape.unescape(message);
		// message was unescaped just above, and unlike the other operations, slid, taskId and
		// message reach the template as three separate arguments, so CMD_BACKCOMMIT receives four
		// values in all.
		String scmdstr = String.format(cmdEntity.CMD_BACKCOMMIT, cmdEntity.getSendHead(oa), slid, taskId, message);
		SvrResult result = super.getDataResult(sysSocket, scmdstr);
		System.out.println(scmdstr + "\r\n" + result.m_sData);
		return result;
	}

	@Override
	public SvrResult flowSave(OASendHeadEntity oa, String slid, String processId) throws Exception {
		// 取原办文本历史记录
		String param = slid + "," + processId;
		// processId takes the place that taskId has in the other joined arguments.
		String scmdstr = String.format(cmdEntity.CMD_FLOWSAVE, cmdEntity.getSendHead(oa), param);
		SvrResult result = super.getDataResult(sysSocket, scmdstr);
		System.out.println(scmdstr + "\r\n" + result.m_sData);
		return result;
	}

	@Override
	public SvrResult flowLog(OASendHeadEntity oa, String slid) throws Exception {
		// 流转日志
		String scmdstr = String.format(cmdEntity.CMD_FLOWLOG, cmdEntity.getSendHead(oa), slid);
		SvrResult result = super.getDataResult(sysSocket, scmdstr);
		System.out.println(scmdstr + "\r\n" + result.m_sData);
		return result;
	}

	@Override
	public SvrResult getFlow(OASendHeadEntity oa, String slid, String flowid) throws Exception {
		// 取流程
		String param = flowid + ",,,," + slid;
		// The param string puts flowid first and slid last with three empty fields between, e.g.
		// flowid "F1" and slid "S9" give "F1,,,,S9"; the other operations put slid first.
		String scmdstr = String.format(cmdEntity.CMD_GETFLOW, cmdEntity.getSendHead(oa), param);
		SvrResult result = super.getDataResult(sysSocket, scmdstr);
		System.out.println(scmdstr + "\r\n" + result.m_sData);
		return result;
	}

	@Override
	public SvrResult taskHang(OASendHeadEntity oa, String slid, String taskId) throws Exception {
		// 挂起任务
		String param = slid + "," + taskId;
		String scmdstr = String.format(cmdEntity.CMD_TASKHANG, cmdEntity.getSendHead(oa), param);
		SvrResult result = super.getDataResult(sysSocket, scmdstr);
		System.out.println(scmdstr + "\r\n" + result.m_sData);
		return result;
	}

	@Override
	public SvrResult taskFree(OASendHeadEntity oa, String slid, String taskId) throws Exception {
		// 恢复正在挂起的任务
		String param = slid + "," + taskId;
		String scmdstr = String.format(cmdEntity.CMD_TASKFREE, cmdEntity.getSendHead(oa), param);
		SvrResult result = super.getDataResult(sysSocket, scmdstr);
		System.out.println(scmdstr + "\r\n" + result.m_sData);
		return result;
	}

	@Override
	public SvrResult tachSendCommit(OASendHeadEntity oa, String cmd) throws Exception {
		// 发送流程\拆分流程
		String scmdstr = String.format(cmdEntity.CMD_TACHSENDCOMMIT, cmdEntity.getSendHead(oa), cmd);
		SvrResult result = super.getDataResult(sysSocket, scmdstr);
		System.out.println(scmdstr + "\r\n" + result.m_sData);
		return result;
	}

	@Override
	public void setIp(String IP) {
		// Each call replaces cmdEntity with a new one built from this IP, so every later operation
		// uses the new templates.
		cmdEntity = new CmdEntity(IP);
	}

	@Override
	public void setSocket(SysSocket sysSocket) {
		// Same effect as setSysSocket; both write the one field.
		this.sysSocket = sysSocket;
	}

	@Override
	public SvrResult refreshRole(OASendHeadEntity oa, String role) throws Exception {
		// 更新角色、群组和用户
		String scmdstr = String.format(cmdEntity.CMD_REFRESHROLE, cmdEntity.getSendHead(oa), role);
		SvrResult result = super.getDataResult(sysSocket, scmdstr);
		System.out.println(scmdstr + "\r\n" + result.m_sData);
		return result;
	}

	@Override
	public SvrResult refreshFlow(OASendHeadEntity oa, String slid, String taskId) throws Exception {
		// 更新流程 refreshFlow
		String param = slid + "," + taskId;
		String scmdstr = String.format(cmdEntity.CMD_REFRESHFLOW, cmdEntity.getSendHead(oa), param);
		SvrResult result = super.getDataResult(sysSocket, scmdstr);
		System.out.println(scmdstr + "\r\n" + result.m_sData);
		return result;
	}

	public SysSocket getSysSocket() {
		return sysSocket;
	}

	public void setSysSocket(SysSocket sysSocket) {
		this.sysSocket = sysSocket;
	}

}
