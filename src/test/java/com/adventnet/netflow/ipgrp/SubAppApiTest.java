/*
 * Fills the IP group tables, builds the IPv4 session, and checks which groups IpGroupApi finds for
 * single addresses, for an IPv6 address and for source-destination pairs between two sites.
 */
package com.adventnet.netflow.ipgrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.flow.util.IPRangeServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SubAppApiTest
{
	@Test
	void answersTheGroupsOfAddressesAndAddressPairs() throws Exception
	{
		TestDatabase.setUp();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			// Group 1 is one host, group 2 a /24, group 3 a range from .100 to .200, and group 4
			// an IPv6 /32.
			st.execute("insert into IPGroupAddress values (1, '10.1.1.5', null, null), (2, '10.1.1.0', null, 24), (3, '10.1.1.100', '10.1.1.200', null), (4, '2001:db8::', null, 32)");
			st.execute("insert into GrpIPBetweenSites (IP_GROUP_ID, SRC_START_ADDR_ID, SRC_END_ADDR_ID, DST_START_ADDR_ID, DST_END_ADDR_ID, SRC_NETMASK, DST_NETMASK) values (5, '10.1.1.0', null, '172.16.0.0', null, 24, 16)");
		}
		SubAppApi subApp = SubAppApi.getInstance();
		IpGroupSession v4 = subApp.buildSession(0);
		subApp.setSession(0, v4);
		assertSame(v4, subApp.getSession(0));
		// Only session 0 is built here; asking for 2 gives null.
		assertNull(subApp.buildSession(2));

		IpGroupApi api = IpGroupApi.getInstance();
		assertEquals(Set.of(1L, 2L), groups(api.lookup(addr("10.1.1.5"), 0, 0, 0, 0, null)));
		assertEquals(Set.of(2L, 3L), groups(api.lookup(addr("10.1.1.150"), 0, 0, 0, 0, null)));
		assertNull(api.lookup(addr("10.1.2.1"), 0, 0, 0, 0, null));
		BigInteger v6 = new BigInteger(1, InetAddress.getByName("2001:db8:0:1::7").getAddress());
		// An IPv6 address goes in the last argument as an unsigned BigInteger, with the long
		// address set to 0.
		assertEquals(Set.of(4L), groups(api.lookup(0, 0, 0, 0, 0, v6)));

		HashSet<Long> srcL = new HashSet<Long>();
		HashSet<Long> dstL = new HashSet<Long>();
		api.getBetWeen(addr("10.1.1.7"), addr("172.16.5.5"), null, null, Boolean.FALSE, srcL, dstL);
		assertEquals(Set.of(5L), srcL);
		assertEquals(Set.of(), dstL);
		// With the pair reversed, the group goes to dstL; srcL is not cleared first, so it still
		// holds 5.
		api.getBetWeen(addr("172.16.5.5"), addr("10.1.1.7"), null, null, Boolean.FALSE, srcL, dstL);
		assertEquals(Set.of(5L), dstL);
		srcL.clear();
		dstL.clear();
		api.getBetWeen(addr("10.1.1.7"), addr("172.17.0.1"), null, null, Boolean.FALSE, srcL, dstL);
		assertEquals(Set.of(), srcL);
		assertEquals(Set.of(), dstL);
	}

	private static long addr(String ip)
	{
		return IPRangeServer.getAddrLong(ip);
	}

	private static Set<Long> groups(Long[] ids)
	{
		// Set.of rejects repeated and null elements, so a lookup that returns the same id twice
		// fails the test.
		return Set.of(ids);
	}
}
