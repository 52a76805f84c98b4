/*
 * A format-independent view of one flow record. Each format's flow class answers the abstract
 * getters (addresses, ports, interfaces, masks, AS numbers, cloud and MAC data) from its own
 * fields, and updateFlowTime goes through the time setter.
 */
package com.adventnet.netflow.flow.packets;

import com.adventnet.netflow.flow.struct.Address;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One flow record, whatever its export format: the fields the raw rows, counters and lookups
 * read.
 */
public abstract class Flow
{
    /**
     * The port the flow's application is looked up by, the lower of the two.
     */
    public long port;

    public abstract long getFlowTime();

    public abstract void setFlowTime(long time);

    /**
     * Delegates to setFlowTime, so a subclass overrides only that one method.
     */
    public void updateFlowTime(long time)
    {
        setFlowTime(time);
    }

    public abstract long getInIf();

    public abstract long getOutIf();

    public abstract Address getSrcAddr();

    public abstract Address getDstAddr();

    public abstract Address getNextHopAddr();

    public abstract long getSrcPort();

    public abstract long getDstPort();

    public abstract long getProto();

    public abstract long getTOS();

    public abstract long getSrcMask();

    public abstract long getDstMask();

    public abstract short getTrafficType();

    public abstract long getSrcASID();

    public abstract long getDstASID();

    public abstract long getFlowAppID();

    public abstract String getSrcCloud();

    public abstract String getDstCloud();

    public abstract String getSrcCloudCategory();

    public abstract String getDstCloudCategory();

    public abstract String getSrcMacAddress();

    public abstract String getDstMacAddress();

    public abstract long getsrcResolvedBy();

    public abstract long getDstResolvedBy();

    /**
     * The time as the raw rows hold it, e.g. "2024-03-01 10:20:30".
     */
    public String getDateFormatString(long time)
    {
        // A new SimpleDateFormat is made per call because that class is not thread-safe. The time
        // is formatted in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }
}
