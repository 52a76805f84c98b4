/*
 * A lazily built singleton whose informServer writes the type and the row map's text to the
 * edition logger at info level, the same way for either value of sync.
 */
package com.adventnet.nfaee.util;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Sends a collector's critical data (such as its link-down events) to its central server; no
 * central server is part of this build, so the data is logged.
 */
public class CriticalDataSender
{
	private static CriticalDataSender sender = null;
	private static Logger nfLogger = Logger.getLogger("com.adventnet.nfaee");

	public static synchronized CriticalDataSender getInstance()
	{
		if (sender == null) {
			sender = new CriticalDataSender();
		}
		return sender;
	}

	public void informServer(HashMap row, String type, boolean sync)
	{
		nfLogger.info("data for the central server: " + type + " " + row);
	}
}
