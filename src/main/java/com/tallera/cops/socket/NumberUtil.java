/*
 * Decodes a four-byte integer from a byte array, starting at a given offset.
 */
package com.tallera.cops.socket;

public class NumberUtil {

	/**
	 * 低字节在前 高字节在后的 byte数组 转换为 int
	 */
	public static int byte2Int4C(byte[] buf, int offset) {
		// The 0xff masks stop negative bytes from sign-extending, so {1,0,0,0} gives 1; offset+3
		// must lie inside buf.
		return (buf[offset] & 0xff)
				| (buf[offset + 1] & 0xff) << 8
				| (buf[offset + 2] & 0xff) << 16
				| (buf[offset + 3] & 0xff) << 24;
	}
}
