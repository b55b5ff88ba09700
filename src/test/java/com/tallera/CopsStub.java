package com.tallera;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Starts the stand-in COPS server, stubs/CopsServer.java, on a free port of 127.0.0.1 for the tests.
 */
public class CopsStub {

	public static int start(String sCharset) throws Exception {
		int nPort = freePort();
		Process oProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CopsServer.java",
				String.valueOf(nPort), sCharset).redirectErrorStream(true)
				.redirectOutput(new File("target/CopsServer-" + nPort + ".log")).start();
		// CopsServer accepts connections forever, so this hook is what stops the child process
		// when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(oProcess::destroy));
		// Up to 300 tries 100 ms apart (about 30 s) for the child to compile its source and bind;
		// the first accepted connection ends the wait.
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
		try (ServerSocket oServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return oServer.getLocalPort();
		}
	}
}
