/*
 * Keeps the top conversations by octet count, at most CONV_TOP_COUNT of them, in a list plus a map
 * from each holder to itself for fast lookup. There are parallel structures for ConvFlowHolder and
 * WLCConvFlowHolder, and the constructor seeds one of them, chosen by isWLC, with a null-object
 * placeholder. Adding a known conversation merges its octets; adding a new one to a full list
 * replaces the current minimum only if the new one is larger, and the minimum is then found again
 * by a linear scan. The sort helpers order map entries by ascending octets.
 */
package com.adventnet.netflow.flow.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class ConvLinkTops{
    Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
    LinkedList topXInOctets = new LinkedList();   
    HashMap topInMap = new HashMap(1000);
    /**
     * in_minHolder is the entry with the fewest octets and in_min its count; both WLC and non-WLC
     * additions update the same in_min.
     */
    ConvFlowHolder in_minHolder = null;
    long in_min;
    long start_time;

    LinkedList topwlcXInOctets = new LinkedList();
    HashMap topwlcInMap = new HashMap(1000);
    WLCConvFlowHolder wlcin_minHolder = null;

    
    
    /**
     * Capacity of each top list.
     */
    public static final long CONV_TOP_COUNT = 1000;
    public static final long MAX_COUNT = 100;

    public ConvLinkTops(long startTime,boolean isWLC) {
        in_min = 0;
        if(!isWLC){
        // The placeholder wraps null, so it has hash -1 and reports 0 octets, which makes it the
        // starting minimum.
        in_minHolder = new ConvFlowHolder(null);
        topXInOctets.addLast(in_minHolder);
        topInMap.put(in_minHolder,in_minHolder);
        }else{
        wlcin_minHolder = new WLCConvFlowHolder(null);
        topwlcXInOctets.addLast(wlcin_minHolder);
        topwlcInMap.put(wlcin_minHolder,wlcin_minHolder);
        }
        start_time = startTime;
    }

    public long getLinkMinOctetsIn() {
        return in_min;
    }

    /**
     * Scans every slot and returns the first holder with the smallest octet count, starting from
     * slot 0.
     */
    private ConvFlowHolder getLinkMinOctets(Object[] topX) {
        long size = topX.length;
        ConvFlowHolder minHolder = (ConvFlowHolder) topX[0];
        long min = minHolder.getOctet();
        for (int i = 0; i < size; i++) {
            ConvFlowHolder obj = (ConvFlowHolder) (ConvFlowHolder) topX[i];
            long tmp = obj.getOctet();
            if (tmp < min) {
                min = tmp;
                minHolder = obj;
            }
        }
        return minHolder;
    }
    
     private WLCConvFlowHolder getwlcLinkMinOctets(Object[] topX) {
        long size = topX.length;
        WLCConvFlowHolder minHolder = (WLCConvFlowHolder) topX[0];
        long min = minHolder.getOctet();
        for (int i = 0; i < size; i++) {
            WLCConvFlowHolder obj = (WLCConvFlowHolder) (WLCConvFlowHolder) topX[i];
            long tmp = obj.getOctet();
            if (tmp < min) {
                min = tmp;
                minHolder = obj;
            }
        }
        return minHolder;
    }

    /**
     * Static buffers shared by all instances and reused by toArray; once a list holds 1000
     * entries, each slot holds one list element.
     */
    public static Object[] inConvArry = new Object[1000];
    public static Object[] wlcinConvArry = new Object[1000];
    
    /**
     * Returns the given holder when it was merged or rejected, the evicted minimum when it
     * replaced one, and null when it was simply appended. For example, with a full list and in_min
     * 50, a new 80-octet holder evicts and returns the minimum, while a 30-octet one is returned
     * unchanged.
     */
    public ConvFlowHolder addToInConvList(ConvFlowHolder holder) {
        ConvFlowHolder removedFlow = null;
        ConvFlowHolder fh = (ConvFlowHolder) topInMap.get(holder);
        
        if (fh != null) 
        {
            // The stored entry absorbs the new octets; if it was the minimum its count has grown,
            // so the minimum must be found again.
            fh.addOctet(holder.getOctet());
            if (in_minHolder.equals(fh))
            {
                inConvArry = topXInOctets.toArray(inConvArry);
                in_minHolder = getLinkMinOctets(inConvArry);
                in_min = in_minHolder.getOctet();
            }
            return holder;
        }
        else
        {
            if(topXInOctets.size()>=CONV_TOP_COUNT) 
            {
                // Short-circuit: the minimum is removed from the list only when the new holder is
                // larger, and removal matches by equals.
                if(holder.getOctet()>in_min&&topXInOctets.remove(in_minHolder)) 
                {
                    topXInOctets.addLast(holder);
                    topInMap.remove(in_minHolder);
                    topInMap.put(holder,holder);
                    removedFlow=in_minHolder;
                    inConvArry = topXInOctets.toArray(inConvArry);
                    in_minHolder = getLinkMinOctets(inConvArry);
                    in_min = in_minHolder.getOctet();
                }
                else
                {
                    return holder;
                }
            }
            else
            {
                topXInOctets.addLast(holder);
                topInMap.put(holder,holder);
            }
        }
        return removedFlow;
    }
    public LinkedList getConvlist(){
        return topXInOctets;
    }
    
   /**
    * Returns a new array of the map's entries sorted by ascending octets of their values, which
    * must be ConvFlowHolder; the map itself is unchanged.
    */
   public static  Map.Entry[] sortEntries(Map map) {
        Set set = map.entrySet();
        Map.Entry[] entries = (Map.Entry[]) set.toArray(new Map.Entry[set.size()]);
        Arrays.sort(entries, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                Map.Entry le = (Map.Entry) lhs;
                Map.Entry re = (Map.Entry) rhs;
                ConvFlowHolder lhs1 = (ConvFlowHolder) le.getValue();
                ConvFlowHolder rhs1 = (ConvFlowHolder) re.getValue();
                if (lhs1.getOctet() < rhs1.getOctet()) {
                    return -1;
                }
                if (lhs1.getOctet() > rhs1.getOctet()) {
                    return 1;
                }
                return 0;
            }
        });
        return entries;
    }
    
    /**
     * Follows the same rules and return values as addToInConvList, for the WLC list, map and
     * minimum, and writes the shared in_min.
     */
    public WLCConvFlowHolder addTowlcInConvList(WLCConvFlowHolder holder) {
        WLCConvFlowHolder removedFlow = null;
        WLCConvFlowHolder fh = (WLCConvFlowHolder) topwlcInMap.get(holder);
        
        if (fh != null) 
        {
            fh.addOctet(holder.getOctet());
            if (wlcin_minHolder.equals(fh))
            {
                wlcinConvArry = topwlcXInOctets.toArray(wlcinConvArry);
                wlcin_minHolder = getwlcLinkMinOctets(wlcinConvArry);
                in_min = wlcin_minHolder.getOctet();
            }
            return holder;
        }
        else
        {
            if(topwlcXInOctets.size()>=CONV_TOP_COUNT) 
            {
                if(holder.getOctet()>in_min&&topwlcXInOctets.remove(wlcin_minHolder)) 
                {
                    topwlcXInOctets.addLast(holder);
                    topwlcInMap.remove(wlcin_minHolder);
                    topwlcInMap.put(holder,holder);
                    removedFlow=wlcin_minHolder;
                    wlcinConvArry = topwlcXInOctets.toArray(wlcinConvArry);
                    wlcin_minHolder = getwlcLinkMinOctets(wlcinConvArry);
                    in_min = wlcin_minHolder.getOctet();
                }
                else
                {
                    return holder;
                }
            }
            else
            {
                topwlcXInOctets.addLast(holder);
                topwlcInMap.put(holder,holder);
            }
        }
        return removedFlow;
    }

    /**
     * WLC counterpart of sortEntries; values must be WLCConvFlowHolder.
     */
    public static  Map.Entry[] sortwlcEntries(Map map) {
        Set set = map.entrySet();
        Map.Entry[] entries = (Map.Entry[]) set.toArray(new Map.Entry[set.size()]);
        Arrays.sort(entries, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                Map.Entry le = (Map.Entry) lhs;
                Map.Entry re = (Map.Entry) rhs;
                WLCConvFlowHolder lhs1 = (WLCConvFlowHolder) le.getValue();
                WLCConvFlowHolder rhs1 = (WLCConvFlowHolder) re.getValue();
                if (lhs1.getOctet() < rhs1.getOctet()) {
                    return -1;
                }
                if (lhs1.getOctet() > rhs1.getOctet()) {
                    return 1;
                }
                return 0;
            }
        });
        return entries;
    }
}
