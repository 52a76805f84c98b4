package com.adventnet.nfaee.util;

/**
 * Settings of the distributed edition.
 */
public class NFAEEConstants
{
	/**
	 * The port a central server takes its collectors' data on (HTTPS).
	 */
	public static long httpsPort = 8443;
}
