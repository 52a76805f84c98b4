/*
 * addToFlowCount adds each report's flows, packets and drops into a per-device map of ten-minute
 * buckets. The dump methods take out the buckets up to a time and write one text file per device
 * with one row per bucket. They then request that device's FlowSeq table and queue the file with
 * AggLoader. The device key is matched against the values of NetFlowUtil.getIDVSIP to find the
 * numeric id that names the file and table.
 */
package com.adventnet.netflow.dflows;

import com.adventnet.netflow.flow.util.AggLoader;
import com.adventnet.netflow.flow.util.NetFlowUtil;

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
        // Floors the time to its bucket, so 1,234,567 ms goes to 1,200,000. computeIfAbsent makes
        // concurrent adds share one array, indexed 0 flows, 1 packets, 2 drops, and the lock below
        // keeps the increments whole.
        long[] counts = flowCounts.computeIfAbsent(deviceKey, k -> new ConcurrentHashMap<Long, long[]>()).computeIfAbsent(flowTime / 600000L * 600000L, k -> new long[3]);
        synchronized (counts) {
            counts[0] += flows;
            counts[1] += packets;
            counts[2] += drops;
        }
    }

    /**
     * Writes the counts of the interval at bucketTime, and of any earlier one still held, to a
     * file in dir per device and queues it for the device's FlowSeq table.
     */
    public void dumpFlowSeqDetails(long bucketTime, String dir)
    {
        dump(bucketTime, dir);
    }

    /**
     * Writes every interval held.
     */
    public void dumpAllFlowSeqDetails(String dir)
    {
        dump(Long.MAX_VALUE, dir);
    }

    private void dump(long upTo, String dir)
    {
        for (java.util.Map.Entry<String, ConcurrentHashMap<Long, long[]>> dev : flowCounts.entrySet()) {
            Long deviceID = null;
            // A full scan. If several ids map to the same key, the last one found wins.
            for (java.util.Map.Entry<Long, String> e : NetFlowUtil.getIDVSIP().entrySet()) {
                if (e.getValue().equals(dev.getKey())) {
                    deviceID = e.getKey();
                }
            }
            StringBuilder rows = new StringBuilder();
            // Iterates over a sorted copy of the keys, up to and including upTo. Each bucket is
            // removed as it is written, so it is never dumped twice. Buckets added after the copy
            // is taken wait for the next dump.
            for (Long time : new java.util.TreeSet<Long>(dev.getValue().keySet()).headSet(upTo, true)) {
                long[] counts = dev.getValue().remove(time);
                synchronized (counts) {
                    rows.append(time).append(',').append(counts[0]).append(',').append(counts[1]).append(',').append(counts[2]).append('\n');
                }
            }
            // The buckets were already removed above, so counts for a device with no known id are
            // discarded.
            if (deviceID == null || rows.length() == 0) {
                continue;
            }
            // dir is concatenated directly and must end with a separator. nanoTime keeps
            // successive dumps for one device from sharing a file name.
            String file = dir + "FlowSeq_" + deviceID + "_" + System.nanoTime() + ".txt";
            try {
                java.nio.file.Files.write(java.nio.file.Paths.get(file), rows.toString().getBytes());
                // The table is requested before the file is queued.
                NFAFlowSequenceNumber.getInstance().createPacketTable(deviceID);
                AggLoader.getInstance().addAggFileQueue("FlowSeq_" + deviceID, file, "COLLECTION_TIME,FLOW_COUNT,PACKET_COUNT,DROP_COUNT");
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }
}
