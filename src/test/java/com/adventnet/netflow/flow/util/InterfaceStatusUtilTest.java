/*
 * Drives InterfaceStatusUtil through link-down and no-flow alerts for interfaces whose last flow
 * is ten minutes old. An SNMP agent answers for one router from a walk file. The test loads
 * thresholds from the database, creates interfaces through NetFlowUtil, then calls run repeatedly:
 * the first run asks the device for link states, the second raises events, and a run after fresh
 * flows clears them. The last part holds the event list's lock so that an SNMP answer arrives
 * while a run is sending events.
 */
package com.adventnet.netflow.flow.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.netflow.TestDatabase;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.SnmpAgent;

/**
 * Interfaces that sent no flow for a while: the SNMP router reports ifIndex 3 down and 5 up; the
 * other router has no SNMP.
 */
class InterfaceStatusUtilTest
{
	/**
	 * The events raised since the last call, by category.
	 */
	static List<String> events()
	{
		List<String> events = new ArrayList<String>();
		for (Object[] e : OpManagerServerUtil.getEvents()) {
			// Each event becomes its entity, category, field 3 and message. Sorting makes the
			// result independent of the order events were raised in, and clearing means each call
			// sees only new events.
			events.add(e[2] + " " + e[1] + " " + e[3] + " " + e[4]);
		}
		OpManagerServerUtil.getEvents().clear();
		events.sort(null);
		return events;
	}

	@Test
	void linkDownAndNoFlowAlertsAreRaisedAndClearedWhenFlowsComeBack() throws Exception
	{
		TestDatabase.setUp();
		SnmpAgent agent = new SnmpAgent(new File(System.getProperty("server.home"), "stubs/snmp/qos-router.walk"), "public");
		// start(0) binds a free port and returns it; the property points the collector's SNMP
		// requests at it.
		System.setProperty("netflow.snmp.agent", "127.0.0.1:" + agent.start(0));
		// the schema's default profile and thresholds
		InterfaceStatusUtil isu = InterfaceStatusUtil.getInstance();
		assertEquals("Link Down Alert", InterfaceStatusUtil.getLinkDownProfileName());
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			st.execute("UPDATE AlertProfile SET PROFILE_NAME = 'Link down' WHERE PROFILE_ID = -1");
			st.execute("UPDATE AlertThreshold SET TIME_PERIOD = 5, NOTIFICATION_TEMPLATE_ID = 7 WHERE THRESHOLD_ID = -1");
			st.execute("UPDATE AlertThreshold SET TIME_PERIOD = 4 WHERE THRESHOLD_ID = -2");
		}
		InterfaceStatusUtil.loadLinkDownNoFlowsTimeFromDB();
		// The values read back after the updates: link-down 5, no-flows 4, template 7 and the
		// renamed profile.
		assertEquals("5 4 7 Link down", InterfaceStatusUtil.getLinkDownInterval() + " " + InterfaceStatusUtil.getNoFlowsInterval() + " "
			+ InterfaceStatusUtil.getNotificationTemplateID() + " " + InterfaceStatusUtil.getLinkDownProfileName());
		InterfaceStatusUtil.setLinkDownNoFlowsTime(3, 3);
		// The second call, with 31 and 2, leaves both intervals at 3.
		InterfaceStatusUtil.setLinkDownNoFlowsTime(31, 2);
		assertEquals("3 3", InterfaceStatusUtil.getLinkDownInterval() + " " + InterfaceStatusUtil.getNoFlowsInterval());

		LicenseFrameWorkAPI.getInstance().setAllowedModuleCountForTest(10, 10);
		NetFlowUtil nfu = NetFlowUtil.getInstance();
		// Ten minutes back, well past the three-minute intervals set above, so every interface
		// counts as silent.
		long old = System.currentTimeMillis() - 600000L;
		// One id per interface index: snmp[0] for ifIndex 3 and snmp[1] for ifIndex 5.
		long[] snmp = nfu.getInterfaceID("192.0.2.31", 3, 5, old, 0);
		long plain = nfu.getInterfaceID("192.0.2.32", 1, 1, old, 0)[0];
		nfu.getRouterHash().get("192.0.2.31").snmpSupported = true;
		nfu.getRouterHash().get("192.0.2.31").community = "public";
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			// The link name replaces IfIndex3 in that interface's messages.
			st.execute("UPDATE NetFlow_Interface SET LINK_NAME = 'wan' WHERE INTERFACE_ID = " + snmp[0]);
		}
		isu.run();
		// SNMP answers arrive on another thread, so this waits up to 5 seconds for snmp[1] to get
		// status 1.
		for (int i = 0; i < 100 && nfu.getInterfaceStatus(snmp[1]) != 1; i++) {
			Thread.sleep(50);
		}
		// Expected: 2 for the interface the device reports down, 1 for the one it reports up, and
		// 3 for the router without SNMP.
		assertEquals("2 1 3", nfu.getInterfaceStatus(snmp[0]) + " " + nfu.getInterfaceStatus(snmp[1]) + " " + nfu.getInterfaceStatus(plain));
		isu.run();
		// Category 1 for the link reported down, and 3 for interfaces that only stopped sending
		// flows.
		assertEquals(List.of(snmp[0] + "_10_-1_-1_0_-1 1 Link Down Alert Interface wan[192.0.2.31] is down: no flows for 3 minutes and the device reports the link down.",
			snmp[1] + "_10_-1_-1_0_-1 3 Link Down Alert Interface IfIndex5[192.0.2.31] has sent no flows for 3 minutes.",
			plain + "_10_-1_-1_0_-1 3 Link Down Alert Interface IfIndex1[192.0.2.32] has sent no flows for 3 minutes."), events());
		// the answers to the second run's requests, before flows come again
		Thread.sleep(500);
		long now = System.currentTimeMillis();
		nfu.getInterfaceID("192.0.2.31", 3, 5, now, 0);
		nfu.getInterfaceID("192.0.2.32", 1, 1, now, 0);
		// Fresh flows on both routers make this run send category 5 clear events for all three
		// interfaces.
		isu.run();
		assertEquals(List.of(snmp[0] + "_10_-1_-1_0_-1 5 Link Down Alert Interface wan[192.0.2.31] is up again.",
			snmp[1] + "_10_-1_-1_0_-1 5 Link Down Alert Interface IfIndex5[192.0.2.31] sends flows again.",
			plain + "_10_-1_-1_0_-1 5 Link Down Alert Interface IfIndex1[192.0.2.32] sends flows again."), events());

		// an SNMP answer that comes while a run sends its events is sent by the next run
		long later = now + 600000L;
		// plain is marked silent directly, so the sender run below has an event to raise.
		isu.processInterfaceStatus(3, plain, later);
		Thread sender = new Thread(isu);
		// While the test holds the event list's monitor, it waits until the sender's stack shows
		// generateEvent and then records snmp[0] as down, so that answer arrives during the send.
		synchronized (OpManagerServerUtil.getEvents()) {
			sender.start();
			while (!Arrays.toString(sender.getStackTrace()).contains("generateEvent")) {
				Thread.sleep(10);
			}
			isu.processInterfaceStatus(2, snmp[0], later);
		}
		sender.join();
		isu.run();
		// Both the sender's event for plain and the next run's link-down for snmp[0] are in the
		// list when events() reads it.
		assertEquals(List.of(snmp[0] + "_10_-1_-1_0_-1 1 Link Down Alert Interface wan[192.0.2.31] is down: no flows for 3 minutes and the device reports the link down.",
			plain + "_10_-1_-1_0_-1 3 Link Down Alert Interface IfIndex1[192.0.2.32] has sent no flows for 3 minutes."), events());
		agent.stop();
	}
}
