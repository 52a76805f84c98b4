/*
 * Reaches the writer of each meta table that NFTableQueryInfo lists, through the table's
 * getWriter. reInitTempFiles and initWriterInstance act on every matching writer, in list order.
 * getTableWriterInstance picks one table by the router's kind, which it finds in NetFlowUtil's
 * router hash. The static taintedRouters map is shared by all callers, and ConcurrentHashMap lets
 * them write to it from many threads.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.netflow.meta.NFMetaTable;
import com.adventnet.netflow.meta.NFTableQueryInfo;
import java.util.concurrent.ConcurrentHashMap;


/**
 * The raw data writers of all meta tables, reached as one.
 */
public class NetFlowWriter
{
    /**
     * Routers whose clock is more than ten minutes off: their flows are timed by this clock.
     */
    private static final ConcurrentHashMap<String, Boolean> taintedRouters = new ConcurrentHashMap<String, Boolean>();

    /**
     * Every writer drops its temp files and opens new ones, as after a storage switch.
     */
    public static void reInitTempFiles()
    {
        for (NFMetaTable meta : NFTableQueryInfo.getInstance().getMetaTableList()) {
            meta.getWriter().reInitTempFiles();
        }
    }

    /**
     * The writers of the routers known (on a warm start), in the meta tables the routers' flows
     * go to: the raw flows' and the WLC's, as getTableWriterInstance picks them.
     */
    public static void initWriterInstance()
    {
        for (NFMetaTable meta : NFTableQueryInfo.getInstance().getMetaTableList()) {
            // Only the raw-flow table (isCountFlows) and the table named WLC-Flow get their
            // writers set up, the same two tables getTableWriterInstance can return.
            if (meta.isCountFlows() || "WLC-Flow".equalsIgnoreCase(meta.getName())) {
                meta.getWriter().initWriterInstance();
            }
        }
    }

    /**
     * The router's writer, with its temp file open: in the WLC meta table for a WLC, else in the
     * meta table of the raw flows.
     */
    public static NFDataWriter getTableWriterInstance(String routerIP)
    {
        Router router = NetFlowUtil.getInstance().getRouterHash().get(routerIP);
        // An IP that is missing from the router hash counts as a non-WLC router, so its flows go
        // to the raw-flow table.
        boolean isWLC = router != null && router.isWLCRouter();
        for (NFMetaTable meta : NFTableQueryInfo.getInstance().getMetaTableList()) {
            // The first matching table wins, so when several tables count flows only the earliest
            // in the list is used.
            if (isWLC ? "WLC-Flow".equalsIgnoreCase(meta.getName()) : meta.isCountFlows()) {
                return meta.getWriter().getTableWriterInstance(routerIP, true);
            }
        }
        // Null when no table matches, for example a WLC router with no table named WLC-Flow, so
        // callers must check the result.
        return null;
    }

    public static void setTainetedRouter(String routerIP, Boolean isTainted)
    {
        // ConcurrentHashMap rejects null keys and values, so a null routerIP or isTainted throws
        // NullPointerException.
        taintedRouters.put(routerIP, isTainted);
    }
}
