/*
 * A lazily made singleton that answers IP-group queries through per-category sessions held by
 * SubAppApi. getSession builds a category's session the first time it is needed and stores it
 * there. lookup and getBetWeen pick category 0 or 1 by address family.
 */
package com.adventnet.netflow.ipgrp;

import com.adventnet.netflow.utils.Util;
import java.math.BigInteger;
import java.util.HashSet;

/**
 * Answers the IP groups of flow addresses, from the sessions SubAppApi keeps under their
 * category (0 IPv4, 1 IPv6), built at first use.
 */
public class IpGroupApi
{
	private static IpGroupApi ipGroupApi = null;

	public static synchronized IpGroupApi getInstance()
	{
		if (ipGroupApi == null) {
			ipGroupApi = new IpGroupApi();
		}
		return ipGroupApi;
	}

	/**
	 * Synchronised so that two callers of this method cannot both build a missing session.
	 */
	private synchronized IpGroupSession getSession(long ctgy)
	{
		SubAppApi subApp = SubAppApi.getInstance();
		if (subApp.getSession(ctgy) == null) {
			subApp.setSession(ctgy, subApp.buildSession(ctgy));
		}
		return subApp.getSession(ctgy);
	}

	/**
	 * The groups holding the IPv4 address, or the IPv6 address ipv6 when it is given; null when
	 * none does. A group is made of addresses only, so the application, interfaces and TOS don't
	 * choose it.
	 */
	public Long[] lookup(long addr, long appId, long inIfId, long outIfId, long tos, BigInteger ipv6)
	{
		return ipv6 == null ? getSession(0).lookup(BigInteger.valueOf(addr)) : getSession(1).lookup(ipv6);
	}

	/**
	 * Adds the groups of the traffic between two sites that the address pair falls in: to srcL
	 * for the way from the first site to the second, to dstL for the way back. isV6 takes the
	 * pair from src and dst (the address numbers), otherwise from srcAddr and dstAddr.
	 */
	public void getBetWeen(long srcAddr, long dstAddr, Object src, Object dst, Boolean isV6, HashSet<Long> srcL, HashSet<Long> dstL)
	{
		if (isV6) {
			// The v6 pair is parsed from the objects' text, so src and dst must print as decimal
			// numbers. A null isV6 throws on unboxing.
			getSession(1).getBetWeen(new BigInteger(String.valueOf(src)), new BigInteger(String.valueOf(dst)), srcL, dstL);
		} else {
			getSession(0).getBetWeen(BigInteger.valueOf(srcAddr), BigInteger.valueOf(dstAddr), srcL, dstL);
		}
	}

    /**
     * The IPv4 address of a number as dotted text.
     */
    public String getAddressString(long ip)
    {
        return Util.str_addr(ip);
    }
}
