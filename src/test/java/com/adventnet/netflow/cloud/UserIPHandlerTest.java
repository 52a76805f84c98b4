/*
 * Checks how UserIPHandler turns an address seen on a router into a user name, a cloud category
 * and a resolver code. Its test seeds one cloud-name range row and the shared static
 * AbstractUserIPHandler.dataMap. It then registers manual, AD and DHCP servers for routers and
 * calls handleUserIpInstancesArr to order the resolvers. The codes the assertions expect are 1 for
 * manual, 2 for AD, 3 for DHCP, 4 for a cloud name and 0 for nothing found. The priority string
 * and the cloud-name flag are static, so the test sets them back before it ends.
 */
package com.adventnet.netflow.cloud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.fa.server.ad.AbstractUserIPHandler;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class UserIPHandlerTest
{
	@Test
	void resolvesAddressesByTheResolversInPriority() throws Exception
	{
		TestDatabase.setUp();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			// 8.8.8.0 - 8.8.8.255
			st.execute("insert into CloudNameIPRange values (134744064, 134744319, 'Google', 'Search')");
		}
		AbstractUserIPHandler.dataMap.put("manual1#10.0.0.5", "alice");
		AbstractUserIPHandler.dataMap.put("ad1#10.0.0.5", "bob");
		AbstractUserIPHandler.dataMap.put("ad1#10.0.0.6", "carol");
		AbstractUserIPHandler.dataMap.put("dhcp1#10.0.0.6", "dan");
		AbstractUserIPHandler.dataMap.put("dhcp1#10.0.0.7", "erin");
		ManualUserIPHandler.getInstance().updateConfigDetails("manual1", "192.168.1.1");
		// The router address carries a leading space, and the assertions below still expect ad1 to
		// answer for 192.168.1.1.
		UserIPHandler.getInstance().addConfigMap(new String[] {" 192.168.1.1"}, "ad1");
		DHCPUserIPHandler.getInstance().updateConfigDetails("dhcp1", "192.168.1.1, 192.168.1.2");
		// This runs after all three servers are configured, so the resolver order it builds from
		// NetFlowExtendedUtil.resolveUserPriority covers them.
		UserIPHandler.handleUserIpInstancesArr();

		UserIPHandler handler = UserIPHandler.getInstance();
		// The result is {name or the address itself, cloud category, resolver code}. Manual
		// outranks AD here, so alice wins over bob.
		assertArrayEquals(new String[] {"alice", null, "1"}, handler.getReplacementValue("192.168.1.1", "10.0.0.5"));
		assertArrayEquals(new String[] {"carol", null, "2"}, handler.getReplacementValue("192.168.1.1", "10.0.0.6"));
		assertArrayEquals(new String[] {"erin", null, "3"}, handler.getReplacementValue("192.168.1.1", "10.0.0.7"));
		// With no mapping anywhere, the address is echoed back with code 0, and a private address
		// gets a null category.
		assertArrayEquals(new String[] {"10.0.0.8", null, "0"}, handler.getReplacementValue("192.168.1.1", "10.0.0.8"));
		assertArrayEquals(new String[] {"dan", null, "3"}, handler.getReplacementValue("192.168.1.2", "10.0.0.6"));
		// once the AD server (listed twice) no longer covers the router, DHCP answers; a router it
		// never covered is passed over
		UserIPHandler.getInstance().addConfigMap(new String[] {"192.168.1.1"}, "ad1");
		// The list names an address ad1 never served next to one it does.
		handler.clearConfiguredDeviceDetails("10.9.9.9,192.168.1.1", "ad1");
		assertArrayEquals(new String[] {"dan", null, "3"}, handler.getReplacementValue("192.168.1.1", "10.0.0.6"));
		// a priority list may leave an enabled resolver out
		NetFlowExtendedUtil.resolveUserPriority = "DHCP,Manual";
		// The order is cached, so it must be rebuilt after the priority string changes.
		UserIPHandler.handleUserIpInstancesArr();
		assertArrayEquals(new String[] {"erin", null, "3"}, handler.getReplacementValue("192.168.1.1", "10.0.0.7"));
		assertArrayEquals(new String[] {"10.0.0.9", null, "0"}, handler.getReplacementValue("192.168.1.1", "10.0.0.9"));
		NetFlowExtendedUtil.resolveUserPriority = "Manual,AD,DHCP";

		// public addresses: cloud names only when asked for
		assertArrayEquals(new String[] {"8.8.8.8", "Unknown", "0"}, handler.getReplacementValue("192.168.1.1", "8.8.8.8"));
		// The flag is static, so the finally block clears it for later tests.
		NetFlowExtendedUtil.resolveCloudName = true;
		try {
			assertArrayEquals(new String[] {"Google", "Search", "4"}, handler.getReplacementValue("192.168.1.1", "8.8.8.8"));
			assertArrayEquals(new String[] {"8.8.9.1", "Unknown", "0"}, handler.getReplacementValue("192.168.1.1", "8.8.9.1"));
		} finally {
			NetFlowExtendedUtil.resolveCloudName = false;
		}
	}

	@Test
	void refusesInvalidPriorityLists()
	{
		// A duplicate, an unknown resolver name and a repeated single name are each refused; a
		// shorter list in any letter case is accepted.
		assertThrows(Exception.class, () -> UserIPHandler.checkOnDemandPriority(new String[] {"Manual", "AD", "DHCP", "AD"}));
		assertThrows(Exception.class, () -> UserIPHandler.checkOnDemandPriority(new String[] {"Manual", "LDAP"}));
		assertThrows(Exception.class, () -> UserIPHandler.checkOnDemandPriority(new String[] {"AD", "AD"}));
		assertDoesNotThrow(() -> UserIPHandler.checkOnDemandPriority(new String[] {"dhcp", "Manual"}));
	}
}
