/*
 * Stand-in for the switch-port mapper's licence: no ports allowed, the licence exceeded, not the
 * free version. Only a test's own call sets otherwise.
 */
package com.adventnet.netutils.fw;

import java.util.logging.Logger;

public class OpUtilsLicenseManager
{
	private static boolean spmLicenceExceeded = true;

	public static boolean isSPMLicenceExceeded()
	{
		return spmLicenceExceeded;
	}

	public static boolean isSPMFreeVersion()
	{
		return false;
	}

	public static long getNoOfPortsAllowedToAdd()
	{
		return 0;
	}

	public static void printLog(String from, String message)
	{
		Logger.getLogger("com.adventnet.netutils").info(from + message);
	}

	/** For tests only. */
	public static void setSPMLicenceExceededForTest(boolean exceeded)
	{
		spmLicenceExceeded = exceeded;
	}
}
