/*
 * Passes two raw-storage steps on to the writer of every meta table that NFTableQueryInfo lists,
 * in list order. The static flow counters are plain fields that callers update directly.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.netflow.meta.NFMetaTable;
import com.adventnet.netflow.meta.NFTableQueryInfo;

/**
 * Re-initialises the raw tables of every meta table's writer when raw storage switches.
 */
public class RawDump
{
    /**
     * Flow slices received: since the start, and since the last ten-minute flow rate.
     */
    public static long flow_count = 0;
    public static long flow_count1 = 0;

    public void initializeRawDump()
    {
        for (NFMetaTable meta : NFTableQueryInfo.getInstance().getMetaTableList()) {
            meta.getWriter().initializeRawDump();
        }
    }

    /**
     * Each writer records its own raw meta end index; the tables are handled one after another.
     */
    public void setRawMetaEndIdex()
    {
        for (NFMetaTable meta : NFTableQueryInfo.getInstance().getMetaTableList()) {
            meta.getWriter().setRawMetaEndIdex();
        }
    }
}
