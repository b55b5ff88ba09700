/*
 * Builds flow command strings: getSendHead renders a bracketed prefix from the IP and six
 * send-head fields, and the CMD_ constants are String.format patterns.
 */
package com.tallera.flow.entity;

public class CmdEntity 
{
	private String IP;
	
	/**
	 * The first %s fills the text before the method name; CMD_GETUSERINFO needs nothing else,
	 * while CMD_BACKCOMMIT needs three more arguments.
	 */
	public final String CMD_LOGIN = "%s.login(%s)";
	public final String CMD_FLOWTRAN = "%s.flowtran(%s)";
	public final String CMD_GETUSERINFO = "%s.GetUseInfo()";
	public final String CMD_FLOWSEND = "%s.FlowSend(%s)";
	public final String CMD_GETCODER = "%s.GetCoder(%s,1)";
	public final String CMD_FLOWSAVE = "%s.FlowSave(%s)";
	public final String CMD_FLOWLOG = "%s.FlowLog(%s)";
	public final String CMD_GETFLOW = "%s.GetFlow(%s)";
	public final String CMD_SENDCOMMIT = "%s.SendCommit(%s)";
	public final String CMD_TASKHANG = "%s.TaskHang(%s)";
	public final String CMD_TASKFREE = "%s.TaskFree(%s)";
	public final String CMD_TACHSENDCOMMIT = "%s.TachSendCommit(%s)";
	public final String CMD_REFRESHFLOW = "%s.refreshFlow(%s)";
	public final String CMD_REFRESHROLE = "%s.updateRole(%s)";
	public final String CMD_BACKCOMMIT = "%s.BackCommit(%s,%s,%s)";
	
	public String getSendHead(OASendHeadEntity oaSendHeadEntity) 
	{
		return String.format("[%s].[%s.%s.%s.%s.%s.%s]",
				IP,
				oaSendHeadEntity.getBuis(),
				oaSendHeadEntity.getRole(),
				oaSendHeadEntity.getUser(),
				oaSendHeadEntity.getStat(),
				oaSendHeadEntity.getTach(),
				oaSendHeadEntity.getForm()
		);
	}
	
	public CmdEntity(String IP)
	{
		// A null IP falls back to the loopback address.
		if(IP == null)
		{
			this.IP = "127.0.0.1";
		}else
		{
			this.IP = IP;
		}
	}

}
