/*
 * Wraps one TCP connection whose life is tracked by SocketState, so a pool can reserve it before
 * use. setAddr connects, moving unconnected to free. setSelected moves free to selected. sendData
 * runs only in selected, passes through inuse, and returns to free on success, or closes the
 * connection and keeps an error state. A reply is a 12-byte header, then either an 8-byte decimal
 * type, a separator and UTF-8 text, or a short body whose first 8 characters are a hex type.
 */
package com.tallera.cops.socket.base;

import com.tallera.cops.iface.SvrResult;
import com.tallera.cops.socket.NumberUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class Socket
{
		/* 底层的网络连接 */
    private java.net.Socket oSocket;  
    
    private InputStream iStream;  

    private OutputStream oStream; 
		
		/* 连接的状态 */
		public enum SocketState {
		    unconnected, free, selected, inuse,invalid,
		    error_timeout,error_io,error_unknownHost,error};
		/**
		 * Starts unconnected; only a successful buildSocket makes it free.
		 */
		private SocketState nStat = SocketState.unconnected;
		
		/* 上次连接的时间 */
		private long oDate = System.currentTimeMillis();
	
		/* 唯一标示号 */
		public int nIdent = 0;
		
		/* 上次的出错的信息 */
		private String sLastMsg = "";
		
		/**
		 * Endpoint used for the last connect, returned by getAddr.
		 */
		private Addr addr = null;

		/*
		 * 获取当前连接的状态
		 */
		public SocketState getStat()
		{
			return nStat;
		}
	
		/*
		 * 设置连接的状态为选中
		 */
		public boolean setSelected()
		{
			// Only free moves to selected; any other state returns false and stays as it is.
			if (nStat==SocketState.free)
			{
				nStat = SocketState.selected;
				return true;
			}
			else return false;
		}
	
		/*
		 * 读取最后链接的时间
		 */
		public long getDate()
		{
			return oDate;
		}
		
		/*
		 * 创建连接
		 */
		public SocketState setAddr(Addr addr,int nTime)
		{
			// A null Addr marks the socket invalid without connecting.
			if (addr==null)
			{
				nStat = SocketState.invalid;
			}
			else
			{
				// A zero timeout falls back to the address's own timeout; ping passes 3000 to
				// override it.
				if (nTime==0) nTime = addr.getTime();
				this.addr = addr;
				buildSocket(addr.getAddr(),addr.getPort(),nTime);
			}
			return nStat;
		}
		public Addr getAddr()
		{
			return addr;
		}
		public boolean close()
		{
			closeSocket();
			return true;
		}

		/*
		 * 发送数据
		 */
		public SocketState sendData(SvrResult svrResult)
		{
				// Callers must call setSelected first; otherwise the current state is returned and
				// only a message is written to svrResult.
				if (nStat!=SocketState.selected)
				{
					String sMsg = "get socket state is:"+nStat;
					svrResult.m_sData = sMsg;
					System.out.println(sMsg);
					return nStat;
				}
			
				try 
				{
					nStat = SocketState.inuse;
					oDate = System.currentTimeMillis();
					
					byte bufSend[] = svrResult.m_sSend.getBytes("utf-8");
							
					// Both length fields are byte counts of the UTF-8 data.
					SocketHeader sendHead = new SocketHeader(0,bufSend.length,bufSend.length);
					byte bufHead[] = sendHead.getBuf();
					
					/* 发送数据 */
	
					oStream.write(bufHead,0,bufHead.length);
				 	oStream.write(bufSend,0,bufSend.length);
				 	oStream.flush();
				 	
				  /* 接收返回数据 */
			  	bufHead = readData(12);//从流中读取返回的报文头
	    		int size = NumberUtil.byte2Int4C(bufHead, 4);
				 	
	    		// With size 20 this reads 8 type bytes, 1 separator and 11 data bytes.
	    		if (size>=9)
	    		{
	    			byte bufReadType[]  = readData(8);//从流中读取返回的类型
	    			readData(1);//从流中读取分隔符
			 	 		
    				size = size-9;
			  		byte bufReadData[] = readData(size);//从流中读取返回的数据
			  		
			  		svrResult.m_sData = new String(bufReadData,"utf-8");
      		  svrResult.m_nType = Long.parseLong(new String(bufReadType,"utf-8"));
	    		}
	    		else
	    		{
	    			
				  	byte bufReadData[] = readData(size);//从流中读取返回的数据
				  	svrResult.m_sData = new String(bufReadData,"utf-8");
				  	
				  	// Text under 8 characters makes substring throw, which ends in the generic
				  	// catch as error.
				  	svrResult.m_nType = Long.parseLong(svrResult.m_sData.substring(0, 8), 16);
				  	svrResult.m_sData = svrResult.m_sData.substring(Math.min(9,svrResult.m_sData.length()));
	    		}
	    		
	    		oDate = System.currentTimeMillis();
					nStat = SocketState.free;

				} 
				catch (SocketTimeoutException e) 
				{
		    	// Every failure closes the connection, and the error state makes setSelected
		    	// refuse this socket afterwards.
		    	nStat = SocketState.error_timeout;
		    	sLastMsg = "连接服务失败，请检查网络和服务是否正常。\\n"+e.getMessage();
		    	svrResult.m_sData = sLastMsg;
		    	System.out.println(svrResult.m_sData);
   			e.printStackTrace();
   			closeSocket();
			}
			catch (IOException e) 
			{
				nStat = SocketState.error_io;
				sLastMsg = "连接服务失败，请检查网络和服务是否正常。\\n"+e.getMessage();
				svrResult.m_sData = sLastMsg;
				System.out.println(svrResult.m_sData);
				e.printStackTrace();
				closeSocket();
			}
			catch (Exception e)
			{
				nStat = SocketState.error;
				sLastMsg = "连接服务失败，请检查网络和服务是否正常。\\n"+e.getMessage();
				svrResult.m_sData = sLastMsg;
				System.out.println(svrResult.m_sData);
				e.printStackTrace();
				closeSocket();
			}
			
			return nStat;
		}
		
		/*
		 * 从流中读取指定长度的数据，按实际收到的数据逐步增长缓冲区
		 */
		private byte[] readData(int size) throws IOException
		{
			if (size<0)
			{
				throw new IOException("invalid data size:"+size);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
			byte buf[] = new byte[8192];
			int nReadCount = 0;
			while (nReadCount < size)
			{
				int nOnce = iStream.read(buf, 0, Math.min(buf.length, size-nReadCount));
				if (-1 == nOnce)
				{
					throw new IOException("connection closed, read:"+nReadCount+" of "+size);
				}
				out.write(buf, 0, nOnce);
				nReadCount += nOnce;
			}
			return out.toByteArray();
		}
		
		/*
		 * 创建连接
		 */
		private void buildSocket(String sAddr,int nPort,int nTime)
		{
			try 
			{
					InetSocketAddress socketAddress =new InetSocketAddress(sAddr, nPort);
					oSocket =new  java.net.Socket();              
		    	// nTime serves as both the connect timeout and the read timeout, so a slow reply
		    	// raises SocketTimeoutException in sendData.
		    	oSocket.connect(socketAddress,nTime);
		    	oSocket.setSoTimeout(nTime);//设置读取的最长等待时间 
		   		iStream = oSocket.getInputStream();
		    	oStream = oSocket.getOutputStream();
		    	nStat = SocketState.free;
		  } 
		  catch (UnknownHostException e) 
		  {
		    	nStat = SocketState.error_unknownHost;
		    	sLastMsg = "连接服务失败，请检查网络和服务是否正常。\\n"+e.getMessage()+",addr:"+sAddr+",port:"+nPort;
		    	System.out.println(sLastMsg);
   			 e.printStackTrace();
			 } 
		   catch (IOException e)
		   {
		    	nStat = SocketState.error_io;
		    	sLastMsg = "连接服务失败，请检查网络和服务是否正常。\\n"+e.getMessage()+",addr:"+sAddr+",port:"+nPort;
     			System.out.println(sLastMsg);
    			e.printStackTrace();
		   }

		}
		
		/*
		 * 关闭连接
		 */
		private void closeSocket()
		{
			// The null checks cover close or finalize on a socket whose connect never assigned
			// these fields.
			if (iStream!=null)
			{
				try {
					iStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (oStream!=null)
			{
				try {
					oStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (oSocket!=null)
			{
				try {
					oSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		/*
		 * 缺省构造函数
		 */
		public Socket()
		{
			
		}
		
		@Override
		protected void finalize()
		{
			closeSocket();
		}
		
		public String getLastMsg()
		{
			return sLastMsg;
		}	
		
}
