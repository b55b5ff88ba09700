/*
 * Declares the workflow operations that a service offers, each returning the server's SvrResult
 * and allowed to throw any Exception. Every operation takes an OASendHeadEntity and adds string
 * arguments such as slid, taskId, cmd or role. The two setters take part in no operation
 * signature, so any target they hold has to be set before the operations are called.
 */
package com.tallera.flow.service;

import com.tallera.cops.iface.SvrResult;
import com.tallera.flow.entity.OASendHeadEntity;
import com.tallera.flow.entity.SysSocket;

public interface FlowService 
{
	public void setIp(String IP);
	public void setSocket(SysSocket socket);
	
	/**
	 * slid and taskId are plain strings, so the interface itself checks neither their format nor
	 * null.
	 */
	public SvrResult getSendList(OASendHeadEntity oaSendHeadEntity,String slid,String taskId ) throws Exception;	//列表
	public SvrResult flowTran(OASendHeadEntity oaSendHeadEntity,String slid,String taskId) throws Exception;			//分类跳转及初始化
	/**
	 * sendCommit and tachSendCommit share one signature and differ only in which operation is
	 * requested.
	 */
	public SvrResult sendCommit(OASendHeadEntity oaSendHeadEntity,String cmd) throws Exception;						//提交
	public SvrResult getCoder(OASendHeadEntity oaSendHeadEntity,String param) throws Exception;							//选择参与者
	public SvrResult backCommit(OASendHeadEntity oaSendHeadEntity,String slid,String taskId,String message) throws Exception;							//退件
	public SvrResult flowSave(OASendHeadEntity oaSendHeadEntity,String slid,String processId) throws Exception;							//保存
	public SvrResult flowLog(OASendHeadEntity oaSendHeadEntity,String slid) throws Exception;							//流程日志
	public SvrResult getFlow(OASendHeadEntity oaSendHeadEntity,String slid,String flowid) throws Exception;              //获取流程图信息
	/**
	 * taskHang and taskFree take the same arguments and form a suspend and resume pair for one
	 * task.
	 */
	public SvrResult taskHang(OASendHeadEntity oaSendHeadEntity,String slid,String taskId)  throws Exception;                        //任务挂起
	public SvrResult taskFree(OASendHeadEntity oaSendHeadEntity,String slid,String taskId)  throws Exception;                        //任务唤醒
	public SvrResult tachSendCommit(OASendHeadEntity oaSendHeadEntity,String cmd) throws Exception;           //跳转提交
	public SvrResult refreshRole(OASendHeadEntity oaSendHeadEntity,String role) throws Exception;           //重置权限缓存
	public SvrResult refreshFlow(OASendHeadEntity oaSendHeadEntity,String slid,String taskId)throws Exception;           //重置流程缓存
}
