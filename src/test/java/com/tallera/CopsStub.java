/*
 * Test helpers for servers on loopback ports. start() launches stubs/CopsServer.java in a child
 * JVM and blocks until it accepts a connection. fake() runs an in-process server on a daemon
 * thread and returns at once. head() builds the 12-byte reply header that the fake's parts are cut
 * from.
 */
package com.tallera;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Starts the stand-in COPS server, stubs/CopsServer.java, on a free port of 127.0.0.1 for the tests.
 */
public class CopsStub {

	public static int start(String sCharset) throws Exception {
		int nPort = freePort();
		// Uses the single-file source launcher of the running JVM's java; the relative stubs/ and
		// target/ paths only resolve when the working directory is the project root, and each
		// child writes to a log named after its port.
		Process oProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CopsServer.java",
				String.valueOf(nPort), sCharset).redirectErrorStream(true)
				.redirectOutput(new File("target/CopsServer-" + nPort + ".log")).start();
		// Destroys the child when the test JVM exits, because nothing else stops it.
		Runtime.getRuntime().addShutdownHook(new Thread(oProcess::destroy));
		// Polls up to 300 times, 100 ms apart, which is about 30 seconds; the probe socket is
		// closed as soon as it connects.
		for (int i = 0; i < 300; i++) {
			try (java.net.Socket oSocket = new java.net.Socket("127.0.0.1", nPort)) {
				return nPort;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the stand-in did not start on port " + nPort);
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system pick any free port; the socket closes on return, so the number is
		// left unbound for the caller.
		try (ServerSocket oServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return oServer.getLocalPort();
		}
	}

	/**
	 * A server for the socket layer's own cases: on each connection it reads one command, then writes aPart
	 * 200 ms apart and closes; with no parts it never answers.
	 */
	public static int fake(byte[]... aPart) throws IOException {
		ServerSocket oServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread oThread = new Thread(() -> {
			while (true) {
				try (java.net.Socket oSocket = oServer.accept()) {
					oSocket.setTcpNoDelay(true);
					DataInputStream iStream = new DataInputStream(oSocket.getInputStream());
					byte[] byteHead = new byte[12];
					iStream.readFully(byteHead);
					// Reads and discards the command body, whose length is the little-endian int
					// at byte 4 of the header.
					iStream.readFully(new byte[ByteBuffer.wrap(byteHead).order(ByteOrder.LITTLE_ENDIAN).getInt(4)]);
					if (aPart.length == 0) {
						// Keeps the connection open without answering, so the client runs into its
						// own timeout.
						Thread.sleep(Long.MAX_VALUE);
					}
					for (byte[] byteData : aPart) {
						// The 200 ms gaps, together with TCP_NODELAY, make the client receive the
						// parts in separate reads.
						Thread.sleep(200);
						oSocket.getOutputStream().write(byteData);
					}
				} catch (Exception e) {
					// Any failure, such as the client closing first, ends the accept loop for
					// good, so later connections are never answered.
					return;
				}
			}
		});
		oThread.setDaemon(true);
		oThread.start();
		return oServer.getLocalPort();
	}

	// the reply header for a body of nSize bytes
	public static byte[] head(int nSize) {
		// Type 0, then the size twice; for example, head(14) is 12 bytes holding the ints 0, 14
		// and 14.
		return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(nSize).putInt(nSize).array();
	}
}
