/*
 * Keeps, per agent, a mutable record of its open raw table in a static concurrent map; callers
 * fetch it by agent id, register one when absent, then change name, start time and count through
 * the instance's synchronized accessors.
 */
package com.adventnet.dpi.utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The open DPI raw table of one agent: its name, when it was started and the loads counted
 * towards its next split check; all agents' kept by agent id.
 */
public class DPIRawDataInfo
{
    /**
     * Shared by all threads; adding a second entry for the same agent id replaces the first.
     */
    private static final ConcurrentHashMap<Long, DPIRawDataInfo> details = new ConcurrentHashMap<Long, DPIRawDataInfo>();

    private final long agentID;
    private String tableName;
    private long startTime;
    private long rowCount;

    public DPIRawDataInfo(long agentID, String tableName, long startTime, long rowCount)
    {
        this.agentID = agentID;
        this.tableName = tableName;
        this.startTime = startTime;
        this.rowCount = rowCount;
    }

    public static DPIRawDataInfo getDPIRawDetails(long agentID)
    {
        // Null until an entry has been added for the agent.
        return details.get(agentID);
    }

    public static void addDPIRawDetails(DPIRawDataInfo info)
    {
        details.put(info.agentID, info);
    }

    public synchronized String getTableName()
    {
        return tableName;
    }

    public synchronized void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public synchronized long getStartTime()
    {
        return startTime;
    }

    public synchronized void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public synchronized long getRowCount()
    {
        return rowCount;
    }

    public synchronized void setRowCount(long rowCount)
    {
        this.rowCount = rowCount;
    }

    public synchronized void incRowCount()
    {
        // Runs under the instance lock, so loads counted from several threads are not lost.
        rowCount++;
    }
}
