/*
 * The library's example: what a host application does with the flow client. It points the socket
 * layer at a running COPS server (the stand-in, stubs/CopsServer.java, where the real one can't be
 * had), gets a FlowServer from FlowContext, logs in and prints the send-target tree.
 * Run it as README.md says: java ... example/Example.java HOST PORT NAME PASSWORD
 */
import com.tallera.cops.iface.SvrResult;
import com.tallera.flow.common.FlowContext;
import com.tallera.flow.entity.OASendHeadEntity;
import com.tallera.flow.entity.SysSocket;
import com.tallera.server.FlowServer;

import net.sf.json.JSONArray;

public class Example {

	public static void main(String[] args) throws Exception {
		SysSocket sysSocket = new SysSocket();
		sysSocket.setM_sAddr(args[0]);
		sysSocket.setM_nPort(Integer.parseInt(args[1]));
		sysSocket.setM_nTime(15000);
		sysSocket.setAddr();

		OASendHeadEntity oa = new OASendHeadEntity();
		oa.setBuis("0");
		oa.setRole("0");
		oa.setUser("0");
		oa.setStat("0");
		oa.setTach("0");
		oa.setForm("0");
		FlowServer flowServer = new FlowContext().crateFlowService("127.0.0.1", oa);
		flowServer.setSysSocket(sysSocket);

		SvrResult result = flowServer.login(oa, args[2], args[3]);
		if (result.m_nType != 0) {
			System.out.println("login failed: " + result.m_sData);
			System.exit(1);
		}
		oa.setUser(JSONArray.fromObject(result.m_sData).getJSONObject(0).getString("User"));
		System.out.println("send list: " + flowServer.getSendList(oa, "S1", "T1"));
		// the socket layer keeps a thread running
		System.exit(0);
	}
}
