/*
 * Sends one request 100000 times under a single sign and prints each return code, index and
 * response, so the calls share one pooled connection while its status allows.
 */
package com.tallera.cops.support;

import com.tallera.cops.iface.SvrResult;

public class Test {
    public static void main(String[] args) {
        SocketSupport soc = new SocketSupport();
        soc.setAddr("192.168.1.132",5107,1000*15);
        SvrResult svrResult = new SvrResult();
        svrResult.m_sSend = "[127.0.0.1].[0.0.602.0.0.0].GetUserNavi()";
        for (int i=0;i<100000;i++){
            long retn = soc.getDataResult("xx", svrResult);
            System.out.println(retn+"*"+i+svrResult.m_sData);

        }
    }
}
