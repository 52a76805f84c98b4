/*
 * Producers call addFlowToAlert for each matching flow, and a consumer calls takeTraffic to swap
 * out what has built up. Both methods are synchronized on the singleton, so each flow lands wholly
 * before or wholly after a swap. accessPoints is a concurrent set, is only added to here, and
 * needs no lock to read.
 */
package com.adventnet.netflow.flow.util;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gathers the traffic of the flows that meet alert profiles, per profile and interface, until
 * AlertThread takes the minute's totals.
 */
public class AlertGroupManager {

    private static AlertGroupManager agm = null;

    /**
     * The interface ids of wireless access points, as their flows name them.
     */
    public Set<Long> accessPoints = ConcurrentHashMap.newKeySet();

    /**
     * profile id -> interface id -> {bytes, packets}
     */
    private HashMap<Long, HashMap<Long, long[]>> traffic = new HashMap<Long, HashMap<Long, long[]>>();

    public static synchronized AlertGroupManager getSingletonInstance() {
        if (agm == null) {
            agm = new AlertGroupManager();
        }
        return agm;
    }

    /**
     * Counts the flow's bytes and packets for each profile it met, on its in and its out
     * interface. isAP says the interfaces are those of an access point.
     */
    public synchronized void addFlowToAlert(long inIf, long outIf, long volume, long flowTime, long packets, Long[] profileIds, boolean isAP) {
        if (isAP) {
            // The interface ids are recorded for every access-point flow, even one that met no
            // profile.
            accessPoints.add(inIf);
            accessPoints.add(outIf);
        }
        for (Long profileId : profileIds) {
            HashMap<Long, long[]> perIf = traffic.get(profileId);
            if (perIf == null) {
                perIf = new HashMap<Long, long[]>();
                traffic.put(profileId, perIf);
            }
            add(perIf, inIf, volume, packets);
            // When the in and out interface are the same, the flow is counted once, not twice.
            if (outIf != inIf) {
                add(perIf, outIf, volume, packets);
            }
        }
    }

    private void add(HashMap<Long, long[]> perIf, long ifId, long volume, long packets) {
        long[] tot = perIf.get(ifId);
        if (tot == null) {
            tot = new long[2];
            perIf.put(ifId, tot);
        }
        tot[0] += volume;
        tot[1] += packets;
    }

    /**
     * The traffic gathered since the last call; gathering starts afresh.
     */
    public synchronized HashMap<Long, HashMap<Long, long[]>> takeTraffic() {
        HashMap<Long, HashMap<Long, long[]>> taken = traffic;
        // A fresh map replaces the old one instead of clearing it, so the caller owns the returned
        // map and later flows cannot change it.
        traffic = new HashMap<Long, HashMap<Long, long[]>>();
        return taken;
    }
}
