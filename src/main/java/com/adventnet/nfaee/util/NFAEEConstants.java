/*
 * Static holders read across the edition. collDetails is one instance shared by every caller, and
 * httpsPort is a mutable static, so a change to it is seen everywhere.
 */
package com.adventnet.nfaee.util;

/**
 * Settings of the distributed edition.
 */
public class NFAEEConstants
{
	/**
	 * This server's details as a collector of a central server.
	 */
	public static CollDetails collDetails = new CollDetails();

	public static class CollDetails
	{
		/**
		 * -1: this server collects for no central server.
		 */
		private long collID = -1;

		public long getCollID()
		{
			return collID;
		}
	}

	/**
	 * The port a central server takes its collectors' data on (HTTPS).
	 */
	public static long httpsPort = 8443;
}
