/*
 * Stand-in for the host's performance cache, which its system-health page showed: it keeps the
 * latest value and time of each key.
 */
package com.adventnet.me.opmanager.server;

import java.util.concurrent.ConcurrentHashMap;

public class SystemPerformanceDetails
{
	private static SystemPerformanceDetails details = null;
	private final ConcurrentHashMap<String, double[]> cache = new ConcurrentHashMap<String, double[]>();

	public static synchronized SystemPerformanceDetails getInstance()
	{
		if (details == null) {
			details = new SystemPerformanceDetails();
		}
		return details;
	}

	public void updateCache(String key, double value, long time)
	{
		cache.put(key, new double[] {value, time});
	}
}
