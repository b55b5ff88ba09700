package com.tallera.flow.service;

import com.tallera.cops.iface.SvrResult;
import com.tallera.flow.entity.OASendHeadEntity;
import com.tallera.flow.entity.SysSocket;

public interface FlowService 
{
	public void setIp(String IP);
	public void setSocket(SysSocket socket);
	
	public SvrResult getSendList(OASendHeadEntity oaSendHeadEntity,String sSortt,String sKeyword ) throws Exception;	//列表
	public SvrResult flowTran(OASendHeadEntity oaSendHeadEntity,String sFolw,String sVali) throws Exception;			//分类跳转及初始化
	public SvrResult sendCommit(OASendHeadEntity oaSendHeadEntity,String sFolw) throws Exception;						//提交
	public SvrResult getCoder(OASendHeadEntity oaSendHeadEntity,String sTach) throws Exception;							//选择参与者
	public SvrResult backCommit(OASendHeadEntity oaSendHeadEntity,String sOpinion,String sCode,String sFole) throws Exception;							//退件
	public SvrResult flowSave(OASendHeadEntity oaSendHeadEntity,String sData_Grid,String sGrid_AttP) throws Exception;							//保存
	public SvrResult flowLog(OASendHeadEntity oaSendHeadEntity,String sPara) throws Exception;							//流程日志
	public SvrResult getFlow(OASendHeadEntity oaSendHeadEntity,String sPara,String sInfo) throws Exception;              //获取流程图信息
	public SvrResult taskHang(OASendHeadEntity oaSendHeadEntity,String ssdata_Grid,String sGrid_AttP)  throws Exception;                        //任务挂起
	public SvrResult taskFree(OASendHeadEntity oaSendHeadEntity,String ssdata_Grid,String sGrid_AttP)  throws Exception;                        //任务唤醒
	public SvrResult tachSendCommit(OASendHeadEntity oaSendHeadEntity,String sPara) throws Exception;           //跳转提交
	public SvrResult refreshRole(OASendHeadEntity oaSendHeadEntity,String sPara) throws Exception;           //重置权限缓存
	public SvrResult refreshFlow(OASendHeadEntity oaSendHeadEntity,String sPara,String sFlow)throws Exception;           //重置流程缓存
}
