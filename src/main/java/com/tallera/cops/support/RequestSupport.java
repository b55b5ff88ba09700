package com.tallera.cops.support;

import com.tallera.cops.func.Print;
import com.tallera.cops.iface.UserInfor;

/**
 * 请求处理类
 */
public class RequestSupport {

    /**
     * 开始请求
     * @param sType print 或 print2 为打印，其余通过 socket 发送
     * @param userInfor 用户信息类，获取用户信息参数
     * @param sXmli xml指令
     * @return xml字符串
     */
    public static String getData(String sType,UserInfor userInfor,String sXmli){
        if(sType.equals("print")){
            Print print = new Print();
            return  print.doPrint(userInfor,sXmli);
        }else if(sType.equals("print2")){
            Print print = new Print();
            return  print.doPrint2(userInfor,sXmli);
        }else{
            SocketSupport socketSupport = new SocketSupport();
            return socketSupport.sendData(sXmli);
        }
    }
}
