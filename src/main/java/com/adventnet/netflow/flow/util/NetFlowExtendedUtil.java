package com.adventnet.netflow.flow.util;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Settings and helpers of the flow code beside NetFlowUtil.
 */
public class NetFlowExtendedUtil
{
	/**
	 * Whether the text is an IPv4 address (four dotted numbers up to 255) or an IPv6 address.
	 */
	public static boolean validIP(String ip)
	{
		if (ip == null) {
			return false;
		}
		if (ip.indexOf(':') != -1) {
			try {
				return ip.matches("[0-9a-fA-F:.]+") && InetAddress.getByName(ip) instanceof Inet6Address;
			} catch (Exception e) {
				return false;
			}
		}
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (String part : parts) {
			if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}
}
