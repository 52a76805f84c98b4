/*
 * Converts between address text and numbers, and derives masks and network ranges. IPv4 addresses
 * are handled as longs holding 32 bits; IPv6 addresses as 128-bit BigIntegers rendered through
 * InetAddress.
 */
package com.adventnet.netflow.flow.util;

/**
 * Address helpers for the IP-based lookups.
 */
public class IPRangeServer
{
	/**
	 * The dotted IPv4 address as a number, the first octet highest.
	 */
	public static long getAddrLong(String ipAddress)
	{
		String[] octets = ipAddress.trim().split("\\.");
		long addr = 0;
		for (int i = 0; i < 4; i++) {
			addr = (addr << 8) | Long.parseLong(octets[i]);
		}
		return addr;
	}

	/**
	 * The IPv6 address as 32 hex digits.
	 */
	public static String ipToHex(String ip6Address)
	{
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : java.net.InetAddress.getByName(ip6Address.trim()).getAddress()) {
				// %02x of a byte prints its unsigned value, so -1 gives "ff". An IPv4 input gives
				// 8 digits, not 32.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalArgumentException("not an address: " + ip6Address, e);
		}
	}

	/**
	 * The IPv6 mask of a prefix length in colon text, e.g. 64 gives "ffff:ffff:ffff:ffff:0:0:0:0".
	 */
	public static String getMaskIpv6(long prefixLength)
	{
		// 128 one-bits shifted right by the prefix, inverted, then cut back to 128 bits leaves the
		// top bits set. Prefix 64 gives 64 leading ones, prefix 0 gives all zeros, and prefix 128
		// gives all ones.
		java.math.BigInteger mask = java.math.BigInteger.ONE.shiftLeft(128).subtract(java.math.BigInteger.ONE).shiftRight((int) prefixLength).not().and(java.math.BigInteger.ONE.shiftLeft(128).subtract(java.math.BigInteger.ONE));
		return toIPv6(mask);
	}

	/**
	 * The first and last address of the IPv6 network with the mask.
	 */
	public static String[] getMinMaxIPV6(String network, String mask)
	{
		java.math.BigInteger all = java.math.BigInteger.ONE.shiftLeft(128).subtract(java.math.BigInteger.ONE);
		java.math.BigInteger net = new java.math.BigInteger(ipToHex(network), 16);
		java.math.BigInteger m = new java.math.BigInteger(ipToHex(mask), 16);
		java.math.BigInteger min = net.and(m);
		// Last address = network ORed with the inverted mask, e.g. 2001:db8:: with a /64 mask
		// gives 2001:db8:0:0:0:0:0:0 to 2001:db8:0:0:ffff:ffff:ffff:ffff.
		return new String[] {toIPv6(min), toIPv6(min.or(m.xor(all)))};
	}

	private static String toIPv6(java.math.BigInteger value)
	{
		byte[] b = new byte[16];
		byte[] v = value.toByteArray();
		// toByteArray is minimal two's complement, so it can be shorter than 16 bytes or carry an
		// extra leading zero. Copying the low 16 bytes right-aligned pads short values with zeros
		// and drops that sign byte; e.g. value 1 lands in b[15].
		for (int i = 0; i < Math.min(16, v.length); i++) {
			b[15 - i] = v[v.length - 1 - i];
		}
		try {
			// getHostAddress writes eight groups without zero compression. Values in the
			// IPv4-mapped range ::ffff:0:0/96 come back from getByAddress as IPv4 and so print as
			// dotted text.
			return java.net.InetAddress.getByAddress(b).getHostAddress();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The dotted text of an IPv4 number.
	 */
	public static String convertAddr(long addr)
	{
		return ((addr >> 24) & 0xff) + "." + ((addr >> 16) & 0xff) + "." + ((addr >> 8) & 0xff) + "." + (addr & 0xff);
	}

	/**
	 * The network address of the IPv4 address under the mask.
	 */
	public static String getNetwork(String mask, String ipAddress)
	{
		return convertAddr(getAddrLong(ipAddress) & getAddrLong(mask));
	}

	/**
	 * The first and last address of the IPv4 network with the mask.
	 */
	public static String[] getMinMaxForEntireNetwork(String network, String mask)
	{
		long m = getAddrLong(mask);
		long min = getAddrLong(network) & m;
		return new String[] {convertAddr(min), convertAddr(min | (~m & 0xffffffffL))};
	}

	/**
	 * The start and end addresses, each kept inside the IPv4 network with the mask.
	 */
	public static String[] getMinMaxForSetOfNodes(String network, String mask, String start, String end)
	{
		String[] net = getMinMaxForEntireNetwork(network, mask);
		long lo = Math.max(getAddrLong(start), getAddrLong(net[0]));
		long hi = Math.min(getAddrLong(end), getAddrLong(net[1]));
		return new String[] {convertAddr(lo), convertAddr(hi)};
	}
}
