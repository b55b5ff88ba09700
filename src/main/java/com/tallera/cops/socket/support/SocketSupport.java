/*
 * Routes a request for a business key to a SocketCenter socket, sends the SvrResult when that
 * socket is selected, and writes any non-free outcome back as an error code and JSON message.
 * Address registration is static, via SocketCenter.addrCenter, so every instance shares it.
 */
package com.tallera.cops.socket.support;

import com.tallera.cops.iface.SvrResult;
import com.tallera.cops.socket.base.Socket;

/**
 *主控对象
 */
public class SocketSupport {
    private SocketCenter m_SocketCenter = new SocketCenter();
    //构造函数
    public SocketSupport(){
        start();
    }
    //添加链接串
    public static void addAddr(String sBusi, String sAddr, int nPort, int nTime){
        SocketCenter.addrCenter.addAddrList(sBusi, sAddr, nPort, nTime);
    }
   //设置链接串
    public static int setHost(String sBusi, String sAddr, int nPort){
        return SocketCenter.addrCenter.setHost(sBusi, sAddr, nPort);
    }

    //开始链接
    private void start(){
        if (!m_SocketCenter.isAlive())
        {
            m_SocketCenter.start();
        }
    }
    //获取处理结果
    public long getDataResult(String sBusi, SvrResult svrResult){
        // Starting as invalid sends a missing socket to the connection-failure branch, so it is
        // never dereferenced.
        Socket.SocketState stat = Socket.SocketState.invalid;
        Socket socket = m_SocketCenter.getSocket(sBusi);
        if (socket != null)
        {
            stat = socket.getStat();
            if (stat == Socket.SocketState.selected)
            {
                stat = socket.sendData(svrResult);
            }             
        }
        if (stat != Socket.SocketState.free)
        {
            if (stat == Socket.SocketState.invalid || stat == Socket.SocketState.unconnected)
            {
                // The code is 99990000 plus the state's ordinal, so ordinal 3 gives 99990003.
                svrResult.m_nType = 99990000 + stat.ordinal();
                svrResult.m_sData = "{\"er\":" + svrResult.m_nType + ",\"msg\":\"连接服务失败，请检查网络和服务是否正常。\"}";
            }
            else
            {
                // This re-reads the socket's current state rather than using stat, then pings its
                // address.
                svrResult.m_nType = 99990000 + socket.getStat().ordinal();
                svrResult.m_sData = "{\"er\":" + svrResult.m_nType + ",\"msg\":\"" + socket.getLastMsg() + "\"}";
                SocketCenter.ping(socket.getAddr());                  
            } 
        }
        // When the state is free, this returns whatever sendData or the caller left in m_nType.
        return svrResult.m_nType;
    }
    //链接数
    public int getSocketCount(){
        return m_SocketCenter.getCount();
    }
    //获取关闭数
    public int getSocketClose()
    {
        return m_SocketCenter.getClose();
    }
    //析构函数
    protected void finalize()
    {
        m_SocketCenter = null;
    }
}
