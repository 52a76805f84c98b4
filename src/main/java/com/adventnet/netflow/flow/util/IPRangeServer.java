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
}
