/*
 * Decodes one 48-byte NetFlow v5 record into a fresh V5_Flow by fixed byte offsets. The interface
 * ids and AS numbers come from the caller rather than the record, and the start, end and flow
 * times are left to the subclass's setTimes.
 */
package com.adventnet.netflow.flow.packets;

import com.adventnet.netflow.utils.Util;

/**
 * Builds the V5_Flow of a v5 record; the subclasses give it its times.
 */
public abstract class AbstractV5_Flow
{
    /**
     * An empty flow (time 0) until the first record is built.
     */
    private V5_Flow flow = new V5_Flow();

    /**
     * A new flow of the 48-byte record at p, with the interface ids and AS numbers given. The
     * record's first and last switched times count from bootTime.
     */
    public V5_Flow initFlow(String routerIP, byte[] buf, int p, long bootTime, long[] value, long[] asIDs)
    {
        // A new object is made per record, so a flow returned earlier is not changed by the next
        // call; getFlowObj returns the latest.
        flow = new V5_Flow();
        flow.src_addr = Util.to_number(buf, p, 4);
        flow.dst_addr = Util.to_number(buf, p + 4, 4);
        flow.next_hop = Util.to_number(buf, p + 8, 4);
        flow.inIfID = value[0];
        flow.outIfID = value[1];
        flow.dPkts = Util.to_number(buf, p + 16, 4);
        flow.dOctets = Util.to_number(buf, p + 20, 4);
        flow.srcport = Util.to_number(buf, p + 32, 2);
        flow.dstport = Util.to_number(buf, p + 34, 2);
        flow.tcpflag = Util.to_number(buf, p + 37, 1);
        flow.protocol = Util.to_number(buf, p + 38, 1);
        flow.TOS = Util.to_number(buf, p + 39, 1);
        flow.srcASID = asIDs[0];
        flow.dstASID = asIDs[1];
        flow.srcMask = Util.to_number(buf, p + 44, 1);
        flow.dstMask = Util.to_number(buf, p + 45, 1);
        // Bytes 24 and 28 hold the first and last switched times as offsets from bootTime. For
        // example, bootTime 1,000,000 and last 5,000 give 1,005,000 before setTimes sees it.
        setTimes(flow, bootTime + Util.to_number(buf, p + 24, 4), bootTime + Util.to_number(buf, p + 28, 4));
        return flow;
    }

    protected abstract void setTimes(V5_Flow flow, long first, long last);

    /**
     * The flow built last.
     */
    public V5_Flow getFlowObj()
    {
        return flow;
    }
}
