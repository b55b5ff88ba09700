/*
 * Decodes %uXXXX and %XX escapes in one left-to-right pass and copies every other character
 * unchanged.
 */
package com.tallera.util;

/**
 * 解码浏览器 escape() 编码的文本：%XX 与 %uXXXX
 */
public class EscapeUnescape {
	
	public static String unescape(String sData) {
		StringBuilder sb = new StringBuilder(sData.length());
		int nPos = 0;
		while (nPos < sData.length()) {
			char c = sData.charAt(nPos);
			// The %u form is tried first, so %u4E0D reads four hex digits and advances six, while
			// %21 gives '!' and advances three; a '%' too close to the end is copied as is, and
			// non-hex digits make parseInt throw.
			if (c == '%' && nPos + 6 <= sData.length() && sData.charAt(nPos + 1) == 'u') {
				sb.append((char) Integer.parseInt(sData.substring(nPos + 2, nPos + 6), 16));
				nPos += 6;
			} else if (c == '%' && nPos + 3 <= sData.length()) {
				sb.append((char) Integer.parseInt(sData.substring(nPos + 1, nPos + 3), 16));
				nPos += 3;
			} else {
				sb.append(c);
				nPos++;
			}
		}
		return sb.toString();
	}
}
