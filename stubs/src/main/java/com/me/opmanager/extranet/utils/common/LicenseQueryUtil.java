/* Stand-in for the host's licence counts of the switch-port mapper: no ports are licensed or counted. */
package com.me.opmanager.extranet.utils.common;

public class LicenseQueryUtil
{
	public static long getTotalSpmPortCount()
	{
		return 0;
	}
}
