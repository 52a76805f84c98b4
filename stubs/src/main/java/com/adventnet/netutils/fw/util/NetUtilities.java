/* Stand-in for the port mapper's network helpers. */
package com.adventnet.netutils.fw.util;

import java.net.InetAddress;

public class NetUtilities
{
	/** The address of the host name or address; the text itself when it doesn't resolve. */
	public static String getIP(String host)
	{
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (Exception e) {
			return host;
		}
	}
}
