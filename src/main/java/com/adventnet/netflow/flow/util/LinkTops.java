package com.adventnet.netflow.flow.util;

/**
 * The traffic of one link (an interface, IP group or AS) in one ten-minute interval.
 */
public class LinkTops
{
    private final long tenMinStart;
    private final boolean isWLC;
    private boolean isGrp = false;
    private boolean isAs = false;
    private Long routerId = null;

    public LinkTops(long tenMinStart, boolean isWLC)
    {
        this.tenMinStart = tenMinStart;
        this.isWLC = isWLC;
    }

    public void setIsGrp(boolean isGrp)
    {
        this.isGrp = isGrp;
    }

    public void setIsAs(boolean isAs)
    {
        this.isAs = isAs;
    }

    public void setRouterId(Long routerId)
    {
        this.routerId = routerId;
    }

    /**
     * Octets and packets the link received (src) and sent (dst) in each minute of the interval,
     * by the minute's last digit.
     */
    public long[] src1min_traff = new long[10];
    public long[] src1min_pkts = new long[10];
    public long[] dst1min_traff = new long[10];
    public long[] dst1min_pkts = new long[10];
    private final java.util.concurrent.ConcurrentHashMap<Long, Long> appsIn = new java.util.concurrent.ConcurrentHashMap<Long, Long>();
    private final java.util.concurrent.ConcurrentHashMap<Long, Long> appsOut = new java.util.concurrent.ConcurrentHashMap<Long, Long>();
    private final java.util.HashMap<FlowHolder, FlowHolder> topIn = new java.util.HashMap<FlowHolder, FlowHolder>();
    private final java.util.HashMap<FlowHolder, FlowHolder> topOut = new java.util.HashMap<FlowHolder, FlowHolder>();

    public synchronized void addToSrcOctetCount(long octets, long packets, long flowTime)
    {
        src1min_traff[(int) (flowTime / 60000L % 10)] += octets;
        src1min_pkts[(int) (flowTime / 60000L % 10)] += packets;
    }

    public synchronized void addToDstOctetCount(long octets, long packets, long flowTime)
    {
        dst1min_traff[(int) (flowTime / 60000L % 10)] += octets;
        dst1min_pkts[(int) (flowTime / 60000L % 10)] += packets;
    }

    public void addToAppInHash(Long appID, long octets)
    {
        appsIn.merge(appID, octets, Long::sum);
    }

    public void addToAppOutHash(Long appID, long octets)
    {
        appsOut.merge(appID, octets, Long::sum);
    }

    public synchronized FlowHolder addToInConvList(FlowHolder holder, Object[] convArray)
    {
        return addToConvList(topIn, holder, convArray);
    }

    public synchronized FlowHolder addToOutConvList(FlowHolder holder, Object[] convArray)
    {
        return addToConvList(topOut, holder, convArray);
    }

    /**
     * Keeps the largest conversations, as many as convArray holds (it is the scratch array the
     * smallest is looked for in). Hands back the holder the caller may refill: the given one when
     * its conversation is kept already (its octets are added there) or when it is smaller than
     * all kept ones, the smallest when the given one takes its place, null when there was room.
     */
    private static FlowHolder addToConvList(java.util.HashMap<FlowHolder, FlowHolder> top, FlowHolder holder, Object[] convArray)
    {
        FlowHolder kept = top.get(holder);
        if (kept != null) {
            kept.addOctet(holder.getOctet());
            return holder;
        }
        if (top.size() < convArray.length) {
            top.put(holder, holder);
            return null;
        }
        Object[] held = top.keySet().toArray(convArray);
        FlowHolder min = holder;
        for (int i = 0; i < top.size(); i++) {
            if (((FlowHolder) held[i]).getOctet() < min.getOctet()) {
                min = (FlowHolder) held[i];
            }
        }
        if (min != holder) {
            top.remove(min);
            top.put(holder, holder);
        }
        return min;
    }
}
