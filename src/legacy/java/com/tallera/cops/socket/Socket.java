/*
 * Wraps one blocking TCP connection and runs framed request and reply exchanges over it. setAddr
 * opens the connection and returns the state code. sendData then writes a header and the UTF-8
 * request, reads a 12-byte reply header and the body, and fills the SvrResult with the type and
 * text. nStat is shared by every method: 0 means idle, 1 means an exchange is running, and other
 * values record the failure that closed the connection. setAddr must be called before sendData,
 * because only buildSocket assigns the streams.
 */
package com.tallera.cops.socket;

import com.tallera.cops.iface.SvrResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

public class Socket {
    private java.net.Socket	oSocket	;
    private InputStream		iStream	;
    private OutputStream	oStream	;
    /**
     * State codes: 0 idle, 1 busy, 2, 3 and 4 for I/O, other and timeout failures in sendData, 8
     * and 9 for connect failures; sendData refuses to run on any nonzero value.
     */
    private int			    nStat	= 0;
    /**
     * Stamped when an exchange starts and again when it succeeds.
     */
    private Date			oDate	= new Date();
    public int			    nIdent	= 0;
    /**
     * Holds the last failure text for getLastMsg; a later success does not clear it.
     */
    private String          sLastMsg                    = "";
    /**
     * 初始化
     */
    public Socket() {
    }

    public int getStat() {
        return nStat;
    }

    public Date getDate() {
        return oDate;
    }

    /**
     * Returns 0 when the connection opened, 8 for an unknown host and 9 for any other I/O failure.
     */
    public int setAddr(String sAddr, int nPort, int nTime) {
        buildSocket(sAddr, nPort, nTime);
        return nStat;
    }

    public boolean close() {
        closeSocket();
        return true;
    }

    /**
     * 获取数据
     * @param svrResult
     * @return
     */
    public synchronized long sendData(final SvrResult svrResult) {

        // A nonzero state means busy or broken; the caller gets 9999000 plus the state, for
        // example 9999002 after an earlier I/O failure.
        if ((nStat != 0)) {
            String sMsg = "get socket state is:"+nStat;
            svrResult.m_sData = sMsg;
            System.out.println(sMsg);
            return 9999000+nStat;
        }

        try {
            nStat = 1;
            oDate = new Date();
            byte[] byteData = svrResult.m_sSend.getBytes("utf-8");

            // Both length fields carry the byte count, not the character count: "abc" gives 3, two
            // Chinese characters give 6.
            SocketHeader sendHead = new SocketHeader(0,byteData.length,byteData.length);
            byte[] byteHead = sendHead.getBuf();
            // 发送消息
            oStream.write(byteHead,0,byteHead.length);
            oStream.write(byteData,0,byteData.length);
            oStream.flush();

            // 读取所有返回消息
            byteHead = readBody(12);
            int nSize = NumberUtil.byte2Int4C(byteHead,4);

            // Replies of 9 or more bytes are an 8-byte decimal type, a 1-byte separator and the
            // text; with size 20 the text is 11 bytes.
            if (nSize >= 9) {
                byte[] recv8 = readBody(8);
                byte[] recv1 = readBody(1);

                nSize -= 9;
                byte[] recvBuff = readBody(nSize);

                svrResult.m_sData = new String(recvBuff,"utf-8");
                svrResult.m_nType = Long.parseLong(new String(recv8,"utf-8"));
            }
            else {
                // Shorter replies are read whole, and their first 8 characters are parsed as hex;
                // text under 8 characters makes substring throw, which lands in the generic catch
                // with state 3.
                byte[] recvBuff = readBody(nSize);

                svrResult.m_sData = new String(recvBuff,"utf-8");

                svrResult.m_nType = Long.parseLong(svrResult.m_sData.substring(0,8),16);
                // Text of exactly 8 characters leaves an empty string here instead of going out of
                // range.
                svrResult.m_sData = svrResult.m_sData.substring(Math.min(9,svrResult.m_sData.length()));

            }


            oDate = new Date();
            nStat = 0;
        }
        catch (SocketTimeoutException e) {
            // Each failure closes the connection and leaves a nonzero state, so the final return
            // is 9999004, 9999002 or 9999003.
            nStat = 4;
            sLastMsg = "连接服务失败，请检查网络和服务是否正常。\\n"+ e.getMessage();
            svrResult.m_sData = sLastMsg;
            System.out.println(svrResult.m_sData);
            e.printStackTrace();
            closeSocket();
        }
        catch (IOException e) {
            nStat = 2;
            sLastMsg = "连接服务失败，请检查网络和服务是否正常。\\n"+ e.getMessage();
            svrResult.m_sData = sLastMsg;
            System.out.println(svrResult.m_sData);
            e.printStackTrace();
            closeSocket();
        }
        catch (Exception e) {
            nStat = 3;
            sLastMsg = "连接服务失败，请检查网络和服务是否正常。\\n"+ e.getMessage();
            svrResult.m_sData = sLastMsg;
            System.out.println(svrResult.m_sData);
            e.printStackTrace();
            closeSocket();
        }

        if (nStat == 0) { return 0; }else{ return 9999000+nStat; }
    }

    /**
     * Loops because one read may return fewer bytes than asked for; the buffer grows with the
     * bytes actually received, and an early end of stream raises an IOException that sendData
     * records as state 2.
     */
    private byte[] readBody(int nSize) throws IOException {
        if (nSize < 0) {
            throw new IOException("invalid response size:" + nSize);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(nSize, 8192));
        byte[] chunk = new byte[8192];
        int nReadCount = 0;
        while (nReadCount < nSize) {
            int nOnce = iStream.read(chunk, 0, Math.min(chunk.length, nSize - nReadCount));
            if (nOnce == -1) { throw new IOException("connection closed, read:" + nReadCount + " of " + nSize); }
            out.write(chunk, 0, nOnce);
            nReadCount += nOnce;
        }
        return out.toByteArray();
    }

    /**
     * 创建连接
     *
     * @param sAddr
     * @param nPort
     * @param nTime
     */
    private void buildSocket(String sAddr, int nPort, int nTime) {

        try {
            oSocket = new java.net.Socket(sAddr,nPort);
            // The read timeout makes a stalled reply raise SocketTimeoutException in sendData,
            // which gives state 4.
            oSocket.setSoTimeout(nTime);// 读取超时
            iStream = oSocket.getInputStream();
            oStream = oSocket.getOutputStream();
            nStat = 0;
        }
        catch (UnknownHostException e) {
            nStat = 8;
            sLastMsg = "连接服务失败，请检查网络和服务是否正常。\\n"+ e.getMessage()+",addr:"+sAddr+",port:"+nPort;
            System.out.println(sLastMsg);
            e.printStackTrace();
        }
        catch (IOException e) {
            nStat = 9;
            sLastMsg = "连接服务失败，请检查网络和服务是否正常。\\n"+ e.getMessage()+",addr:"+sAddr+",port:"+nPort;
            System.out.println(sLastMsg);
            e.printStackTrace();
        }
    }

    /**
     * 关闭连接
     */
    private void closeSocket() {
        // Each resource is closed in its own try, so one failure does not skip the rest.
        try {
            iStream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        try {
            oStream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        try {
            oSocket.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭
     */
    @Override
    protected void finalize() {
        closeSocket();
    }
    public String getLastMsg() { return sLastMsg; }
}
