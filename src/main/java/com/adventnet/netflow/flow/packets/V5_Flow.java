/*
 * Holds a NetFlow v5 record in public fields that the decoder fills and the counters and raw rows
 * read; addresses are IPv4 numbers and times are in ms. Getters wrap those fields, and the
 * application id is looked up lazily and cached. updateFlow lets one record's counts and time be
 * reset for each slice it is split into.
 */
package com.adventnet.netflow.flow.packets;

import com.adventnet.netflow.flow.struct.Address;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;

/**
 * One NetFlow v5 record: addresses as IPv4 numbers, times in milliseconds.
 */
public class V5_Flow extends Flow
{
    public long src_addr;
    public long dst_addr;
    public long next_hop;
    public long inIfID;
    public long outIfID;
    public long srcport;
    public long dstport;
    public long protocol;
    public long TOS;
    public long tcpflag;
    public long srcMask;
    public long dstMask;
    public long dOctets;
    public long dPkts;
    /**
     * -1 matches the decoder's DEFAULT_AS, which is used when AS numbers are not counted.
     */
    public long srcASID = -1;
    public long dstASID = -1;
    /**
     * The time the flow is counted at; V5_Flow_Actual makes it the last switched time,
     * V5_Flow_Current the current time.
     */
    public long flowTime;
    public long actualFlowStTime;
    public long actualFlowEdTime;

    public String src_cloud;
    public String dst_cloud;
    public String src_cloud_cat;
    public String dst_cloud_cat;
    public long src_resolved_by = 0L;
    public long dst_resolved_by = 0L;

    /**
     * Null means not looked up yet; it is boxed so that 0 can be a real application id.
     */
    private Long app_id = null;

    public long getFlowTime()
    {
        return flowTime;
    }

    public void setFlowTime(long time)
    {
        flowTime = time;
    }

    public long getInIf()
    {
        return inIfID;
    }

    public long getOutIf()
    {
        return outIfID;
    }

    public Address getSrcAddr()
    {
        // Builds a new Address from the IPv4 number on every call.
        return new Address(src_addr);
    }

    public Address getDstAddr()
    {
        return new Address(dst_addr);
    }

    public Address getNextHopAddr()
    {
        return new Address(next_hop);
    }

    public long getSrcPort()
    {
        return srcport;
    }

    public long getDstPort()
    {
        return dstport;
    }

    public long getProto()
    {
        return protocol;
    }

    public long getTOS()
    {
        return TOS;
    }

    public long getSrcMask()
    {
        return srcMask;
    }

    public long getDstMask()
    {
        return dstMask;
    }

    public short getTrafficType()
    {
        return 99;
    }

    public long getSrcASID()
    {
        return srcASID;
    }

    public long getDstASID()
    {
        return dstASID;
    }

    /**
     * Looked up once by protocol, ports and addresses, and kept for the record.
     */
    public long getFlowAppID()
    {
        if (app_id == null) {
            // port is set as a side effect before the lookup; for example, ports 443 and 51000
            // give 443. It is set only on the first call.
            port = Math.min(srcport, dstport);
            app_id = NetFlowCacheMgr.getSingletonInstance().getAppId(protocol, srcport, dstport, getSrcAddr(), getDstAddr());
        }
        return app_id;
    }

    public String getSrcCloud()
    {
        return src_cloud;
    }

    public String getDstCloud()
    {
        return dst_cloud;
    }

    public String getSrcCloudCategory()
    {
        return src_cloud_cat;
    }

    public String getDstCloudCategory()
    {
        return dst_cloud_cat;
    }

    public String getSrcMacAddress()
    {
        // v5 records carry no MAC addresses, so both sides return the NA-- marker.
        return "NA--";
    }

    public String getDstMacAddress()
    {
        return "NA--";
    }

    public long getsrcResolvedBy()
    {
        return src_resolved_by;
    }

    public long getDstResolvedBy()
    {
        return dst_resolved_by;
    }

    // what the v5 decoder sets and reads

    /**
     * The sampling rate the counts were scaled by.
     */
    public long samplingRate = 1;

    public void setSamplingRate(long samplingRate)
    {
        this.samplingRate = samplingRate;
    }

    public void updateFlowVal(long octets, long packets)
    {
        // Replaces the counts rather than adding to them; V9_Packet sets them from the record's
        // byte and packet fields.
        dOctets = octets;
        dPkts = packets;
    }

    /**
     * Sets the counts and time of one slice of the flow.
     */
    public void updateFlow(long octets, long packets, long time)
    {
        updateFlowVal(octets, packets);
        // Only flowTime changes; actualFlowStTime and actualFlowEdTime keep the record's times.
        flowTime = time;
    }

    public long getActualFlowStartTime()
    {
        return actualFlowStTime;
    }

    public long getSrcAddrlong()
    {
        return src_addr;
    }

    public long getDstAddrlong()
    {
        return dst_addr;
    }

    public long getInInterfaceID()
    {
        return inIfID;
    }

    public long getOutInterfaceID()
    {
        return outIfID;
    }
}
