/*
 * Base of the export-format decoders. A caller hands a datagram to reinitPacket, then calls
 * process, and reads and resets the counters with getProccessingDetails. Subclasses build raw rows
 * in the shared custStrBuilder and decide raw storage through the storeRawCheck flag.
 */
package com.adventnet.netflow.flow.packets;

import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.utils.CustomStrBuilder;
import java.net.DatagramPacket;
import java.util.ArrayList;


/**
 * A decoder of one export format: reinitPacket takes a datagram, process reads its records into
 * the counters and the raw rows. One instance handles one datagram at a time.
 */
public abstract class AbstractFlowPacket
{
    /**
     * The AS numbers a flow gets when they are not counted.
     */
    protected final long[] DEFAULT_AS = {-1L, -1L};

    /**
     * The raw row being built, cleared for each row.
     */
    protected CustomStrBuilder custStrBuilder = new CustomStrBuilder(300);

    /**
     * Must be called before process. The datagram's bytes are read during process, so they must
     * stay unchanged until it returns.
     */
    public abstract void reinitPacket(DatagramPacket p);

    public abstract void process();

    public abstract ArrayList getProccessingDetails();

    /**
     * Whether the router's flows are kept as raw rows.
     */
    public static boolean checkRawEnabled(String routerIP)
    {
        // The result is the value of NetFlowUtil.storeRawCheck at the time of the call.
        return NetFlowUtil.storeRawCheck;
    }

    /**
     * Handlers that keep no raw form of their own have nothing to do here.
     */
    public void process_raw()
    {
    }

    /**
     * Whether the region's cloud flows get raw rows: while raw rows are kept at all.
     */
    protected boolean checkRawEnabledForCloudFlow(String regionName)
    {
        return NetFlowUtil.storeRawCheck;
    }
}
