package com.adventnet.netflow.flow.packets;

import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.utils.CustomStrBuilder;

import java.net.DatagramPacket;
import java.util.ArrayList;

/**
 * A handler of received flow data: it parses the data into flows, counts them into the links'
 * ten-minute tops and saves their raw rows, built in custStrBuilder, to the device's writer.
 */
public abstract class AbstractFlowPacket
{
    protected CustomStrBuilder custStrBuilder = new CustomStrBuilder(300);

    public abstract void process();

    /**
     * Handlers that keep no raw form of their own have nothing to do here.
     */
    public void process_raw()
    {
    }

    public abstract void reinitPacket(DatagramPacket packet);

    public abstract ArrayList getProccessingDetails();

    /**
     * Whether the region's cloud flows get raw rows: while raw rows are kept at all.
     */
    protected boolean checkRawEnabledForCloudFlow(String regionName)
    {
        return NetFlowUtil.storeRawCheck;
    }
}
