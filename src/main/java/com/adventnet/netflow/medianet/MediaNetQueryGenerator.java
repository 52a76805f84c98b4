/*
 * getInstance hands out one shared SQL builder. It is the subclass when VWServiceUtil.isVWDB is
 * true at the first call, and this base class otherwise. The base builds view, drop and limit
 * clauses and measure expressions, and each report method here returns null.
 * reinitMediaNetInstanceForVW clears the instance, so the next getInstance picks the class again.
 */
package com.adventnet.netflow.medianet;

import com.adventnet.netflow.flow.collector.VWServiceUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * The MediaNet report SQL: one instance, in the dialect of the store in use, picked again after
 * reinitMediaNetInstanceForVW: VW while it is active, else this class's own, PostgreSQL. The AVC
 * reports make and drop their temporary views through it. The MediaNet report queries are the VW
 * store's (MediaNetVWQueryGenerator); here they give none (null).
 */
public class MediaNetQueryGenerator
{
    /**
     * Cleared by reinitMediaNetInstanceForVW; while it is set, the store is not checked again.
     */
    private static MediaNetQueryGenerator singletonInst = null;

    public static synchronized MediaNetQueryGenerator getInstance()
    {
        if (singletonInst == null) {
            // The store is checked only while the instance is null, so a switch of store takes
            // effect only after a reinit.
            singletonInst = VWServiceUtil.isVWDB() ? new MediaNetVWQueryGenerator() : new MediaNetQueryGenerator();
        }
        return singletonInst;
    }

    /**
     * Protected, so instances come only from getInstance, from subclasses or from within this
     * package.
     */
    protected MediaNetQueryGenerator()
    {
    }

    public void reinitMediaNetInstanceForVW()
    {
        // Drops the shared instance so the next getInstance decides again; callers still holding
        // the old reference keep using it.
        singletonInst = null;
    }

    /**
     * A view over the tables, in the map's order.
     */
    public String getMediaNetTempCreateTableQuery(String tempTableName, LinkedHashMap tabls)
    {
        StringBuilder createTbl = new StringBuilder(" CREATE VIEW ").append(tempTableName).append(" AS ");
        // Only the map's keys are used, as table names. For example, keys t1 and t2 give " CREATE
        // VIEW v AS  SELECT * FROM t1 UNION ALL  SELECT * FROM t2". UNION ALL keeps every row,
        // including duplicates, across the tables.
        for (Iterator it = tabls.keySet().iterator(); it.hasNext();) {
            createTbl.append(" SELECT * FROM ").append(it.next()).append(it.hasNext() ? " UNION ALL " : "");
        }
        return createTbl.toString();
    }

    public String getMediaNetDropQuery(String tempTableName)
    {
        // IF EXISTS means dropping a view that was never made, or is already gone, is not an
        // error.
        return "DROP VIEW IF EXISTS " + tempTableName;
    }

    /**
     * What goes right after select to limit the rows; the limit comes at the end here.
     */
    public String getLimitPrefix(long stRow, long enRow)
    {
        // Gives nothing, so callers can place it right after SELECT whatever the dialect.
        return "";
    }

    public String getLimitSuffix(long stRow, long enRow)
    {
        // A negative enRow means no limit. Otherwise enRow is the row count, so stRow 20 and enRow
        // 10 give " limit 10 offset 20".
        return enRow < 0 ? "" : " limit " + enRow + " offset " + stRow;
    }

    /**
     * The chart value of a measure: the sum of the counts (MEDIA_OCTECT_COUNT, also for "All",
     * MEDIA_PACKET_COUNT, TRANS_PKT_LOST), the average of the others; -1 marks no value.
     */
    public String getFileldNameString(String fieldName)
    {
        // "All" charts the octet count.
        String fld = "All".equalsIgnoreCase(fieldName) ? "MEDIA_OCTECT_COUNT" : fieldName;
        boolean sum = "MEDIA_OCTECT_COUNT".equalsIgnoreCase(fld) || "MEDIA_PACKET_COUNT".equalsIgnoreCase(fld) || "TRANS_PKT_LOST".equalsIgnoreCase(fld);
        // NULLIF turns -1 into NULL, which SUM and AVG skip, so values 10, -1 and 20 average 15
        // rather than about 9.67. For example, "JITTER" gives "AVG(NULLIF(JITTER,-1))". The field
        // name goes into the SQL exactly as passed.
        return (sum ? "SUM" : "AVG") + "(NULLIF(" + fld + ",-1))";
    }

    /**
     * The report builders from here on take the report's time window, row window, grouping and
     * criteria, but in this class they ignore every argument.
     */
    public String getAllMediaRowsQuery(String app, String rawTable, String mediaTable, String stTime, String edTime, long startRow, long endRow, String whereClauseIfnames, String orderByFldName, String groupByFldName, long stH, long edH, boolean queryFlag, String tZone, String getWhat)
    {
        return null;
    }

    public String getIndividualMediaQry(String app, String rawTable, String mediaTable, String stTime, String edTime, long startRow, long endRow, String whereClauseIfnames, String orderByFldName, String groupByFldName, String entity, String entity1, LinkedList whereCri)
    {
        return null;
    }

    public String getMediaChartQuery(String app, String rawTable, String mediaTable, String stTime, String edTime, String ifIndexString, String orderByFldName, String groupByFldName, String src, String dst, String application, long timeUnit, String srcmsk, String dstmsk, long stH, long edH, boolean queryFlag, String tZone, LinkedList whereCri, String getWhat)
    {
        return null;
    }

    public String getIndividualChartQuery(String app, String rawTable, String mediaTable, String stTime, String edTime, String ifIndexString, String groupByFldName, String entity, String entity1, long timeUnit, String graphOption, LinkedList whereCri)
    {
        return null;
    }

    public String groupByExpressionForTime(String tblName, long timeUnit)
    {
        return null;
    }

    public String getSelectColumn(String orderByFldName, String groupByFldName, String app, String getWhat)
    {
        return null;
    }

    public String getIndiSelectColumn(String orderByFldName, String groupByFldName, String entity, String entity1, String app)
    {
        return null;
    }

    public String getWhereForChart(String app, String src, String dst, String application, String groupByFldName, String srcmsk, String dstmsk, LinkedList whereCri, String getWhat)
    {
        return null;
    }

    public String getWhereForTotal(String entity, String groupByFldName)
    {
        return null;
    }

    public String getWhereForIndividual(String entity, String entity1, String app, String groupByFldName, LinkedList whereCri)
    {
        return null;
    }

    public String getTotalQuery(String rawTable, String mediaTable, String stTime, String edTime, String ifindexstr, long stH, long edH, boolean queryFlag, String tZone)
    {
        return null;
    }

    public String getTotalQueryForEntity(String app, String rawTable, String mediaTable, String stTime, String edTime, String ifindexstr, String orderByFldName, String groupByFldName, String entity, String entity1, LinkedList whereCri)
    {
        return null;
    }

    public String getOrderByWhat(String fldnme)
    {
        return null;
    }

    public String getGroupByWhat(String groupByFldName, String app, String getWhat)
    {
        return null;
    }
}
