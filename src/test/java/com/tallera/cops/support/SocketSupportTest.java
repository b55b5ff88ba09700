/*
 * Tests run in a fixed order against one process-wide address. First that address is a port
 * nothing listens on, with a 1000 setting. Then SocketCenter.setAddr points it at a fake server
 * that sends the reply in pieces. Reversing the order would send the connection-error case to the
 * fake.
 */
package com.tallera.cops.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallera.CopsStub;
import com.tallera.cops.iface.SvrResult;
import com.tallera.cops.iface.UserInfor;
import com.tallera.cops.socket.SocketCenter;
import com.tallera.cops.utility.ReqServer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * 001's socket layer, as the helpers reach it, while the server can't be reached or answers in pieces.
 * The address is set once a JVM, so this class has its own.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SocketSupportTest {
	private static final String CONNECT_ERROR = "连接服务失败，请检查网络和服务是否正常。";
	private static final String USE_INFO = "[127.0.0.1].[0.0.602.0.0.0].GetUseInfo()";

	@BeforeAll
	public static void connect() throws Exception {
		// freePort returns a closed port, so every connect fails.
		SocketSupport.setAddr("127.0.0.1", CopsStub.freePort(), 1000);
	}

	@Test
	@Order(1)
	public void serverDownAnswersTheConnectionError() {
		// login turns the connect failure into the message string.
		assertEquals(CONNECT_ERROR, new LoginSupport().login("127.0.0.1", "Admin", "1"));
		UserInfor infor = new UserInfor();
		infor.m_sAddr = "127.0.0.1";
		infor.m_nCode = 602;
		// addAgent returns the raw result: the failure type 99990002, then ';' and the message.
		assertEquals("99990002;" + CONNECT_ERROR, new AgentSupport().addAgent(infor, "603;P1;r;2026-01-01;2026-01-31;x"));
	}

	@Test
	@Order(2)
	public void replyInPieces() throws Exception {
		byte[] head = CopsStub.head(14);
		// The header arrives as 2 and then 10 bytes, with the body last, 200 ms apart; the result
		// must still be the whole reply with its prefix removed.
		SocketCenter.setAddr("127.0.0.1", CopsStub.fake(Arrays.copyOf(head, 2), Arrays.copyOfRange(head, 2, 12), "00000000;split".getBytes(StandardCharsets.UTF_8)), 1000);
		SvrResult oSvrResult = ReqServer.getDataResult(USE_INFO);
		assertEquals(0, oSvrResult.m_nType);
		assertEquals("split", oSvrResult.m_sData);
	}
}
