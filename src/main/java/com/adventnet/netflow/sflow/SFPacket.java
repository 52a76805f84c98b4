package com.adventnet.netflow.sflow;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * sFlow datagrams of the agents that report each flow twice (their addresses here) count half of
 * the sampled volume.
 */
public class SFPacket
{
    public static final Set<String> DOUBLECOUNTTRAFFIC = ConcurrentHashMap.newKeySet();
}
