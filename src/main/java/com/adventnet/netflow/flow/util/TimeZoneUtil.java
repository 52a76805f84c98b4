package com.adventnet.netflow.flow.util;

/**
 * The report filters of a daily time window.
 */
public class TimeZoneUtil
{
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
        String zone = hasZone ? tZone.trim().replace("'", "''") : null;
        String hhmm;
        switch (dbType) {
            case 1:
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
                String pgCol = hasZone ? "timezone('" + zone + "', " + timeColumn + "::timestamptz)" : timeColumn;
                hhmm = "(extract(hour from " + pgCol + ")*100+extract(minute from " + pgCol + "))";
        }
        if (stH <= edH) {
            return " and " + hhmm + " >= " + stH + " and " + hhmm + " < " + edH + " ";
        }
        return " and (" + hhmm + " >= " + stH + " or " + hhmm + " < " + edH + ") ";
    }
}
