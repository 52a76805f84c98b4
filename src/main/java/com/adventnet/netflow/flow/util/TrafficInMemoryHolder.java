/*
 * A lazily made singleton holding a map from interval start to each interface's {in, out} octets,
 * cut to the six newest intervals. updateMemory merges in the dump's results.
 * fillTempValueforManagedInf adds zero entries for the interval just ended, for interfaces whose
 * state is 0. Both methods synchronise on the holder.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.netflow.cloudflow.vpc.utils.CloudFlowUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The ten-minute octets {in, out} of each managed interface (by id as text) of the last hour, by
 * interval start, as the ten-minute dump hands them on.
 */
public class TrafficInMemoryHolder
{
	private static final int KEEP = 6;
	private static TrafficInMemoryHolder holder = null;
	private final TreeMap<Long, HashMap<String, long[]>> memory = new TreeMap<Long, HashMap<String, long[]>>();

	public static synchronized TrafficInMemoryHolder getInstance()
	{
		if (holder == null) {
			holder = new TrafficInMemoryHolder();
		}
		return holder;
	}

	/**
	 * Takes the dump's totals; the dump's map and this one keep the last hour only.
	 */
	public synchronized void updateMemory(TreeMap<Long, HashMap<String, long[]>> memVal)
	{
		for (Map.Entry<Long, HashMap<String, long[]>> e : memVal.entrySet()) {
			// putAll lets the dump's pair replace an interface's earlier pair for the same
			// interval, including a zero placeholder.
			memory.computeIfAbsent(e.getKey(), k -> new HashMap<String, long[]>()).putAll(e.getValue());
		}
		// The caller's map is also cut by dropping its oldest keys; for example, seven keys lose
		// the smallest one.
		while (memVal.size() > KEEP) {
			memVal.pollFirstEntry();
		}
		while (memory.size() > KEEP) {
			memory.pollFirstEntry();
		}
	}

	/**
	 * Gives each managed interface no traffic in the interval just ended, until the dump hands on
	 * its own.
	 */
	public synchronized void fillTempValueforManagedInf()
	{
		// Rounds now down to a ten-minute boundary, then steps back one interval: at 12:34:56 this
		// gives 12:20:00, the start of the interval just ended.
		long last = System.currentTimeMillis() / 600000L * 600000L - 600000L;
		HashMap<String, long[]> interval = memory.computeIfAbsent(last, k -> new HashMap<String, long[]>());
		for (Object ifID : NetFlowUtil.getInstance().getIfStatusHash().keySet()) {
			if (NetFlowUtil.getInstance().getInterfaceState((Long) ifID) == 0) {
				// putIfAbsent keeps real values already stored for the interval. The state is
				// checked with the Long id, but the map key is its text form.
				interval.putIfAbsent(String.valueOf(ifID), new long[2]);
			}
		}
		for (Object ifID : CloudFlowUtil.getInstance().getInterfaceList().keySet()) {
			if (CloudFlowUtil.getInstance().getInterfaceState((Long) ifID) == 0) {
				interval.putIfAbsent(String.valueOf(ifID), new long[2]);
			}
		}
	}
}
