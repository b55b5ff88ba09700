/*
 * Gives callers one entry point for login, user and workflow operations, delegating each to a
 * UserService or FlowService and unpacking the JSON reply for a few of them. setIP and
 * setSysSocket create default service implementations when none were injected and push the IP and
 * socket settings into both, so setIP must be called before any operation. Overloads that take an
 * OASendHeadEntity store it in oaSendHeadEntity and then call the matching overload, which reads
 * it back; the stored value stays for later calls that omit it.
 */
package com.tallera.server;

import com.tallera.cops.iface.SvrResult;
import com.tallera.flow.entity.OASendHeadEntity;
import com.tallera.flow.entity.SysSocket;
import com.tallera.flow.service.FlowService;
import com.tallera.flow.service.UserService;
import com.tallera.flow.service.impl.FlowServiceImpl;
import com.tallera.flow.service.impl.UserServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class FlowServer {
	private String IP;
	private SysSocket sysSocket;
	private OASendHeadEntity oaSendHeadEntity;
	/**
	 * Null until setFlowService, setIP or setSysSocket runs; calling a flow operation earlier
	 * throws a NullPointerException.
	 */
	private FlowService flowService;
	private UserService userService;
	public FlowServer() {
	}
	/**
	 * 登 录
	 * @param oa：发送头信息 userName：用户名 userPwd：用户密码
	 * @return SvrResult
	 */
	public SvrResult login(OASendHeadEntity oa,String userName, String userPwd){
		return userService.login(oa,userName, userPwd);
	}
	/**
	 * 取用户信息
	 * @param oa：发送头信息
	 * @return SvrResult
	 */
	public SvrResult getUserInfo(OASendHeadEntity oa){
		return userService.getUserInfo(oa);
	}
	
	/***
	 * 取发送对象
	 * @param slid
	 * @param taskId：任务ID
	 * @return m_nType=0时解析出的发送对象树, 否则null
	 */
	public List<Map<String, Object>> getSendList(OASendHeadEntity oa,String slid, String taskId )throws Exception {
		SvrResult data = flowService.getSendList(oa,slid,taskId);
		// m_nType 0 is the only value treated as success; any other returns null and the reply is
		// dropped.
		if(data.m_nType==0){
			// The reply data must be a JSON array of nodes, which getUser turns into plain maps.
			JSONArray jsonArray =JSONArray.fromObject(data.m_sData);
			return getUser(jsonArray);
		}
		return null;
	}
	
	/**
	 * 流程检测
	 * @param slid
	 * @param taskId：任务ID
	 */
	public SvrResult flowTran(OASendHeadEntity oa,String slid, String taskId) throws Exception {
		return flowService.flowTran(oa,slid, taskId);
	}
	
	/**
	 * 更新流程
	 * @param slid
	 * @param taskId：任务ID
	 */
	public SvrResult refreshFlow(OASendHeadEntity oa,String slid, String taskId) throws Exception {
		return flowService.refreshFlow(oa,slid,taskId);
	}
	
	/**
	 * 更新角色、群组和用户
	 * @param role：角色
	 */
	public SvrResult refreshRole(OASendHeadEntity oa,String role) throws Exception {
		return flowService.refreshRole(oa,role);
	}
	
	public SvrResult backCommit(OASendHeadEntity oa,String slid, String taskId,String message) throws Exception {
		// The stored header also serves later calls to the overloads without oa.
		setOaSendHeadEntity(oa);
		return backCommit(slid, taskId,message);
	}
	
	/**
	 * Uses whatever header was stored last, or null if none was.
	 */
	public SvrResult backCommit(String slid, String taskId,String message) throws Exception {
		return flowService.backCommit(getOaSendHeadEntity(),slid, taskId, message);
	}
	
	/**
	 * Copies six known keys of each node into a new map and recurses into children, so the result
	 * keeps the tree shape; e.g. [{"id":"1","children":[{"id":"2"}]}] gives one map whose children
	 * holds a map with id 2. Any other keys are dropped.
	 */
	private List<Map<String, Object>> getUser( JSONArray jsonArray ){
		List<Map<String, Object>> result=new ArrayList<Map<String, Object>>();
		for( int i=0; i< jsonArray.size(); i++){
			Map<String, Object> param = new HashMap<String, Object>();//参数map
			JSONObject jsonObject=jsonArray.getJSONObject(i);
			param.put("id", jsonObject.get("id"));
			param.put("leaf", jsonObject.get("leaf"));
			param.put("text", jsonObject.get("text"));
			param.put("data", jsonObject.get("data"));
			param.put("fway", jsonObject.get("fway"));
			param.put("subm", jsonObject.get("subm"));
			// A children entry is added only when the value is present and not an empty string,
			// and it is then cast straight to a JSON array.
			if(jsonObject.get("children")!=null && !"".equals(jsonObject.get("children"))){
				param.put("children", getUser((JSONArray)jsonObject.get("children")));
			}
			result.add(param);
		}
		return result;
	}
	
	/***
	 * 发送流程\拆分流程
	 * @param cmd：内容 
	 */
	public SvrResult tachSendCommit(OASendHeadEntity oa, String cmd)throws Exception {
		return flowService.tachSendCommit(oa,cmd);
	}
	
	/***
	 * 发送流程\办结
	 * @param cmd：内容 
	 */
	public SvrResult sendCommit(OASendHeadEntity oa, String cmd)throws Exception {
		return flowService.sendCommit(oa,cmd);
	}
	
	public String flowLog(OASendHeadEntity oa, String slid)throws Exception {
		setOaSendHeadEntity(oa);
		// Returns the raw reply data whatever m_nType is.
		return flowLog( slid).m_sData;
	}
	
	/***
	 * 流转日志
	 * @param slid
	 */
	public SvrResult flowLog(String slid)throws Exception {
		return flowService.flowLog(getOaSendHeadEntity(),slid);
	}
	
	public String getFlow(OASendHeadEntity oa, String slid,String flowid)throws Exception {
		setOaSendHeadEntity(oa);
		return getFlow(slid,flowid).m_sData;
	}
	
	/***
	 * 取流程
	 * @param slid
	 * @param flowid
	 */
	public SvrResult getFlow(String slid ,String flowid)throws Exception {
		return flowService.getFlow(getOaSendHeadEntity(),slid,flowid);
	}
	
	public String getCoder(OASendHeadEntity oa,String param)throws Exception {
		setOaSendHeadEntity(oa);
		return getCoder(param);
	}
	
	/***
	 * 取文号
	 * @param param：取文号参数
	 */
	public String getCoder(String param ) throws Exception {
		SvrResult result = flowService.getCoder(getOaSendHeadEntity(),param);
		// On success the number is read from the first element at each level,
		// data[0].form[0].obj[0].value; e.g. [{"form":[{"obj":[{"value":"A-7"}]}]}] returns "A-7".
		if(result.m_nType==0){
			JSONArray data = JSONArray.fromObject(result.m_sData);
			JSONArray form = ((JSONObject)data.get(0)).getJSONArray("form");
			JSONArray obj = ((JSONObject)form.get(0)).getJSONArray("obj");
			JSONObject val = (JSONObject)obj.get(0);
			return val.get("value").toString();
		}
		return null;
	}
	
	public String flowSave( OASendHeadEntity oa,String slid, String processId)throws Exception {
		setOaSendHeadEntity(oa);
		return flowSave(slid, processId);
	}
	
	/***
	 * 取原办文本历史记录
	 * @param slid
	 * @param processId：【步骤ID】
	 */
	public String flowSave( String slid, String processId)throws Exception {
		SvrResult result = flowService.flowSave(getOaSendHeadEntity(),slid,processId);
		// On success returns the Task value of the first array element, e.g. [{"Task":"t1"}]
		// returns "t1".
		if(result.m_nType==0){
			JSONArray data = JSONArray.fromObject(result.m_sData);
			JSONObject task = (JSONObject)data.get(0);
			return task.get("Task").toString();
		}
		return null;
	}
	
	public SvrResult taskHang(OASendHeadEntity oa, String slid, String taskId)throws Exception {
		setOaSendHeadEntity(oa);
		return taskHang(slid, taskId);
	} 
	
	/**
	 * 挂起任务
	 * @param slid
	 * @param taskId
	 * @throws Exception
	 */
	public SvrResult taskHang(String slid, String taskId)throws Exception {
		return flowService.taskHang(getOaSendHeadEntity(), slid, taskId);
	} 
	
	public SvrResult taskFree(OASendHeadEntity oa, String slid, String taskId)throws Exception {
		setOaSendHeadEntity(oa);
		return taskFree(slid, taskId);
	}
	
	/**
	 * 恢复正在挂起的任务
	 * @param slid
	 * @param taskId
	 */
	public SvrResult taskFree( String slid, String taskId)throws Exception {
		return flowService.taskFree(getOaSendHeadEntity(), slid, taskId);
	}
	
	public void setFlowService(FlowService flowService) {
		this.flowService = flowService;
	}
	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public String getIP() {
		return IP;
	}
	public SysSocket getSysSocket() {
		return sysSocket;
	}
	
	/**
	 * Creates default services only when none were set, then gives both the same socket settings;
	 * a service injected later through setFlowService or setUserService does not receive them.
	 */
	public void setSysSocket(SysSocket sysSocket) {
		this.sysSocket = sysSocket;
		if(flowService==null){
			flowService = new FlowServiceImpl();
		}
		if(userService==null){
			userService = new UserServiceImpl();
		}
		flowService.setSocket(sysSocket);
		userService.setSocket(sysSocket);
	}
	/**
	 * Works like setSysSocket but passes the IP, from which each service builds a new CmdEntity.
	 */
	public void setIP(String IP) {
		this.IP = IP;
		if(flowService==null){
			flowService = new FlowServiceImpl();
		}
		if(userService==null){
			userService = new UserServiceImpl();
		}
		flowService.setIp(IP);
		userService.setIp(IP);
	}

	public OASendHeadEntity getOaSendHeadEntity() {
		return oaSendHeadEntity;
	}
	/**
	 * Called by each overload that takes oa; callers may also set it directly and then use the
	 * overloads without oa.
	 */
	public void setOaSendHeadEntity(OASendHeadEntity oaSendHeadEntity) {
		this.oaSendHeadEntity = oaSendHeadEntity;
	}
}
