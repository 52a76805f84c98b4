/*
 * Static bit arithmetic on address numbers, plus a literal text replace; nothing here holds state.
 */
package com.adventnet.nba.util;

import java.math.BigInteger;

/**
 * Address and text helpers of the engine.
 */
public class NbaUtil {

    /**
     * The network address of an IPv4 address under a dotted mask, both as numbers.
     */
    public static long getNetIp(long ip, long mask) {
        return ip & mask;
    }

    public static long getBroadcastIp(long ip, long mask) {
        // ~mask also sets the upper 32 bits of the long, so the AND keeps the result an IPv4
        // number: 0xC0A8014D under 0xFFFFFF00 gives 0xC0A801FF.
        return (ip & mask) | (~mask & 0xFFFFFFFFL);
    }

    /**
     * The network address of an IPv6 address under a prefix length.
     */
    public static BigInteger getNetIp(BigInteger ip, byte prefix) {
        return ip.andNot(hostBits(prefix));
    }

    public static BigInteger getBroadcast(BigInteger ip, byte prefix) {
        return ip.or(hostBits(prefix));
    }

    private static BigInteger hostBits(byte prefix) {
        // Prefix 64 gives the low 64 bits set; prefix 128 gives zero, so the address is its own
        // network.
        return BigInteger.ONE.shiftLeft(128 - prefix).subtract(BigInteger.ONE);
    }

    /**
     * Replaces every occurrence of find in text.
     */
    public static String findAndReplace(String text, String find, String repl) {
        return text.replace(find, repl);
    }
}
