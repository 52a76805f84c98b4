package com.adventnet.nfaee.util;

/**
 * The edition and the distributed role of this server. By default a standalone collector: not
 * a collector of a central server.
 */
public class NFAEEUtil
{
	private static NFAEEUtil nfaeeUtil = null;

	public static synchronized NFAEEUtil getInstance()
	{
		if (nfaeeUtil == null) {
			nfaeeUtil = new NFAEEUtil();
		}
		return nfaeeUtil;
	}

	/**
	 * Whether this server collects for a central server.
	 */
	public boolean isCollectorServer()
	{
		return false;
	}
}
