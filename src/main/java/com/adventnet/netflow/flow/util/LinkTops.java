/*
 * Accumulates one link's traffic for one ten-minute interval as collector threads report flows.
 * Per-minute counters are added under this object's lock. Application octets go into concurrent
 * maps, and conversations are offered to two ConvLists, each locked on its own. The dump side
 * calls the getClean/getClear methods, which move the maps and lists out and leave them empty. The
 * minute arrays are never reset here; they are read in place, e.g. by FlowLogger.
 */
package com.adventnet.netflow.flow.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The traffic of one link (an interface, IP group or AS) in one ten-minute interval: octets and
 * packets of each minute in and out, octets by application, and the top conversations in and
 * out. sFlow counter samples have minute counters of their own.
 */
public class LinkTops
{
    private final long tenMinStart;
    private final boolean isWLC;
    private boolean isGrp = false;
    private boolean isAs = false;
    private Long routerId = null;

    /**
     * Indexed by the minute within the ten minutes.
     */
    public long[] src1min_traff = new long[10];
    /**
     * Public and read directly by FlowLogger; only the synchronized add methods below write them.
     */
    public long[] dst1min_traff = new long[10];
    public long[] src1min_pkts = new long[10];
    public long[] dst1min_pkts = new long[10];
    /**
     * Row 0 holds counter-sample octets in, 1 octets out, 2 packets in, 3 packets out.
     */
    private long[][] cs1min = new long[4][10];

    private ConcurrentHashMap<Long, Long> appInHash = new ConcurrentHashMap<Long, Long>();
    private ConcurrentHashMap<Long, Long> appOutHash = new ConcurrentHashMap<Long, Long>();

    private final ConvList inConv = new ConvList();
    private final ConvList outConv = new ConvList();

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

    public boolean isGrp()
    {
        return isGrp;
    }

    private static int minute(long time)
    {
        // Slot = minutes since the epoch mod 10, e.g. a time 3 min 45 s past a ten-minute boundary
        // gives 3. A time from another interval wraps onto the same slots, so callers must pass
        // times inside this interval.
        return (int) ((time / 60000L) % 10);
    }

    /**
     * Traffic in through the link in the minute of time.
     */
    public synchronized void addToSrcOctetCount(long octets, long packets, long time)
    {
        // Synchronized so that a sample's octets and packets land together when threads add at the
        // same time.
        src1min_traff[minute(time)] += octets;
        src1min_pkts[minute(time)] += packets;
    }

    /**
     * Traffic out through the link in the minute of time.
     */
    public synchronized void addToDstOctetCount(long octets, long packets, long time)
    {
        dst1min_traff[minute(time)] += octets;
        dst1min_pkts[minute(time)] += packets;
    }

    /**
     * Counter-sample traffic in (isIn) or out in the minute of time.
     */
    public synchronized void addToCSOctetCount(boolean isIn, long octets, long packets, long time)
    {
        // e.g. isIn true adds the octets to row 0 and the packets to row 2.
        cs1min[isIn ? 0 : 1][minute(time)] += octets;
        cs1min[isIn ? 2 : 3][minute(time)] += packets;
    }

    public long[] getOneMinSrcTraffic()
    {
        return src1min_traff;
    }

    public long[] getOneMinDstTraffic()
    {
        return dst1min_traff;
    }

    public long[] getOneMinSrcPackets()
    {
        return src1min_pkts;
    }

    public long[] getOneMinDstPackets()
    {
        return dst1min_pkts;
    }

    public long[] getCSOneMinSrcTraffic()
    {
        return cs1min[0];
    }

    public long[] getCSOneMinDstTraffic()
    {
        return cs1min[1];
    }

    public long[] getCSOneMinSrcPackets()
    {
        return cs1min[2];
    }

    public long[] getCSOneMinDstPackets()
    {
        return cs1min[3];
    }

    public void addToAppInHash(Long appId, long octets)
    {
        // merge with Long::sum is atomic per key and creates the entry on an application's first
        // octets.
        appInHash.merge(appId, octets, Long::sum);
    }

    public void addToAppOutHash(Long appId, long octets)
    {
        appOutHash.merge(appId, octets, Long::sum);
    }

    /**
     * Moves the octets by application into the map given, which it returns.
     */
    public ConcurrentHashMap<Long, Long> getCleanTopAppsInHash(ConcurrentHashMap<Long, Long> into)
    {
        return drain(appInHash, into);
    }

    public ConcurrentHashMap<Long, Long> getCleanTopAppsOutHash(ConcurrentHashMap<Long, Long> into)
    {
        return drain(appOutHash, into);
    }

    private static ConcurrentHashMap<Long, Long> drain(ConcurrentHashMap<Long, Long> from, ConcurrentHashMap<Long, Long> into)
    {
        // Removing key by key, rather than clearing, means an add racing the drain either lands
        // before its remove and is moved, or creates a new entry left for the next drain; either
        // way no octets are lost.
        for (Long app : from.keySet()) {
            Long octets = from.remove(app);
            if (octets != null) {
                // Merging into the target sums across links drained into the same map, e.g. 100
                // and 50 for one application give 150.
                into.merge(app, octets, Long::sum);
            }
        }
        return into;
    }

    /**
     * See ConvList.add.
     */
    public FlowHolder addToInConvList(FlowHolder holder, Object[] scratch)
    {
        return inConv.add(holder, scratch);
    }

    public FlowHolder addToOutConvList(FlowHolder holder, Object[] scratch)
    {
        return outConv.add(holder, scratch);
    }

    /**
     * Moves the conversations into the list given, which it returns; the list starts anew.
     */
    public LinkedList getClearTopInOctetsList(LinkedList into)
    {
        // The list given also receives the zero-octet placeholder when it is still kept, which is
        // why readers such as handleConv skip holders where isNullObj is true.
        return inConv.drain(into);
    }

    public LinkedList getClearTopOutOctetsList(LinkedList into)
    {
        return outConv.drain(into);
    }

    /**
     * The top conversations by octets, as ConvLinkTops keeps them: a list and a map of the same
     * holders, seeded with a placeholder of 0 octets, at most as many as the scratch array holds.
     */
    private static class ConvList
    {
        /**
         * The list gives the order used for toArray, and the map finds a kept holder by
         * conversation; both always hold the same copies.
         */
        private LinkedList<FlowHolder> list = new LinkedList<FlowHolder>();
        private HashMap<FlowHolder, FlowHolder> map = new HashMap<FlowHolder, FlowHolder>();
        /**
         * The smallest kept holder, and the one a larger newcomer replaces once the list is full.
         */
        private FlowHolder minHolder;

        ConvList()
        {
            clear();
        }

        private void clear()
        {
            list = new LinkedList<FlowHolder>();
            map = new HashMap<FlowHolder, FlowHolder>();
            // The placeholder keeps minHolder non-null and gives findMin at least one element.
            // Because it has 0 octets, minHolder stays the placeholder while the list fills.
            minHolder = new FlowHolder(0, null);
            list.add(minHolder);
            map.put(minHolder, minHolder);
        }

        /**
         * Returns the holder given when its conversation is already kept (its octets are added to
         * the kept one), when a copy of it is kept, or when the list is full and it is not above
         * the smallest; the smallest, taken out, when it takes its place. The holder given is
         * never kept, so the caller may offer it to the next list and fill it anew.
         */
        synchronized FlowHolder add(FlowHolder holder, Object[] scratch)
        {
            // Found by conversation equality; octets do not matter.
            FlowHolder kept = map.get(holder);
            if (kept != null) {
                kept.addOctet(holder.getOctet());
                // The kept smallest has grown, so another holder may now be smallest, and the list
                // is rescanned.
                if (kept == minHolder) {
                    findMin(scratch);
                }
                return holder;
            }
            // Capacity counts the placeholder, e.g. a scratch array of 11 keeps the placeholder
            // plus 10 conversations. A copy is stored so the caller can reuse its holder.
            if (list.size() < scratch.length) {
                FlowHolder copy = holder.copy();
                list.addLast(copy);
                map.put(copy, copy);
                return holder;
            }
            // Ties lose: a newcomer whose octets equal the smallest's is not taken in.
            if (holder.getOctet() <= minHolder.getOctet()) {
                return holder;
            }
            FlowHolder removed = minHolder;
            FlowHolder copy = holder.copy();
            list.remove(removed);
            map.remove(removed);
            list.addLast(copy);
            map.put(copy, copy);
            findMin(scratch);
            // e.g. a full list whose smallest has 100 octets, offered 150, stores a copy of the
            // 150 holder, rescans for the new smallest and hands back the 100 holder.
            return removed;
        }

        private void findMin(Object[] scratch)
        {
            // toArray fills scratch in place because the list never outgrows it. The array's
            // contents are overwritten on every scan, and the loop reads only list.size() entries.
            Object[] arr = list.toArray(scratch);
            minHolder = (FlowHolder) arr[0];
            for (int i = 1; i < list.size(); i++) {
                if (((FlowHolder) arr[i]).getOctet() < minHolder.getOctet()) {
                    minHolder = (FlowHolder) arr[i];
                }
            }
        }

        synchronized LinkedList drain(LinkedList into)
        {
            // Copies the holder references in list order, and clear() then starts an empty list
            // with a new placeholder.
            into.addAll(list);
            clear();
            return into;
        }
    }

    /**
     * The AVC application octets, and the wireless conversations, applications and SSIDs of an
     * access point: the collectors here keep none for a link, so nothing is moved into the
     * container given, which is returned.
     */
    public ConcurrentHashMap getCleanAvcTopAppsInHash(ConcurrentHashMap into)
    {
        return into;
    }

    public ConcurrentHashMap getCleanAvcTopAppsOutHash(ConcurrentHashMap into)
    {
        return into;
    }

    public LinkedList getClearTopWLCInOctetsList(LinkedList into)
    {
        return into;
    }

    public LinkedList getClearTopWLCOutOctetsList(LinkedList into)
    {
        return into;
    }

    public ConcurrentHashMap getCleanwlcAppsInHash(ConcurrentHashMap into)
    {
        return into;
    }

    public ConcurrentHashMap getCleanwlcAppsOutHash(ConcurrentHashMap into)
    {
        return into;
    }

    public ConcurrentHashMap getCleanwlcSSIDInHash(ConcurrentHashMap into)
    {
        return into;
    }

    public ConcurrentHashMap getCleanwlcSSIDOutHash(ConcurrentHashMap into)
    {
        return into;
    }
}
