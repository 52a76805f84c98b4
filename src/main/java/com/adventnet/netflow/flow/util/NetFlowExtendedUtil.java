package com.adventnet.netflow.flow.util;

import java.net.InetAddress;

/**
 * Flow helpers beside NetFlowUtil: the user-resolution settings and the LAN test of addresses.
 */
public class NetFlowExtendedUtil
{
	private static NetFlowExtendedUtil extUtil = null;

	public static synchronized NetFlowExtendedUtil getInstance()
	{
		if (extUtil == null) {
			extUtil = new NetFlowExtendedUtil();
		}
		return extUtil;
	}

	/**
	 * Which resolvers turn addresses into users and cloud names, and the order the user resolvers
	 * are asked in (USER_IP_RESOLVE_PRIORITY).
	 */
	public static boolean resolveCloudName = false;
	public static boolean resolveManualUser = true;
	public static boolean resolveADUser = true;
	public static boolean resolveDHCPUser = true;
	public static String resolveUserPriority = "Manual,AD,DHCP";

	/**
	 * Whether the address lies on the device's LAN side: a private (site-local) address.
	 */
	public boolean isLANIpaddressForDevice(String routerIp, String ipAddress, boolean isV6)
	{
		try {
			return InetAddress.getByName(ipAddress).isSiteLocalAddress();
		} catch (Exception e) {
			return false;
		}
	}
}
