/*
 * Looks up host names for addresses and keeps them in a bounded, insertion-ordered in-memory map.
 * Separately, it writes address/name/group rows to the SystemDNSNames table through persistence.
 * getDNSName serves names from the map and, on a miss, can do a DNS lookup and add the result.
 * updateDnsList only writes the table and never touches the map, so stored names reach getDNSName
 * only when some other path fills the map.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves addresses to host names and keeps the names for the reports, at most getDNSMemory()
 * of them in memory, the oldest dropped first; stored names are kept in SystemDNSNames.
 */
public class DNSResolver
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
	private static DNSResolver dnsResolver = null;
	/**
	 * Read by removeEldestEntry on every put: with 1000 names kept, the 1001st put drops the name
	 * inserted first. Reads do not refresh an entry's place.
	 */
	private long dnsMemory = 1000;

	/**
	 * Each map call is synchronized on its own, but a get and the later put are not one step. Two
	 * threads can both miss the same address, both look it up, and the second put then replaces
	 * the first.
	 */
	private Map<String, String> dnsNames = Collections.synchronizedMap(new LinkedHashMap<String, String>() {
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest)
		{
			return size() > dnsMemory;
		}
	});

	/**
	 * Lazily creates one shared instance; synchronized so that two first callers cannot create
	 * two.
	 */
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
			// Any lookup exception falls back to the address text, so a failed lookup can still be
			// kept and counted below.
			name = ipAddr;
		}
		if (keep) {
			dnsNames.put(ipAddr, name);
			// The counter goes up once per name put into the map, whether that name came from DNS
			// or from the fallback.
			AutoDNSThread.counter++;
		}
		return name;
	}

	/**
	 * Stores each [ip, host name, group] row, replacing the name an address already has. False
	 * when the rows could not be stored.
	 */
	public boolean updateDnsList(List<List> dnsList)
	{
		try {
			Persistence persistence = NetFlowPersistenceRemote.getPersistence();
			DataObject dnsDO = persistence.constructDataObject();
			for (List dns : dnsList) {
				// One query per row, each finding an existing row by the address in element 0 of
				// the list.
				SelectQuery query = new SelectQueryImpl(new Table("SystemDNSNames"));
				query.addSelectColumn(new Column("SystemDNSNames", "*"));
				query.setCriteria(new Criteria(new Column("SystemDNSNames", "IPADDRESS"), dns.get(0), 0));
				Row row = persistence.get(query).getFirstRow("SystemDNSNames");
				boolean stored = row != null;
				// getFirstRow gives null when no row has the address, so a new row is made with
				// the address set; the name and group are then set the same way for new and
				// existing rows.
				if (!stored) {
					row = new Row("SystemDNSNames");
					row.set("IPADDRESS", dns.get(0));
				}
				row.set("DNSNAMES", dns.get(1));
				row.set("DNS_GROUP", dns.get(2));
				if (stored) {
					dnsDO.updateRow(row);
				} else {
					dnsDO.addRow(row);
				}
			}
			// All adds and updates are collected in dnsDO and sent in this one call. An exception
			// from any lookup or from this update returns false.
			persistence.update(dnsDO);
			return true;
		} catch (Exception e) {
			nfLogger.log(Level.SEVERE, "Could not store the DNS names", e);
			return false;
		}
	}
}
