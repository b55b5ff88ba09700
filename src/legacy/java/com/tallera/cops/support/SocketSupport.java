/*
 * Fetches a pooled connection by sign, sends the request held in a SvrResult and returns a code.
 * When no usable connection exists, it writes an error code and a JSON message into the SvrResult
 * instead. setAddr sets up the pool and starts its sweep thread the first time.
 */
package com.tallera.cops.support;

import com.tallera.cops.iface.SvrResult;
import com.tallera.cops.socket.Socket;
import com.tallera.cops.socket.SocketCenter;

public class SocketSupport {
    private SocketCenter m_SocketCenter         = new SocketCenter();
    /**
     * 构造函数
     */
    public SocketSupport(){

    }

    /**
     * 设置地址
     * @param sAddr
     * @param nPort
     * @param nTime
     */
    public void setAddr(String sAddr,int nPort,int nTime){
        m_SocketCenter.setAddr(sAddr,nPort,nTime);
        // The pool thread is started once, and later calls only reset the address.
        if(!m_SocketCenter.isAlive()){
            m_SocketCenter.start();
        }
    }

    /**
     * 获取数据
     * @param sSign
     * @return
     */
    public long getDataResult(String sSign,SvrResult svrResult){
        long nRetn = 0;
        Socket socket = m_SocketCenter.getSocket(sSign);
        if ((socket != null)){
            if (socket.getStat() <= 1){
                nRetn = socket.sendData(svrResult);
            }else{
                // A status above 1 is added to a fixed base, e.g. status 3 gives 99990003.
                nRetn = 99990000+socket.getStat();
                svrResult.m_nType = nRetn;
                svrResult.m_sData = "{\"er\":"+nRetn+",\"msg\":\""+socket.getLastMsg()+"\"}";
            }
        }else{
            // Reached for an empty sign, since the pool returns null only for that.
            nRetn = 99990001;
            svrResult.m_nType = nRetn;
            svrResult.m_sData = "{\"er\":"+nRetn+",\"msg\":\"连接服务失败，请检查网络和服务是否正常。\"}";
        }
        return nRetn;
    }

    /**
     * 获取连接数
     * @return
     */
    public int getSocketCount() { return  m_SocketCenter.getCount(); }

    /**
     * 已关闭的连接数
     * @return
     */
    public int getSocketClose() {
        return m_SocketCenter.getClose();
    }

    /**
     * 销毁
     */
    @Override
    protected void finalize() {
        m_SocketCenter = null;
    }
}
