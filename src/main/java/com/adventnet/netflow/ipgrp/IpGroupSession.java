/*
 * Reads IP groups into two in-memory lists of inclusive numeric ranges and answers which groups
 * hold an address or an address pair. build must run before lookup or getBetWeen return anything.
 * getRange turns each table entry's text addresses into unsigned BigIntegers, so IPv4 and IPv6
 * compare the same way. The lookups scan the lists in order and test each entry with in, which
 * checks the start and end stored at a given slot. The lists are shared between build and the
 * lookups.
 */
package com.adventnet.netflow.ipgrp;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.logging.Logger;

/**
 * The IP groups of one category, 0 for IPv4 and 1 for IPv6 addresses, as read from the IP-group
 * tables: IPGroupAddress holds a group's single addresses (IP_ADDRESS), ranges (IP_ADDRESS to
 * IP_END_ADDRESS) and subnets (IP_ADDRESS with the prefix length IP_NETMASK); GrpIPBetweenSites
 * holds the groups of the traffic between two sites, each site written the same way.
 */
public class IpGroupSession
{
	/**
	 * ctgy picks which addresses getRange keeps: 1 keeps only addresses with a colon, and any
	 * other value keeps only those without one.
	 */
	private long ctgy;
	private Logger nflogger = Logger.getLogger("com.adventnet.netflow");

	/* {group id, start, end} */
	private ArrayList<Object[]> addrRanges = new ArrayList<Object[]>();

	/* {group id, site 1 start, site 1 end, site 2 start, site 2 end} */
	private ArrayList<Object[]> siteRanges = new ArrayList<Object[]>();

	public IpGroupSession(long ctgy)
	{
		this.ctgy = ctgy;
	}

	public void setLogger(Logger nflogger)
	{
		this.nflogger = nflogger;
	}

	/**
	 * Reads the groups of this category from the tables; append keeps the ones read before, log
	 * logs how many were read.
	 */
	public void build(boolean append, boolean log)
	{
		// Without append the lists are emptied first, so a rebuild replaces entries rather than
		// adding them a second time.
		if (!append) {
			addrRanges.clear();
			siteRanges.clear();
		}
		// Any failure, such as a query error or an address that does not resolve, stops reading at
		// that point. Entries added before it stay in the lists, and the count is still logged.
		try {
			Iterator itr = DataAccess.get("IPGroupAddress", null).getRows("IPGroupAddress");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				// Rows of the other category give null and are skipped.
				BigInteger[] range = getRange((String) row.get("IP_ADDRESS"), (String) row.get("IP_END_ADDRESS"), row.get("IP_NETMASK"));
				if (range != null) {
					addrRanges.add(new Object[] {row.get("IP_GROUP_ID"), range[0], range[1]});
				}
			}
			itr = DataAccess.get("GrpIPBetweenSites", null).getRows("GrpIPBetweenSites");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				BigInteger[] src = getRange((String) row.get("SRC_START_ADDR_ID"), (String) row.get("SRC_END_ADDR_ID"), row.get("SRC_NETMASK"));
				BigInteger[] dst = getRange((String) row.get("DST_START_ADDR_ID"), (String) row.get("DST_END_ADDR_ID"), row.get("DST_NETMASK"));
				// A site pair is kept only when both of its sites are of this category.
				if (src != null && dst != null) {
					siteRanges.add(new Object[] {row.get("IP_GROUP_ID"), src[0], src[1], dst[0], dst[1]});
				}
			}
		} catch (Exception e) {
			nflogger.warning("IP groups of category " + ctgy + " not built : " + e);
		}
		if (log) {
			nflogger.info("IP groups of category " + ctgy + " : " + addrRanges.size() + " address entries, " + siteRanges.size() + " site pairs");
		}
	}

	/**
	 * {first, last} address of the entry, or null when it is of the other category.
	 */
	private BigInteger[] getRange(String start, String end, Object prefix) throws Exception
	{
		if (start == null || (start.indexOf(":") != -1) != (ctgy == 1)) {
			return null;
		}
		// Signum 1 reads the address bytes as an unsigned number, so addresses with a high first
		// byte stay positive and sort correctly.
		BigInteger first = new BigInteger(1, InetAddress.getByName(start).getAddress());
		// An end address wins over a prefix, and the range runs from start to end as written.
		if (end != null) {
			return new BigInteger[] {first, new BigInteger(1, InetAddress.getByName(end).getAddress())};
		}
		if (prefix != null) {
			int hostBits = (ctgy == 1 ? 128 : 32) - ((Number) prefix).intValue();
			BigInteger hostMask = BigInteger.ONE.shiftLeft(hostBits).subtract(BigInteger.ONE);
			first = first.andNot(hostMask);
			return new BigInteger[] {first, first.or(hostMask)};
		}
		// With neither an end nor a prefix, the entry is a single address whose range has one
		// member.
		return new BigInteger[] {first, first};
	}

	/**
	 * The groups holding the address, or null when none does.
	 */
	public Long[] lookup(BigInteger addr)
	{
		// The LinkedHashSet drops a group matched by several of its entries and keeps the order in
		// which groups first matched.
		LinkedHashSet<Long> grps = new LinkedHashSet<Long>();
		for (Object[] range : addrRanges) {
			if (in(addr, range, 1)) {
				grps.add((Long) range[0]);
			}
		}
		return grps.isEmpty() ? null : grps.toArray(new Long[grps.size()]);
	}

	/**
	 * Adds the site-pair groups of traffic from the first site to the second to srcL, and of
	 * traffic from the second site to the first to dstL.
	 */
	public void getBetWeen(BigInteger src, BigInteger dst, HashSet<Long> srcL, HashSet<Long> dstL)
	{
		// Both directions are tested on every entry, so an entry whose two sites each hold both
		// src and dst adds its group to both sets.
		for (Object[] range : siteRanges) {
			if (in(src, range, 1) && in(dst, range, 3)) {
				srcL.add((Long) range[0]);
			}
			if (in(src, range, 3) && in(dst, range, 1)) {
				dstL.add((Long) range[0]);
			}
		}
	}

	/**
	 * True when addr lies inclusively between range[at] and range[at + 1]. An at of 1 selects the
	 * first range (site 1), and an at of 3 selects site 2.
	 */
	private boolean in(BigInteger addr, Object[] range, int at)
	{
		return addr.compareTo((BigInteger) range[at]) >= 0 && addr.compareTo((BigInteger) range[at + 1]) <= 0;
	}
}
