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
		return String.valueOf(IPRangeServer.getAddrLong(ipAddress));
	}
}
