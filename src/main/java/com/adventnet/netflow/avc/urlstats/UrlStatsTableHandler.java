/*
 * Looks up the HTTP host tables for an interface, or for a list of interfaces, over a time range,
 * using UrlFlow_MetaTable. The ordered map it gets back goes to MediaServerUtil.getTableOrView.
 * That call is given the TempURL_ prefix and a way to build the create statement for that prefix.
 * Callers go through the shared instance, and they use dropTable to remove a view they were given.
 */
package com.adventnet.netflow.avc.urlstats;

import com.adventnet.netflow.avc.AvcDBQueryUtil;
import com.adventnet.netflow.medianet.MediaServerUtil;

import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * The HTTP host table of an interface (or of a business view's interfaces) for a time range: the
 * one table UrlFlow_MetaTable lists, or a TempURL_ view over several that the caller drops; null
 * for none.
 */
public class UrlStatsTableHandler
{
    private static final String META_TABLE = "UrlFlow_MetaTable";
    private static UrlStatsTableHandler handler = null;

    /**
     * Synchronized, so threads that arrive together on the first call share one instance.
     */
    public static synchronized UrlStatsTableHandler getInstance()
    {
        if (handler == null) {
            handler = new UrlStatsTableHandler();
        }
        return handler;
    }

    public String getTempURLMetaTable(String ifIndex, long startTime, long endTime)
    {
        return getTable(AvcDBQueryUtil.getInstance().getTablesFromMetaTable(ifIndex, startTime, endTime, META_TABLE));
    }

    public String getTempURLMetaTable(Vector ifIndexes, long startTime, long endTime)
    {
        return getTable(AvcDBQueryUtil.getInstance().getTablesFromMetaTable(ifIndexes, startTime, endTime, META_TABLE));
    }

    private String getTable(final LinkedHashMap tables)
    {
        // The lambda captures the same tables map, so the create statement spans exactly the
        // tables the meta-table lookup found, under whatever name getTableOrView passes in.
        return MediaServerUtil.getInstance().getTableOrView(tables, "TempURL_", name -> UrlStatsQueryGenerator.getInstance().getURLTempCreateTableQuery(name, tables));
    }

    public boolean dropTable(String tableName)
    {
        return AvcDBQueryUtil.getInstance().dropTable(tableName);
    }
}
