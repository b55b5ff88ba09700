/*
 * Holds one server endpoint: address, port, a time value and a status that starts as normal and
 * can be set to timeout or offline.
 */
package com.tallera.cops.socket.base;

public class Addr
{
		public enum AddrStat {
			normal,timeout,offline};
		private String addr = "";
		private int port = 0;
		private int time = 0;
		private AddrStat stat = AddrStat.normal;
		
		public Addr(String sAddr,int nPort,int nTime)
		{
			addr = sAddr;
			port = nPort;
			time = nTime;
			// Zero or negative time falls back to 15000; new Addr(h, 5107, 0) stores 15000.
			if (time<=0) time = 15000;
		}
		public AddrStat getStat() 
		{
			return stat;
		}
		public void setStat(AddrStat stat) 
		{
			this.stat = stat;
		}
		public String getAddr()
		{
			return addr;
		}
		public int getPort()
		{
			return port;
		}
		public int getTime()
		{
			return time;
		}
}
