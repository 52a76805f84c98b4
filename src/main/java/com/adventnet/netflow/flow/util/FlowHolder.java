package com.adventnet.netflow.flow.util;

import com.adventnet.netflow.flow.packets.Flow;
import com.adventnet.netflow.flow.struct.Address;

/**
 * One conversation of a link's top list: the source, destination, application and TOS of a flow
 * with its octets, taken from the flow so that the flow object can be refilled. A conversation is
 * told by source, destination, application and TOS.
 */
public class FlowHolder
{
    private Address srcAddr;
    private Address dstAddr;
    private long appID;
    private long tos;
    private long octet;

    public FlowHolder(long volume, Object flow)
    {
        setHolderVal(volume, flow);
    }

    public void setHolderVal(long volume, Object flow)
    {
        Flow fl = (Flow) flow;
        srcAddr = fl.getSrcAddr();
        dstAddr = fl.getDstAddr();
        appID = fl.getFlowAppID();
        tos = fl.getTOS();
        octet = volume;
    }

    public long getOctet()
    {
        return octet;
    }

    public void addOctet(long oct)
    {
        octet += oct;
    }

    public int hashCode()
    {
        return srcAddr.address.hashCode() ^ dstAddr.address.hashCode() ^ (int) appID ^ (int) tos;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof FlowHolder)) {
            return false;
        }
        FlowHolder fh = (FlowHolder) obj;
        return fh.srcAddr.address.equals(srcAddr.address) && fh.dstAddr.address.equals(dstAddr.address) && fh.appID == appID && fh.tos == tos;
    }
}
