package com.adventnet.netflow.flow.util;

import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Resolves addresses to host names and keeps the names for the reports, at most getDNSMemory()
 * of them, the oldest dropped first.
 */
public class DNSResolver
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
	private static DNSResolver dnsResolver = null;
	private long dnsMemory = 1000;

	private Map<String, String> dnsNames = Collections.synchronizedMap(new LinkedHashMap<String, String>() {
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest)
		{
			return size() > dnsMemory;
		}
	});

	public static synchronized DNSResolver getInstance()
	{
		if (dnsResolver == null) {
			dnsResolver = new DNSResolver();
		}
		return dnsResolver;
	}

	/**
	 * How many names are kept.
	 */
	public long getDNSMemory()
	{
		return dnsMemory;
	}

	/**
	 * The name kept for the address; when none is kept and resolve is set, the name DNS gives
	 * (the address itself when it has none), kept when keep is set and counted in
	 * AutoDNSThread.counter.
	 */
	public String getDNSName(String ipAddr, boolean resolve, boolean keep)
	{
		String name = dnsNames.get(ipAddr);
		if (name != null || !resolve) {
			return name != null ? name : ipAddr;
		}
		try {
			name = InetAddress.getByName(ipAddr).getCanonicalHostName();
		} catch (Exception e) {
			nfLogger.finer("DNS lookup failed for " + ipAddr + " : " + e);
			name = ipAddr;
		}
		if (keep) {
			dnsNames.put(ipAddr, name);
			AutoDNSThread.counter++;
		}
		return name;
	}
}
