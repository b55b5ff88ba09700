/*
 * Reinterprets suspect strings by taking their ISO-8859-1 bytes and decoding those bytes as UTF-8.
 */
package com.tallera.cops.utility;

import java.io.UnsupportedEncodingException;

/**
 * 字符转换类
 * */
public class ConverString {
	
	/**
	 * 功能：判断乱码并转换
	 */
	public static String getStringByUnkown(String sData){
		
		try {
			// new String(byte[]) uses the platform default charset, so this holds when the text
			// survives that round trip unchanged.
			if(sData.equals(new String(sData.getBytes("ISO-8859-1"))))
			{
				sData = new String(sData.getBytes("iso-8859-1"), "UTF-8");
			}
			else if(!(sData.equals(new String(sData.getBytes("UTF-8")))) && !(sData.equals(new String(sData.getBytes("GBK")))))
			{
				sData = new String(sData.getBytes("iso-8859-1"), "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An unsupported charset yields an empty string, not the input.
			sData="";
		}
		return sData;
	}      
}
