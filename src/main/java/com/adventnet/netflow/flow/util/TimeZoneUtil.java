/*
 * Builds report time bounds. getStartEndTime gives a rolling window that ends now, and
 * getStEdTimeForFilter builds an SQL fragment that keeps rows by their time of day. Both methods
 * are static and keep no state.
 */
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
			// Example: "daily" with endTime 1000000000000 gives start 999913600000, which is
			// 86400000 ms earlier.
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
    /**
     * The condition, to append to a WHERE clause, that keeps the rows whose time of day in the
     * time zone (hours * 100 + minutes) is in [stH, edH), or outside it when the window passes
     * midnight (stH > edH); empty when queryFlag is false or no window is set. dbType: 0
     * PostgreSQL, 1 SQL Server, 2 MySQL, 3 VW.
     */
    public static String getStEdTimeForFilter(long stH, long edH, boolean queryFlag, String timeColumn, String tZone, short dbType)
    {
        if (!queryFlag || (stH == 0 && edH == 0)) {
            return "";
        }
        boolean hasZone = tZone != null && tZone.trim().length() > 0;
        // Single quotes are doubled so the zone name can sit inside an SQL string literal.
        String zone = hasZone ? tZone.trim().replace("'", "''") : null;
        String hhmm;
        switch (dbType) {
            case 1:
                // The SQL Server and VW branches read the column's stored time and do not use
                // tZone; only the MySQL and default branches convert it.
                hhmm = "(DATEPART(hh," + timeColumn + ")*100+DATEPART(mi," + timeColumn + "))";
                break;
            case 2:
                String col = hasZone ? "CONVERT_TZ(" + timeColumn + ",@@session.time_zone,'" + zone + "')" : timeColumn;
                hhmm = "(HOUR(" + col + ")*100+MINUTE(" + col + "))";
                break;
            case 3:
                hhmm = "(hour(" + timeColumn + ")*100+minute(" + timeColumn + "))";
                break;
            default:
                // Casting to timestamptz before timezone() gives the local time in the zone as a
                // plain timestamp, from which hour and minute are taken.
                String pgCol = hasZone ? "timezone('" + zone + "', " + timeColumn + "::timestamptz)" : timeColumn;
                hhmm = "(extract(hour from " + pgCol + ")*100+extract(minute from " + pgCol + "))";
        }
        // Example: stH 900 and edH 1730 keep 09:00 to 17:29, while stH 2200 and edH 600 keep 22:00
        // to 05:59 across midnight. Equal nonzero bounds keep no rows.
        if (stH <= edH) {
            return " and " + hhmm + " >= " + stH + " and " + hhmm + " < " + edH + " ";
        }
        return " and (" + hhmm + " >= " + stH + " or " + hhmm + " < " + edH + ") ";
    }
}
