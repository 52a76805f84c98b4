package com.adventnet.netflow.flow.util;

import java.util.Vector;

/**
 * Time ranges of the reports.
 */
public class TimeZoneUtil
{
	/**
	 * Start and end, in epoch milliseconds as strings, of a period that ends now: "daily" is the
	 * last 24 hours, "weekly" the last 7 days, "monthly" the last 30 days, anything else the last
	 * hour. The span is the same in every time zone.
	 */
	public static Vector getStartEndTime(String timePeriod, String userTimeZone)
	{
		long endTime = System.currentTimeMillis();
		long span = 3600000L;
		if ("daily".equalsIgnoreCase(timePeriod)) {
			span = 24 * 3600000L;
		} else if ("weekly".equalsIgnoreCase(timePeriod)) {
			span = 7 * 24 * 3600000L;
		} else if ("monthly".equalsIgnoreCase(timePeriod)) {
			span = 30 * 24 * 3600000L;
		}
		Vector time = new Vector();
		time.add(String.valueOf(endTime - span));
		time.add(String.valueOf(endTime));
		return time;
	}
}
