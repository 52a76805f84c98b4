/*
 * Static helpers that turn addresses and byte runs into numbers and text. They convert IPv4
 * addresses between dotted and numeric form, bytes to hex and MAC text, and a long to big-endian
 * bytes and back to an unsigned number. The shared HEX table maps each nibble to its lower-case
 * digit.
 */
package com.adventnet.netflow.utils;

import com.adventnet.netflow.flow.util.IPRangeServer;

/**
 * Conversions shared by the flow writers and the report queries.
 */
public class Util
{
	/**
	 * The dotted IPv4 address as its number, in decimal text.
	 */
	public static String to_string(String ipAddress)
	{
		// The text is the decimal form of whatever IPRangeServer.getAddrLong returns for the
		// address.
		return String.valueOf(IPRangeServer.getAddrLong(ipAddress));
	}
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * The IPv4 address of a number as dotted text, e.g. 167772161 gives "10.0.0.1".
     */
    public static String str_addr(long addr)
    {
        // Each shift and mask takes one octet, highest first; bits above the low 32 are ignored.
        return ((addr >> 24) & 0xff) + "." + ((addr >> 16) & 0xff) + "." + ((addr >> 8) & 0xff) + "." + (addr & 0xff);
    }

    /**
     * Lower-case hex digits of the bytes, without separators.
     */
    public static String toHexString(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops sign extension: byte 0xff is -1, and (-1 >> 4) & 0xf
            // is 15, so it prints "ff".
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }

    /**
     * The lowest len bytes of value, most significant first.
     */
    public static byte[] toBytes(long value, int len)
    {
        byte[] b = new byte[len];
        for (int i = len - 1; i >= 0; i--) {
            // The cast keeps the low 8 bits; e.g. 258 with len 2 gives {0x01, 0x02}, and a len
            // over 8 fills the leading bytes from the sign, 0x00 or 0xff.
            b[i] = (byte) value;
            value >>= 8;
        }
        return b;
    }

    /**
     * A MAC address as colon separated hex pairs, e.g. "00:1a:2b:3c:4d:5e".
     */
    public static String getMACStr(byte[] mac)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            // An empty array gives an empty string.
            sb.append(i == 0 ? "" : ":").append(HEX[(mac[i] >> 4) & 0xf]).append(HEX[mac[i] & 0xf]);
        }
        return sb.toString();
    }

    // reading export datagrams

    /**
     * The unsigned big-endian number of len bytes at offset, e.g. {0x00, 0x05} gives 5.
     */
    public static long to_number(byte[] buf, int offset, int len)
    {
        long value = 0;
        for (int i = 0; i < len; i++) {
            // The & 0xff reads each byte as 0 to 255; up to 8 bytes fit, and 8 bytes whose top bit
            // is set come back negative.
            value = (value << 8) | (buf[offset + i] & 0xff);
        }
        return value;
    }
}
