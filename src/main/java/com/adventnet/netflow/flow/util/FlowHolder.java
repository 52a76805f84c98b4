/*
 * Holds one conversation for the top-conversation lists: addresses, application, TOS, port and
 * out-interface copied from a Flow, plus a running octet count. Equality and hash go through a
 * ConvFlowHolder bound to this holder, so holders work as map keys by conversation and ignore
 * octets. Callers can refill one holder with setHolderVal and keep copies via copy(), which is
 * what LinkTops' lists store.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.netflow.flow.packets.Flow;
import com.adventnet.netflow.flow.struct.Address;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;


/**
 * One conversation of a link's top list: its addresses, application, TOS, port and out-interface,
 * copied from a flow, and its octets. Conversations are told apart as ConvFlowHolder tells them
 * (source, destination, application, TOS). Made without a flow it is the list's placeholder.
 */
public class FlowHolder
{
    private Address srcAddr = null;
    private Address dstAddr = null;
    private long appID;
    private long tos;
    private long port;
    private Long outInf;
    private long octets;
    private boolean nullObj = true;
    /**
     * Bound to this holder and rebound on every refill and copy; equals and hashCode delegate to
     * it.
     */
    private final ConvFlowHolder key = new ConvFlowHolder(null);

    public FlowHolder(long volume, Object flow)
    {
        setHolderVal(volume, flow);
    }

    public void setHolderVal(long volume, Object flow)
    {
        octets = volume;
        // A null flow marks a placeholder; the conversation fields keep whatever a previous fill
        // left in them.
        nullObj = flow == null;
        if (!nullObj) {
            Flow f = (Flow) flow;
            // New Address objects are built from the bytes, so the holder does not hold the flow's
            // Address objects.
            srcAddr = new Address(f.getSrcAddr().getBytes());
            dstAddr = new Address(f.getDstAddr().getBytes());
            appID = f.getFlowAppID();
            tos = f.getTOS();
            port = f.port;
            outInf = f.getOutIf();
        }
        // Equality depends on these fields, so a holder must not be refilled while it is a key in
        // a hash map.
        key.setConvFlowHolder(this);
    }

    /**
     * A holder of the same conversation and octets.
     */
    public FlowHolder copy()
    {
        // Built as a placeholder and then filled field by field. The copy's octets are its own,
        // but its Address objects are shared with this holder.
        FlowHolder c = new FlowHolder(octets, null);
        c.srcAddr = srcAddr;
        c.dstAddr = dstAddr;
        c.appID = appID;
        c.tos = tos;
        c.port = port;
        c.outInf = outInf;
        c.nullObj = nullObj;
        c.key.setConvFlowHolder(c);
        return c;
    }

    public boolean isNullObj()
    {
        return nullObj;
    }

    public Address getSrcAddr()
    {
        return srcAddr;
    }

    public Address getDstAddr()
    {
        return dstAddr;
    }

    public long getAppID()
    {
        return appID;
    }

    public long getTos()
    {
        return tos;
    }

    public long getPort()
    {
        return port;
    }

    public Long getOutInf()
    {
        return outInf;
    }

    public void addOctet(long oct)
    {
        octets += oct;
    }

    public long getOctet()
    {
        return octets;
    }

    public String getDateFormatString(Timestamp time)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
    }

    public boolean equals(Object obj)
    {
        // Octets take no part, so the same conversation with different octets is equal.
        return obj instanceof FlowHolder && key.equals(((FlowHolder) obj).key);
    }

    public int hashCode()
    {
        return key.hashCode();
    }
}
