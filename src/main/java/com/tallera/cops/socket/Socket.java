/*
 * Keeps one TCP connection to a stored address and exchanges framed text messages, returning the
 * reply text or an error string. setAddr stores the address, uses 15000 ms when the timeout is not
 * positive, and connects. nStat starts at -1 and becomes 0 only after a successful connect.
 * sendData holds state 1 while busy and goes back to 0 on success, so a pool can find idle
 * connections through getStat.
 */
package com.tallera.cops.socket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.Date;

public class Socket {

	private java.net.Socket oSocket;
	private InputStream iStream;
	private OutputStream oStream;
	private String sAddr;
	private int nPort;
	private int nTime;
	private int nStat;
	private Date oDate;

	public int getStat() {
		return nStat;
	}

	public Date getDate() {
		return oDate;
	}

	public Socket() {
		sAddr = "";
		nPort = 0;
		nTime = 0;
		nStat = -1;
		oDate = new Date();
	}

	/**
	 * @param sAddr			服务地址
	 * @param nPort			服务端口号
	 * @param nTime			服务超时设置
	 */
	public void setAddr(String sAddr, int nPort, int nTime) {
		this.sAddr = sAddr;
		this.nPort = nPort;
		this.nTime = nTime;
		if (nTime <= 0) {
			this.nTime = 15000;
		}
		buildSocket();
	}

	public boolean close() {
		// Only an idle connection is closed; a busy or failed one returns false and so stays in a
		// pool's list.
		if (nStat == 0) {
			closeSocket();
			return true;
		}
		return false;
	}

	/**
	 * @param sData		发送数据
	 */
	public synchronized String sendData(String sData) {
		if (nStat != 0) {
			sData = "get socket state is:" + nStat;
			System.out.println(sData);
			// Errors come back inline, as a code, a semicolon and the text, instead of being
			// thrown.
			return "99990003;" + sData;
		}
		try {
			nStat = 1;
			oDate = new Date();
			byte[] byteData = sData.getBytes();
			SocketHeader sendHead = new SocketHeader(0, byteData.length,
					byteData.length);
			byte[] byteHead = sendHead.getBuf();
			oStream.write(byteHead, 0, byteHead.length);
			oStream.write(byteData, 0, byteData.length);
			oStream.flush();
			// readFully blocks until all 12 header bytes arrive in the send-header array.
			new DataInputStream(iStream).readFully(byteHead, 0, 12);
			int nSize = NumberUtil.byte2Int4C(byteHead, 4);
			byte[] recvBuff = new byte[nSize];
			int nReadCount = 0;
			int nOnce = 0;
			// Repeats reads until nSize bytes are in, since one read may return only part.
			do {
				nOnce = iStream.read(recvBuff, nReadCount, nSize - nReadCount);
				nReadCount = nReadCount + nOnce;
			} while (nReadCount < nSize);
			sData = new String(recvBuff, "gbk");
			oDate = new Date();
			nStat = 0;
		} catch (java.io.IOException e) {
			// Any failure sets state 9 and closes the streams; the object stays unusable until
			// setAddr reconnects.
			nStat = 9;
			sData = "99990002;连接服务失败，请检查网络和服务是否正常。\n" + e.getMessage() +
					",addr:"+this.sAddr+",port:"+this.nPort;
			System.out.println(sData);
			e.printStackTrace();
			closeSocket();
		} catch (Exception e) {
			nStat = 9;
			sData = "99990002;连接服务失败，请检查网络和服务是否正常。\n" + e.getMessage() +
					",addr:"+this.sAddr+",port:"+this.nPort;
			System.out.println(sData);
			e.printStackTrace();
			closeSocket();
		}
		return sData;
	}

	private void buildSocket() {
		try {
			this.oSocket = new java.net.Socket(this.sAddr, this.nPort);
			this.oSocket.setSoTimeout(this.nTime);
			this.iStream = this.oSocket.getInputStream();
			this.oStream = this.oSocket.getOutputStream();
			this.nStat = 0;
		} catch (UnknownHostException e) {
			String sData = "99990002;连接服务失败，请检查网络和服务是否正常。\n" + e.getMessage() 
					+",addr:"+this.sAddr+",port:"+this.nPort;
			System.out.println(sData);
			e.printStackTrace();
		} catch (java.io.IOException e) {
			String sData = "99990002;连接服务失败，请检查网络和服务是否正常。\n" + e.getMessage()
					+",addr:"+this.sAddr+",port:"+this.nPort;
			System.out.println(sData);
			e.printStackTrace();
		}
	}

	private void closeSocket() {
		try {
			this.iStream.close();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		try {
			this.oStream.close();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		try {
			this.oSocket.close();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}
}
