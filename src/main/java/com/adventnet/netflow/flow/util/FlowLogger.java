/*
 * Records which links have seen flows and turns one ten-minute bucket of per-minute counters into
 * two files queued for AggLoader. updateFileMap is called as flows arrive. writeToFile then walks
 * the recorded links, reads each link's LinkTops from the bucket and builds incoming and outgoing
 * rows. queue writes each text to a uniquely named file and registers it with the table name and
 * column list.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The links (interfaces and groups) that have had flows since the start and so get one-minute
 * data files; the value tells a group from an interface.
 */
public class FlowLogger
{
    /**
     * Entries are never removed here, so a link stays listed for the life of the process.
     */
    private static final ConcurrentHashMap<Long, Boolean> fileMap = new ConcurrentHashMap<Long, Boolean>();

    public static void updateFileMap(Long linkID, boolean isGrp)
    {
        // putIfAbsent: the first call for a link fixes its group flag, and later calls do not
        // change it.
        fileMap.putIfAbsent(linkID, isGrp);
    }

    private static final FlowLogger FLOWLOGGER = new FlowLogger();

    public static FlowLogger getInstance()
    {
        return FLOWLOGGER;
    }

    /**
     * Writes each minute's octets and packets of the bucket's links (those in the file map; of
     * interfaces, the managed ones) in
     * (SrcIf1Min) and out (DstIf1Min) to files queued for AggLoader: one row a link and minute,
     * INTERFACE_ID,OCTETS,PACKETS,COLLECTION_TIME.
     */
    public void writeToFile(ConcurrentHashMap bucket, long bucketTime)
    {
        if (bucket == null) {
            return;
        }
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder src = new StringBuilder();
        StringBuilder dst = new StringBuilder();
        // Only registered links are written; a link present in the bucket but never registered is
        // skipped.
        for (Long linkID : fileMap.keySet()) {
            LinkTops lt = (LinkTops) bucket.get(linkID);
            // Groups are always written. An interface is skipped only when both state checks are
            // non-zero, so it is written when either check gives 0.
            if (lt != null && !lt.isGrp() && NetFlowUtil.getInstance().getInterfaceState(linkID) != 0 && com.adventnet.netflow.cloudflow.vpc.utils.CloudFlowUtil.getInstance().getInterfaceState(linkID) != 0) {
                continue;
            }
            // A registered link missing from the bucket leaves lt null and writes no rows.
            for (int i = 0; lt != null && i < 10; i++) {
                // Slot i is minute i after bucketTime, e.g. i = 3 is bucketTime plus 180000 ms,
                // formatted in the default time zone.
                String time = df.format(new java.util.Date(bucketTime + i * 60000L));
                // One line per link and minute, e.g. link 12 with 5000 octets and 40 packets gives
                // "12,5000,40,<time>".
                src.append(linkID).append(',').append(lt.src1min_traff[i]).append(',').append(lt.src1min_pkts[i]).append(',').append(time).append('\n');
                dst.append(linkID).append(',').append(lt.dst1min_traff[i]).append(',').append(lt.dst1min_pkts[i]).append(',').append(time).append('\n');
            }
        }
        queue(NetFlowTables.NETFLOW_SRC_1M_TABLE, src, bucketTime);
        queue(NetFlowTables.NETFLOW_DST_1M_TABLE, dst, bucketTime);
    }

    private void queue(String table, StringBuilder rows, long bucketTime)
    {
        // No file is made for an empty text.
        if (rows.length() == 0) {
            return;
        }
        // nanoTime keeps two files for the same table and bucket from sharing a name.
        String file = ITOMFosUtil.getInstance().getSharedPathOrHomeDir() + "TmpAggData" + java.io.File.separator + table + "_" + bucketTime + "_" + System.nanoTime() + ".txt";
        try {
            java.nio.file.Files.write(java.nio.file.Paths.get(file), rows.toString().getBytes());
            AggLoader.getInstance().addAggFileQueue(table, file, "INTERFACE_ID,OCTETS,PACKETS,COLLECTION_TIME");
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
}
