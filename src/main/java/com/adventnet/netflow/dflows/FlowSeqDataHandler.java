package com.adventnet.netflow.dflows;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The flows, packets and drops each device (a router, or a cloud region by name) sent, by
 * ten-minute interval, until they are written to its FlowSeq table.
 */
public class FlowSeqDataHandler
{
    private static FlowSeqDataHandler handler = null;
    private final ConcurrentHashMap<String, ConcurrentHashMap<Long, long[]>> flowCounts = new ConcurrentHashMap<String, ConcurrentHashMap<Long, long[]>>();

    public static synchronized FlowSeqDataHandler getInstance()
    {
        if (handler == null) {
            handler = new FlowSeqDataHandler();
        }
        return handler;
    }

    public void addToFlowCount(String deviceKey, long flowTime, long flows, long packets, long drops)
    {
        long[] counts = flowCounts.computeIfAbsent(deviceKey, k -> new ConcurrentHashMap<Long, long[]>()).computeIfAbsent(flowTime / 600000L * 600000L, k -> new long[3]);
        synchronized (counts) {
            counts[0] += flows;
            counts[1] += packets;
            counts[2] += drops;
        }
    }
}
