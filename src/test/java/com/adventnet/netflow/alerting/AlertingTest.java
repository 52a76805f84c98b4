/*
 * Checks the alert path end to end. Profile rows in the database become rules through
 * AlertFilterCatalog, hand-built rules are matched by RulesSession.lookupForAlert, and flows
 * gathered by AlertGroupManager are compared with thresholds when AlertThread runs. Tests that use
 * the database call sql first, which creates the schema on first use. Each of them truncates its
 * own tables, so the order of the tests does not matter.
 */
package com.adventnet.netflow.alerting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nba.dstruct.BigIntegerRange;
import com.adventnet.nba.dstruct.LongRange;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.nba.rules.Rule;
import com.adventnet.nba.rules.RuleSet;
import com.adventnet.nba.rules.RulesSession;
import com.adventnet.nba.util.NbaUtil;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.flow.util.AlertGroupManager;

import java.math.BigInteger;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AlertingTest
{
	/**
	 * Runs each statement in order on one connection, after making sure the test database exists;
	 * any results are ignored.
	 */
	static void sql(String... stmts) throws Exception
	{
		TestDatabase.setUp();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			for (String s : stmts) {
				st.execute(s);
			}
		}
	}

	static BigInteger ip(String text) throws Exception
	{
		return new BigInteger(1, InetAddress.getByName(text).getAddress());
	}

	@Test
	void enabledProfilesBecomeRulesThatFlowsMeet() throws Exception
	{
		sql("TRUNCATE AlertProfile, AlertIPCriteria, PortProtocolCriteria, DSCPCriteria, ApplicationCriteria, AlertProfileToDevice, ApplicationNames",
			"INSERT INTO ApplicationNames (APP_ID, PROT_ID, PORT, END_PORT, APP_NAME) VALUES (443, 6, 443, 443, 'https')",
			"INSERT INTO AlertProfile (PROFILE_ID, PROFILE_NAME, STATE) VALUES (4, 'v6 host', 0), (1, 'web', 0), (2, 'v6 voice', 0), (3, 'off', 1)",
			"INSERT INTO AlertIPCriteria (PROFILE_ID, IP_TYPE, START_IP, END_IP, IP_MASK) VALUES (4, 84, '2001:db8::5', NULL, '128'), (1, 84, '10.1.0.0', NULL, '255.255.0.0'),"
				+ " (2, 83, '2001:db8::1', '2001:db8::ff', NULL), (3, 82, '10.1.2.3', NULL, NULL)",
			"INSERT INTO PortProtocolCriteria (PROFILE_ID, PROT_ID, START_PORT, END_PORT) VALUES (1, 6, 80, 80)",
			"INSERT INTO DSCPCriteria (PROFILE_ID, DSCP_POINT) VALUES (2, 46)",
			"INSERT INTO ApplicationCriteria (PROFILE_ID, APPLN_NAME) VALUES (2, 'https')",
			"INSERT INTO AlertProfileToDevice (PROFILE_ID, DEVICE_ID) VALUES (3, 7)");
		// Reloads the rules from the rows just written; the static rses read next is the session
		// this reload leaves behind.
		AlertFilterCatalog.getInstance().reinit();
		RulesSession rses = AlertFilterCatalog.rses;
		assertArrayEquals(new Long[] {1L}, rses.lookupForAlert(ip("10.1.2.3"), ip("8.8.8.8"), false, 1234, 80, 5, 6, 6, 0, 0));
		assertNull(rses.lookupForAlert(ip("10.2.0.1"), ip("8.8.8.8"), false, 1234, 80, 5, 6, 6, 0, 0));
		assertNull(rses.lookupForAlert(ip("10.1.2.3"), ip("8.8.8.8"), false, 1234, 81, 5, 6, 6, 0, 0));
		// DSCP 46 is TOS 184 to 187
		assertArrayEquals(new Long[] {2L}, rses.lookupForAlert(ip("2001:db8::10"), ip("2001:db8::1:0"), true, 5000, 443, 5, 6, 6, 186, 443));
		// The same IPv6 flow with TOS 0 falls outside the DSCP 46 band, so profile 2 no longer
		// matches.
		assertNull(rses.lookupForAlert(ip("2001:db8::10"), ip("2001:db8::1:0"), true, 5000, 443, 5, 6, 6, 0, 443));
		// a /128 subnet is the one address
		assertArrayEquals(new Long[] {4L}, rses.lookupForAlert(ip("2001:db8::5"), ip("2001:db8::1:0"), true, 5000, 443, 5, 6, 6, 0, 443));
		// the disabled profile, the only one with a device, is not loaded
		assertFalse(Arrays.asList(rses.getRuleSetIndex().getFieldList()).contains(FieldCatalog.getInstance().getId("INTF")));
	}

	@Test
	void ruleMatchingBranches()
	{
		FieldCatalog fc = FieldCatalog.getInstance();
		Rule ports = new Rule();
		ports.setId(1L);
		ports.setState(1L);
		LongRange range = new LongRange();
		range.setStart(1000);
		range.setEnd(2000);
		ports.add(fc.getId("PORT"), range);
		// An excluded point inside the range cuts port 1500 out of 1000 to 2000.
		LongRange hole = new LongRange();
		hole.setPoint(1500);
		hole.setExcl(true);
		ports.add(fc.getId("PORT"), hole);
		Rule notHost = new Rule();
		notHost.setId(2L);
		notHost.setState(1L);
		LongRange host = new LongRange();
		host.setPoint(0x0A000001L);
		host.setExcl(true);
		notHost.add(fc.getId("IP"), host);
		Rule both = new Rule();
		both.setId(3L);
		both.setState(1L);
		LongRange v4 = new LongRange();
		v4.setStart(NbaUtil.getNetIp(0xC0A80105L, 0xFFFFFF00L));
		v4.setEnd(NbaUtil.getBroadcastIp(0xC0A80105L, 0xFFFFFF00L));
		both.add(fc.getId("IP"), v4);
		BigIntegerRange v6 = new BigIntegerRange();
		BigInteger net = new BigInteger("20010db8000000010000000000000005", 16);
		v6.setStart(NbaUtil.getNetIp(net, (byte) 64));
		v6.setEnd(NbaUtil.getBroadcast(net, (byte) 64));
		both.add(fc.getId("IPV6"), v6);
		// Rule 4 never has its state set, and it appears in no result below.
		Rule off = new Rule();
		off.setId(4L);
		off.add(fc.getId("PROTOCOL"), host);
		RuleSet rset = new RuleSet(true);
		for (Rule r : new Rule[] {ports, notHost, both, off}) {
			rset.add(r);
		}
		RulesSession rses = new RulesSession(rset);
		rses.build();
		BigInteger a = BigInteger.valueOf(0x0A000001L);
		BigInteger b = BigInteger.valueOf(0x0A000002L);
		// a port in the range meets it through either end; the excluded port does not
		assertArrayEquals(new Long[] {1L, 2L}, rses.lookupForAlert(b, b, false, 1500, 1200, 1, 2, 6, 0, 0));
		assertArrayEquals(new Long[] {2L}, rses.lookupForAlert(b, b, false, 1500, 2001, 1, 2, 6, 0, 0));
		// Address a is the excluded host, and 1500 is the hole in rule 1's range, so no rule
		// matches.
		assertNull(rses.lookupForAlert(a, a, false, 1500, 1500, 1, 2, 6, 0, 0));
		// a rule of both families: each flow is matched in its own family
		assertArrayEquals(new Long[] {2L, 3L}, rses.lookupForAlert(a, BigInteger.valueOf(0xC0A801FFL), false, 1, 1, 1, 2, 6, 0, 0));
		// net + 10 stays inside the /64 around net. Rule 2 has only an IPv4 criterion, so this
		// IPv6 flow meets rule 3 alone.
		assertArrayEquals(new Long[] {3L}, rses.lookupForAlert(net.add(BigInteger.TEN), BigInteger.ONE, true, 1, 1, 1, 2, 6, 0, 0));
		// Shifting net left one bit moves the address out of that /64.
		assertNull(rses.lookupForAlert(net.shiftLeft(1), BigInteger.ONE, true, 1, 1, 1, 2, 6, 0, 0));
		RulesSession empty = new RulesSession(new RuleSet(true));
		empty.build();
		// An empty rule set builds no index, and a lookup then answers null rather than failing.
		assertNull(empty.getRuleSetIndex());
		assertNull(empty.lookupForAlert(a, a, false, 1, 1, 1, 2, 6, 0, 0));
	}

	@Test
	void gatheredTrafficOverThresholdRaisesEvents() throws Exception
	{
		// Profile 11 has threshold 1000 with severity 2; profile 12 has threshold 1000000.
		sql("TRUNCATE AlertProfile, AlertThreshold",
			"INSERT INTO AlertProfile (PROFILE_ID, PROFILE_NAME) VALUES (11, 'big'), (12, 'small')",
			"INSERT INTO AlertThreshold (THRESHOLD_ID, PROFILE_ID, VALUE, SEVERITY) VALUES (21, 11, 1000, 2), (22, 12, 1000000, 1)");
		OpManagerServerUtil.getEvents().clear();
		AlertGroupManager agm = AlertGroupManager.getSingletonInstance();
		// The value 600 in each call sums to 1200 for profile 11, over its 1000. Profile 12 gets
		// only 600 against 1000000, so exactly one event is expected.
		agm.addFlowToAlert(5, 6, 600, 0, 3, new Long[] {11L, 12L}, false);
		agm.addFlowToAlert(5, 7, 600, 0, 3, new Long[] {11L}, false);
		// run is called directly, so the gathered totals are checked on this thread before the
		// assertions read the events.
		new AlertThread().run();
		List<Object[]> events = OpManagerServerUtil.getEvents();
		assertEquals(1, events.size());
		assertEquals("5", events.get(0)[0]);
		assertEquals(2, events.get(0)[1]);
		// The key carries profile 11 and threshold 21 among its parts; severity 2 is the SEVERITY
		// of threshold 21.
		assertEquals("5_10_11_21_0_-1", events.get(0)[2]);
		// the next minute starts afresh
		agm.addFlowToAlert(5, 6, 600, 0, 3, new Long[] {11L}, false);
		new AlertThread().run();
		// events is the same live list. 600 alone stays under 1000, so no second event is added.
		assertEquals(1, events.size());
	}
}
