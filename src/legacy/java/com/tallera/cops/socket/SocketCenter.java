/*
 * Keeps one connection per caller sign, all to a single address, port and timeout, and runs as a
 * thread that drops idle ones. getSocket returns a cached connection whose status is at most 1,
 * and otherwise enters the synchronized getSocket2 to replace it; an empty sign makes getSocket2
 * sweep the pool instead. setAddr empties the pool, so it comes before any lookup.
 */
package com.tallera.cops.socket;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SocketCenter extends Thread {
    private String              	sAddr           ="";
    private int                    	nPort           =0;
    private int                    	nTime           =0;
    /**
     * Counts connections ever pooled, and clear does not reset it, so getClose gives that count
     * minus the connections pooled now.
     */
    private int                    	nIdent          =0;
    private Map<String,Socket>  	m_SocketList    ;
    /**
     * 初始化
     */
    public SocketCenter(){
        m_SocketList    = new HashMap<String,Socket>();
    }

    /**
     * 设置连接信息
     * @param sAddr
     * @param nPort
     * @param nTime
     */
    public void setAddr(String sAddr,int nPort,int nTime){
        clear();
        this.sAddr = sAddr;
        this.nPort = nPort;
        this.nTime = nTime;
        // A zero or negative timeout becomes 15000 ms.
        if (this.nTime<=0){
            this.nTime = 1000*15;
        }
    }

    /**
     * 获取连接数
     * @return
     */
    public int getCount(){ return m_SocketList.size();}

    /**
     * 已关闭的连接数
     * @return
     */
    public int getClose(){ return nIdent -getCount();}

    /**
     * 获取连接
     * @param sSign
     * @return
     */
    public Socket getSocket(String sSign){
        Socket so = m_SocketList.get(sSign);
        // 如果正常则直接使用
        if ((so!=null) && (so.getStat() <= 1)){
            return so;
        }
        return getSocket2(sSign);
    }

    private synchronized Socket getSocket2(String sSign){
        // 如果标识为空-清空没有用的
        if (sSign.equals("")){
            long nDif = 0;
            long nNow = new Date().getTime();
            for(Iterator<Map.Entry<String,Socket>> entries = m_SocketList.entrySet().iterator();entries.hasNext();){
                Map.Entry<String,Socket> entry = entries.next();
                Socket val = entry.getValue();
                // 如果是空闲则判断是否长时间没有操作
                if (val.getStat() == 0){
                    nDif = (nNow-val.getDate().getTime());
                    // Only status-0 connections idle for over 15000 ms are removed, e.g. one last
                    // used 20 s before the sweep.
                    if (nDif>15000){
                        entries.remove();
                        val.close();
                    }
                }
            }
            return null;
        }

        // Checked again under the lock, since another caller may have replaced the entry after
        // getSocket looked.
        Socket so = m_SocketList.get(sSign);
        if (so!=null){
            if (so.getStat() <= 1){
                return so;
            }
            so.close();
            m_SocketList.remove(sSign);
        }
        // 创建新链接
        so = new Socket();
        so.setAddr(sAddr,nPort,nTime);
        // A connection not at status 0 after setAddr is returned without being pooled or numbered,
        // so the caller sees its status and the next call tries again.
        if (so.getStat() == 0){
            so.nIdent = ++nIdent;
            m_SocketList.put(sSign,so);
        }
        return so;
    }

    /**
     * 清除所有
     */
    private void clear(){
        // 使用迭代器过滤
        for(Iterator<Map.Entry<String,Socket>> entries = m_SocketList.entrySet().iterator();entries.hasNext();){
            Map.Entry<String,Socket> entry = entries.next();
            entries.remove();
            Socket val = entry.getValue();
            if (val.getStat() == 0) {
                val.close();
            }
        }
    }

    @Override
    public void run() {
        while(true){
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The empty sign runs the idle sweep every 5 seconds; an interrupt is only printed and
            // the loop goes on.
            getSocket2("");
        }
    }
}
