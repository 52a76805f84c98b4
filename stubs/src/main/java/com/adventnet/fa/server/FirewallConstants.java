/*
 * Stand-in for the host firewall module's settings of the user resolvers: none of the manual,
 * proxy/AD and DHCP resolvers is turned off.
 */
package com.adventnet.fa.server;

public class FirewallConstants
{
	private static boolean manualMappingDisabled = false;
	private static boolean proxyAdDisabled = false;
	private static boolean dhcpDisabled = false;

	public static boolean isManualMappingDisabled()
	{
		return manualMappingDisabled;
	}

	public static boolean isProxyAdDisabled()
	{
		return proxyAdDisabled;
	}

	public static boolean isDhcpDisabled()
	{
		return dhcpDisabled;
	}
}
