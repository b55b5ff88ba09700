/*
 * Drives the FlowServer that FlowContext builds, with the SysSocket address registered once in
 * connect(). Every call carries the header entity oa for user 602. The server keeps a log and hung
 * tasks per document id for the whole class, so each test uses its own id (S3, S4, ...) to keep
 * other tests' rows out of its assertions.
 */
package com.tallera.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallera.CopsStub;
import com.tallera.cops.iface.SvrResult;
import com.tallera.flow.common.FlowContext;
import com.tallera.flow.entity.OASendHeadEntity;
import com.tallera.flow.entity.SysSocket;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The flow jobs, through FlowContext and FlowServer as a host joins them, against the stand-in.
 */
public class FlowServerTest {
	private static OASendHeadEntity oa = new OASendHeadEntity();
	private static FlowServer flowServer;

	@BeforeAll
	public static void connect() throws Exception {
		SysSocket sysSocket = new SysSocket();
		sysSocket.setM_sAddr("127.0.0.1");
		sysSocket.setM_nPort(CopsStub.start("GBK"));
		sysSocket.setM_nTime(15000);
		sysSocket.setAddr();
		// The server reads only the third header field, the user; every other part is 0.
		oa.setBuis("0");
		oa.setRole("0");
		oa.setUser("602");
		oa.setStat("0");
		oa.setTach("0");
		oa.setForm("0");
		// The FlowServer gets its SysSocket only after it is created.
		flowServer = new FlowContext().crateFlowService("127.0.0.1", oa);
		flowServer.setSysSocket(sysSocket);
	}

	@Test
	public void login() {
		SvrResult result = flowServer.login(oa, "Admin", "1");
		assertEquals(0, result.m_nType);
		assertTrue(result.m_sData.startsWith("[{\"User\":\"602\",\"Text\":\"管理员\""), result.m_sData);
	}

	@Test
	public void wrongLoginAnswersTheServerMessage() {
		SvrResult result = flowServer.login(oa, "Admin", "9");
		assertNotEquals(0, result.m_nType);
		assertTrue(result.m_sData.contains("wrong login name or password"), result.m_sData);
		// a comma in the password stays in the password
		assertNotEquals(0, flowServer.login(oa, "Admin", "1,2").m_nType);
	}

	@Test
	public void getUserInfo() {
		assertEquals("[{\"Name\":\"管理员\",\"Code\":\"Admin\"}]", flowServer.getUserInfo(oa).m_sData);
	}

	@Test
	public void getSendListReturnsTheTreeWithChildren() throws Exception {
		// The server ignores S3 and T1 here and returns each department with its users as leaf
		// children.
		List<Map<String, Object>> list = flowServer.getSendList(oa, "S3", "T1");
		assertEquals(2, list.size());
		assertEquals("办公室", list.get(0).get("text"));
		// Unchecked cast: children comes back as a plain Object.
		Map<String, Object> leaf = ((List<Map<String, Object>>) list.get(1).get("children")).get(0);
		assertEquals("603", leaf.get("id"));
		assertEquals("李四", leaf.get("text"));
		assertEquals(true, leaf.get("leaf"));
	}

	@Test
	public void flowTran() throws Exception {
		// Log is the number of log rows for S4, 0 because nothing was committed there.
		SvrResult result = flowServer.flowTran(oa, "S4", "T1");
		assertEquals(0, result.m_nType);
		assertEquals("[{\"Task\":\"T1\",\"Log\":\"0\"}]", result.m_sData);
	}

	@Test
	public void sendCommitAndTachSendCommit() throws Exception {
		// The comma list is document, task and text, and the text shows up as Text in the log.
		assertEquals(0, flowServer.sendCommit(oa, "S5,T1,603").m_nType);
		assertEquals(0, flowServer.tachSendCommit(oa, "S5,T2,602").m_nType);
		String sLog = flowServer.flowLog(oa, "S5");
		assertTrue(sLog.contains("\"Act\":\"sendcommit\",\"Task\":\"T1\",\"Text\":\"603\""), sLog);
		assertTrue(sLog.contains("\"Act\":\"tachsendcommit\",\"Task\":\"T2\",\"Text\":\"602\""), sLog);
	}

	@Test
	public void backCommitSendsTheUnescapedReason() throws Exception {
		// The reason is sent in %u form and reaches the server decoded, the way EscapeUnescape
		// decodes it.
		assertEquals(0, flowServer.backCommit(oa, "S6", "T1", "%u4E0D%u540C%u610F%21").m_nType);
		assertTrue(flowServer.flowLog(oa, "S6").contains("\"Act\":\"backcommit\",\"Task\":\"T1\",\"Text\":\"不同意!\""));
	}

	@Test
	public void flowLogInBothForms() throws Exception {
		flowServer.sendCommit(oa, "S7,T1,603");
		String sLog = flowServer.flowLog(oa, "S7");
		assertEquals("[{\"User\":\"602\",\"Act\":\"sendcommit\",\"Task\":\"T1\",\"Text\":\"603\"}]", sLog);
		// The overload without oa returns the same JSON inside a SvrResult.
		assertEquals(sLog, flowServer.flowLog("S7").m_sData);
	}

	@Test
	public void getFlow() throws Exception {
		flowServer.sendCommit(oa, "S8,T1,603");
		assertEquals("[{\"Flow\":\"F1\",\"Log\":[{\"User\":\"602\",\"Act\":\"sendcommit\",\"Task\":\"T1\",\"Text\":\"603\"}]}]",
				flowServer.getFlow(oa, "S8", "F1"));
	}

	@Test
	public void getCoderReturnsTheNumber() throws Exception {
		assertEquals("ZF-1", flowServer.getCoder(oa, "ZF"));
		// The server counts per prefix, so the second call gives 2.
		assertEquals("ZF-2", flowServer.getCoder(oa, "ZF"));
	}

	@Test
	public void flowSaveReturnsTheTask() throws Exception {
		flowServer.sendCommit(oa, "S10,T1,首办意见");
		// flowSave returns the text of the last log row for that task.
		assertEquals("首办意见", flowServer.flowSave(oa, "S10", "T1"));
	}

	@Test
	public void hangAndFreeATask() throws Exception {
		assertEquals(0, flowServer.taskHang(oa, "S11", "T1").m_nType);
		// While the task is hung, flowTran fails; the overloads without oa hang and free it as
		// well.
		assertNotEquals(0, flowServer.flowTran(oa, "S11", "T1").m_nType);
		assertEquals(0, flowServer.taskFree(oa, "S11", "T1").m_nType);
		assertEquals(0, flowServer.taskHang("S11", "T1").m_nType);
		assertEquals(0, flowServer.taskFree("S11", "T1").m_nType);
		assertEquals(0, flowServer.flowTran(oa, "S11", "T1").m_nType);
	}

	@Test
	public void freeingATaskThatIsNotHungAnswersTheServerMessage() throws Exception {
		SvrResult result = flowServer.taskFree(oa, "S11b", "T1");
		assertNotEquals(0, result.m_nType);
		// The server's error text ends up in m_sData, and the type is nonzero.
		assertEquals("task T1 is not hung", result.m_sData);
	}

	@Test
	public void refreshFlowAndRole() throws Exception {
		// Document and task go as one group and come back unchanged.
		assertEquals("S12,T1", flowServer.refreshFlow(oa, "S12", "T1").m_sData);
		assertEquals("R1", flowServer.refreshRole(oa, "R1").m_sData);
	}
}
