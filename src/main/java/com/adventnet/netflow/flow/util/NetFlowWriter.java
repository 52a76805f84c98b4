package com.adventnet.netflow.flow.util;

import com.adventnet.netflow.meta.NFMetaTable;
import com.adventnet.netflow.meta.NFTableQueryInfo;

/**
 * The raw data writers of all meta tables, reached as one.
 */
public class NetFlowWriter
{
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
     * The raw data writer of a router or cloud region, made with its temp file on first use.
     */
    public static NFDataWriter getTableWriterInstance(String routerIP)
    {
        return NFTableQueryInfo.getInstance().getRouterNFTable(NetFlowUtil.getRouterFlowType(routerIP)).getNFMetaTable().getWriter().getTableWriterInstance(routerIP, true);
    }
}
