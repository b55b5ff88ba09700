/*
 * Keeps one lazily created FlowServer and reuses it, resetting its IP and optionally its send head
 * on each call; setFlowServer can replace it.
 */
package com.tallera.flow.common;

import com.tallera.flow.entity.OASendHeadEntity;
import com.tallera.server.FlowServer;

public class FlowContext{
	private FlowServer flowServer;
	
	public FlowServer crateFlowService(String IP)
	{
		// Only the first call creates it, so later calls reconfigure the instance earlier callers
		// still hold.
		if(flowServer == null)
		{
			flowServer = new FlowServer();
		}
		flowServer.setIP(IP);
		return flowServer;
	}
	
	public FlowServer crateFlowService(String IP, OASendHeadEntity oaSendHeadEntity)
	{
		if(flowServer == null)
		{
			flowServer = new FlowServer();
		}
		flowServer.setIP(IP);
		flowServer.setOaSendHeadEntity(oaSendHeadEntity);
		return flowServer;
	}

	public void setFlowServer(FlowServer flowServer) {
		this.flowServer = flowServer;
	}
	
}
