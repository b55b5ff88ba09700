/*
 * Exercises SocketSupport, SocketCenter and SocketList against two servers started once for the
 * class, plus one fake server per case from CopsStub.fake. Addresses registered with the static
 * addAddr stay registered for the rest of the class. Each test therefore registers under its own
 * business name, so one test's servers can't answer another test's sends. Failures come back as
 * 9999 followed by a SocketState ordinal, which lets the tests tell a timeout from an I/O error.
 */
package com.tallera.cops.socket.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallera.CopsStub;
import com.tallera.cops.iface.SvrResult;
import com.tallera.cops.iface.UserInfo;
import com.tallera.cops.socket.base.Addr.AddrStat;
import com.tallera.cops.socket.base.Socket;
import com.tallera.cops.socket.base.Socket.SocketState;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The connection pool against two UTF-8 stand-ins on 127.0.0.1.
 */
public class SocketPoolTest {
	/**
	 * The server's GetUseInfo reply for user 602.
	 */
	private static final String USE_INFO = "[{\"Name\":\"管理员\",\"Code\":\"Admin\"}]";
	private static int nPortA;
	private static int nPortB;

	@BeforeAll
	public static void start() throws Exception {
		nPortA = CopsStub.start("UTF-8");
		nPortB = CopsStub.start("UTF-8");
	}

	private static SvrResult send(SocketSupport socketSupport, String sBusi) {
		SvrResult svrResult = new SvrResult();
		// The server takes the third dot field of the second bracket, 602, as the user.
		svrResult.m_sSend = "[127.0.0.1].[0.0.602.0.0.0].GetUseInfo()";
		// The result is filled in place, and the return value is ignored here.
		socketSupport.getDataResult(sBusi, svrResult);
		return svrResult;
	}

	@Test
	public void sendsSeveralCommandsInARow() {
		SocketSupport.addAddr("one", "127.0.0.1", nPortA, 15000);
		SocketSupport socketSupport = new SocketSupport();
		for (int i = 0; i < 3; i++) {
			SvrResult svrResult = send(socketSupport, "one");
			assertEquals(0, svrResult.m_nType);
			assertEquals(USE_INFO, svrResult.m_sData);
		}
	}

	@Test
	public void hotStandbyMovesToTheSecondServerWhenTheFirstIsDown() throws Exception {
		// A port from freePort has nothing listening on it, so the connection to the first address
		// fails.
		SocketSupport.addAddr("hot", "127.0.0.1", CopsStub.freePort(), 15000);
		SocketSupport.addAddr("hot", "127.0.0.1", nPortB, 15000);
		SocketSupport socketSupport = new SocketSupport();
		SvrResult svrResult = send(socketSupport, "hot");
		// Failure types are 9999xxxx, where the low part is a SocketState ordinal, as the cut and
		// mute cases below show.
		assertEquals(9999, svrResult.m_nType / 10000);
		assertTrue(svrResult.m_sData.startsWith("{\"er\":" + svrResult.m_nType + ",\"msg\":\"连接服务失败"), svrResult.m_sData);
		// The failed address is marked timeout, and the next send on the same SocketSupport
		// reaches the second address.
		assertEquals(AddrStat.timeout, SocketCenter.addrCenter.getAddrList("hot").getAddrByIndex(0).getStat());
		assertEquals(USE_INFO, send(socketSupport, "hot").m_sData);
	}

	@Test
	public void newConnectionsFollowBalancingOrTheActiveHost() {
		SocketCenter socketCenter = new SocketCenter();
		SocketSupport.addAddr("bal", "127.0.0.1", nPortA, 15000);
		SocketSupport.addAddr("bal", "127.0.0.1", nPortB, 15000);
		// With a null host and port 0, the test expects two new sockets to land on different
		// ports.
		SocketSupport.setHost("bal", null, 0);
		Socket s1 = socketCenter.getSocket("bal");
		Socket s2 = socketCenter.getSocket("bal");
		assertEquals(SocketState.selected, s1.getStat());
		assertEquals(SocketState.selected, s2.getStat());
		assertNotEquals(s1.getAddr().getPort(), s2.getAddr().getPort());

		SocketSupport.addAddr("act", "127.0.0.1", nPortA, 15000);
		SocketSupport.addAddr("act", "127.0.0.1", nPortB, 15000);
		// setHost returns 0 for an address registered under act; after that, both new sockets use
		// port B.
		assertEquals(0, SocketSupport.setHost("act", "127.0.0.1", nPortB));
		Socket s3 = socketCenter.getSocket("act");
		Socket s4 = socketCenter.getSocket("act");
		assertEquals(SocketState.selected, s4.getStat());
		assertEquals(nPortB, s3.getAddr().getPort());
		assertEquals(nPortB, s4.getAddr().getPort());
	}

	@Test
	public void unknownBusinessAnswersTheConnectionError() {
		SvrResult svrResult = send(new SocketSupport(), "nobody");
		assertEquals(9999, svrResult.m_nType / 10000);
		assertEquals("{\"er\":" + svrResult.m_nType + ",\"msg\":\"连接服务失败，请检查网络和服务是否正常。\"}", svrResult.m_sData);
	}

	@Test
	public void userInfoSharesThePool() {
		UserInfo userInfo = new UserInfo(602, "Admin");
		// UserInfo objects with different codes hand out the very same SocketSupport.
		assertSame(userInfo.getSocketSupport(), new UserInfo(603, "Lisi").getSocketSupport());
		SocketSupport.addAddr("user", "127.0.0.1", nPortA, 15000);
		SvrResult svrResult = new SvrResult();
		svrResult.m_sSend = "[" + userInfo.m_sAddr + "].[0.0." + userInfo.m_nCode + ".0.0.0].GetUseInfo()";
		assertEquals(0, userInfo.getSocketSupport().getDataResult("user", svrResult));
		assertEquals(USE_INFO, svrResult.m_sData);
	}

	@Test
	public void checkLeavesTheSocketsThatCallersHold() {
		SocketSupport.addAddr("held", "127.0.0.1", nPortA, 15000);
		SocketList socketList = new SocketList();
		Socket socket = socketList.getSocket();
		// A socket with no address survives check(), and so does one that has an address and is
		// marked selected; the list size stays 1.
		socketList.check();
		socket.setAddr(SocketCenter.addrCenter.getAddrList("held").getAddr(), 0);
		socket.setSelected();
		socketList.check();
		assertEquals(1, socketList.getSize());
		SvrResult svrResult = new SvrResult();
		svrResult.m_sSend = "[127.0.0.1].[0.0.602.0.0.0].GetUseInfo()";
		// sendData returns the socket's state after the exchange, which is free when the reply
		// arrives.
		assertEquals(SocketState.free, socket.sendData(svrResult));
		assertEquals(USE_INFO, svrResult.m_sData);
	}

	private static SvrResult sendToFake(String sBusi, byte[]... aPart) throws Exception {
		// The last addAddr argument is 1000 here, against 15000 elsewhere, so the mute case ends
		// well inside the 10-second preemptive limit.
		SocketSupport.addAddr(sBusi, "127.0.0.1", CopsStub.fake(aPart), 1000);
		return assertTimeoutPreemptively(Duration.ofSeconds(10), () -> send(new SocketSupport(), sBusi));
	}

	@Test
	public void repliesInPiecesShortOrMissing() throws Exception {
		byte[] head = CopsStub.head(14);
		// head(14) arrives as 2 bytes, then the other 10 header bytes with "0000", then
		// "0000;split", 200 ms apart; the client must join them into the 14-byte body
		// "00000000;split" and strip the type and ';'.
		SvrResult svrResult = sendToFake("split", Arrays.copyOf(head, 2), ByteBuffer.allocate(14).put(head, 2, 10).put("0000".getBytes(StandardCharsets.UTF_8)).array(),
				"0000;split".getBytes(StandardCharsets.UTF_8));
		assertEquals(0, svrResult.m_nType);
		assertEquals("split", svrResult.m_sData);

		// A body that is only the 8-character type, with no ';', counts as success with empty
		// data.
		svrResult = sendToFake("short", CopsStub.head(8), "00000000".getBytes(StandardCharsets.UTF_8));
		assertEquals(0, svrResult.m_nType);
		assertEquals("", svrResult.m_sData);

		// The header promises 20 bytes, but only 12 arrive before the fake closes, so the read
		// fails with error_io.
		svrResult = sendToFake("cut", CopsStub.head(20), "00000000;abc".getBytes(StandardCharsets.UTF_8));
		assertEquals(99990000 + SocketState.error_io.ordinal(), svrResult.m_nType);

		// With no parts the fake never answers, and the client reports error_timeout.
		svrResult = sendToFake("mute");
		assertEquals(99990000 + SocketState.error_timeout.ordinal(), svrResult.m_nType);
	}
}
