/*
 * Looks up in ArtFlow_MetaTable the ART tables that cover one interface or a set of interfaces
 * over a time span. It passes them to MediaServerUtil.getTableOrView with the TempART_ prefix and
 * a callback that builds a UNION ALL view through ArtQueryGenerator.
 */
package com.adventnet.netflow.avc.art;

import com.adventnet.netflow.avc.AvcDBQueryUtil;
import com.adventnet.netflow.medianet.MediaServerUtil;

import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * The ART table of an interface (or of a business view's interfaces) for a time range: the one
 * table ArtFlow_MetaTable lists, or a TempART_ view over several that the caller drops; null for
 * none.
 */
public class ArtTableHandler
{
    private static final String META_TABLE = "ArtFlow_MetaTable";
    private static ArtTableHandler handler = null;

    public static synchronized ArtTableHandler getInstance()
    {
        if (handler == null) {
            handler = new ArtTableHandler();
        }
        return handler;
    }

    public String getTempARTMetaTable(String ifIndex, long startTime, long endTime)
    {
        return getTable(AvcDBQueryUtil.getInstance().getTablesFromMetaTable(ifIndex, startTime, endTime, META_TABLE));
    }

    public String getTempARTMetaTable(Vector ifIndexes, long startTime, long endTime)
    {
        return getTable(AvcDBQueryUtil.getInstance().getTablesFromMetaTable(ifIndexes, startTime, endTime, META_TABLE));
    }

    private String getTable(final LinkedHashMap tables)
    {
        // The callback receives a view name and returns the CREATE VIEW text for that name over
        // the same tables found by the lookup, which the lambda captures.
        return MediaServerUtil.getInstance().getTableOrView(tables, "TempART_", name -> ArtQueryGenerator.getInstance().getARTTempCreateTableQuery(name, tables));
    }

    public boolean dropTable(String tableName)
    {
        // Drops go through AvcDBQueryUtil; QoSFlowTableHandler drops through its query generator
        // instead.
        return AvcDBQueryUtil.getInstance().dropTable(tableName);
    }
}
