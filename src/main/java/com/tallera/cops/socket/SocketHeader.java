/*
 * Builds a fixed 12-byte message header from the constructor arguments, each written as four
 * little-endian bytes at offsets 0, 4 and 8. getBuf returns that array itself, not a copy.
 */
package com.tallera.cops.socket;

public class SocketHeader {
    private byte[] buf = new byte[12];
    int nType   =0;
    int nSize   =0;
    int nEach   =0;

    /**
     * The lowest byte comes first, e.g. 258 becomes 02 01 00 00.
     */
    private static byte[] toLH(int n) {
        byte[] b = new byte[4];
        b[0] = (byte) (n & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        b[2] = (byte) (n >> 16 & 0xff);
        b[3] = (byte) (n >> 24 & 0xff);
        return b;
    }

    public  SocketHeader(int nType,int nSize,int nEach){
        this.nType = nType;
        this.nSize = nSize;
        this.nEach = nEach;

        byte[] temp = toLH(nType);
        System.arraycopy(temp,0,buf,0,temp.length);

        temp = toLH(nSize);
        System.arraycopy(temp,0,buf,4,temp.length);

        temp = toLH(nType);
        System.arraycopy(temp,0,buf,8,temp.length);
    }

    public byte[] getBuf(){ return buf; }

    @Override
    public String toString() {
        return "SocketHeader{" +
                "nType=" + nType +
                ", nSize=" + nSize +
                ", nEach=" + nEach +
                '}';
    }

    /**
     * Prints 12, the fixed header length, whatever values are given.
     */
    public static void main(String[] args) {
        byte[] b = new SocketHeader(0,1,1).getBuf();
        System.out.println(b.length);

    }
}
