/*
 * Runs the flow dumper against a test database and reads the tables back as text rows. The setup
 * creates three interfaces on one router, prepares the aggregation folder and starts AggLoader
 * before any test runs. tops builds one ten-minute LinkTops per interface; the tests put these
 * into TRHandler's top hash or hand them to the dumper directly. rows turns each query result into
 * space-joined strings for comparison. A third test feeds the same kind of intervals to
 * AggregatedAlertFilter and checks the one alert it raises once a profile's period is over.
 */
package com.adventnet.netflow.flow.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.flow.packets.V5_Flow;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ten-minute counters of two managed interfaces and one that is not, as the collector leaves
 * them, become rows of data space NFA1's tables.
 */
class FlowDumperTest
{
	/**
	 * Interface ids shared by all tests. a and b come from one call for interface indexes 1 and 2,
	 * and c from a later call; the tests expect rows for a and b only.
	 */
	static long a, b, c;

	@BeforeAll
	static void interfaces() throws Exception
	{
		TestDatabase.setUp();
		LicenseFrameWorkAPI.getInstance().setAllowedModuleCountForTest(10, 2);
		long[] ids = NetFlowUtil.getInstance().getInterfaceID("192.0.2.21", 1, 2, System.currentTimeMillis(), 0);
		a = ids[0];
		b = ids[1];
		c = NetFlowUtil.getInstance().getInterfaceID("192.0.2.21", 3, 3, System.currentTimeMillis(), 0)[0];
		AggLoader.getInstance().createAggDataDirectory();
		AggLoader.getInstance().startAggLoader();
	}

	/**
	 * Minute m has (m + 1) * octets in and packets, and octets out; applications 80 in and 443
	 * out; one conversation in when conv.
	 */
	static LinkTops tops(long bucket, long octets, boolean conv)
	{
		LinkTops lt = new LinkTops(bucket, false);
		for (int m = 0; m < 10; m++) {
			// Each minute's counts carry that minute's time, bucket plus m minutes. With octets
			// 100 the in side sums to 100 × 55 = 5500 over 55 packets, with min 100, max 1000 and
			// average 550, the numbers the first test expects.
			lt.addToSrcOctetCount(octets * (m + 1), m + 1, bucket + m * 60000L);
			// The out side adds octets once per minute, so ten minutes give 10 × octets over 10
			// packets, e.g. 1000 and 10 for octets 100.
			lt.addToDstOctetCount(octets, 1, bucket + m * 60000L);
		}
		lt.addToAppInHash(80L, octets);
		lt.addToAppOutHash(443L, 2 * octets);
		if (conv) {
			V5_Flow f = new V5_Flow();
			f.src_addr = 0x0a000001L;
			f.dst_addr = 0x0a000002L + octets;
			f.protocol = 6;
			f.dstport = 80;
			lt.addToInConvList(new FlowHolder(octets, f), new Object[10]);
		}
		return lt;
	}

	static List<String> rows(String sql) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// Columns are joined by single spaces and a SQL null becomes the text null, so
					// each expected row is written as one string.
					row.append(i > 1 ? " " : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	@Test
	void tenMinuteRunWritesTheOlderIntervalOfManagedInterfacesAndClearsIt() throws Exception
	{
		// Floors a time twenty minutes back to a ten-minute boundary. For example, now at
		// 3,100,000 ms gives 1,900,000, floored to 1,800,000, and second is then 2,400,000; both
		// intervals lie in the past.
		long first = (System.currentTimeMillis() - 1200000L) / 600000L * 600000L;
		long second = first + 600000L;
		ConcurrentHashMap older = new ConcurrentHashMap();
		older.put(a, tops(first, 100, true));
		older.put(b, tops(first, 10, true));
		// two applications in and one out on each: in and out ids come from one sequence
		((LinkTops) older.get(a)).addToAppInHash(81L, 50);
		((LinkTops) older.get(b)).addToAppInHash(81L, 5);
		// c gets an interval too, but no row of it is expected in any table.
		older.put(c, tops(first, 1, false));
		ConcurrentHashMap newer = new ConcurrentHashMap();
		LinkTops newerA = tops(second, 7, true);
		newer.put(a, newerA);
		// Both intervals go into the handler's top hash keyed by their start time, which is where
		// the run reads them.
		TRHandler.getHandlerInstance().getTopHash().put(first, older);
		TRHandler.getHandlerInstance().getTopHash().put(second, newer);
		// The run writes this flow count to FlowRate, checked below as the single row 1200.
		RawDump.flow_count1 = 1200;
		FlowDumper.tenMinScheduler = true;
		new ExtendedFlowDumper().run();

		// Timestamp.toString prints a whole-second time with a trailing .0. Dropping it gives the
		// form the database returns as text, so the expected rows and the WHERE filters match.
		String t1 = new Timestamp(first).toString().replace(".0", "");
		String t2 = new Timestamp(second).toString().replace(".0", "");
		// These are the in-side values traced in tops: 5500, 55, 100, 1000 and 550 for a, and 550,
		// 55, 10, 100 and 55 for b. ORDER BY 2 DESC puts a first.
		assertEquals(List.of(a + " 5500 55 100 1000 550 0 " + t1, b + " 550 55 10 100 55 0 " + t1),
			rows("SELECT INTERFACE_ID, OCTETS, PACKETS, MIN_OCTETS, MAX_OCTETS, AVG_OCTETS, COUNTER_TRAFFIC, COLLECTION_TIME FROM SrcIf10Min_NFA1 WHERE COLLECTION_TIME >= '" + t1 + "' ORDER BY 2 DESC"));
		assertEquals(List.of(a + " 1000 10 100", b + " 100 10 10"), rows("SELECT INTERFACE_ID, OCTETS, PACKETS, AVG_OCTETS FROM DstIf10Min_NFA1 WHERE COLLECTION_TIME >= '" + t1 + "' ORDER BY 2 DESC"));
		// Rows are ordered by time, then by octets descending. The four t1 rows of the older
		// interval come first; the newer interval's port-80 row for a at t2 is written by the same
		// run.
		assertEquals(List.of(a + " 80 100 " + t1, a + " 81 50 " + t1, b + " 80 10 " + t1, b + " 81 5 " + t1, a + " 80 7 " + t2),
			rows("SELECT INTERFACE_ID, APP_ID, OCTETS, COLLECTION_TIME FROM ApplicationIn10Min ORDER BY 4, 3 DESC"));
		// Three out rows: port 443 for a and b at t1, and for a at t2.
		assertEquals(3, rows("SELECT * FROM ApplicationOut10Min").size());
		assertEquals(List.of("1200"), rows("SELECT FLOW_COUNT FROM FlowRate"));
		// the older interval is gone, the newer one stays with what was written taken out
		assertNull(TRHandler.getHandlerInstance().getTopHash(first));
		// The empty clean hash shows that the newer interval's written applications were taken out
		// of it, while the interval itself stays.
		assertTrue(newerA.getCleanTopAppsInHash(new ConcurrentHashMap<Long, Long>()).isEmpty());
		// Conversation rows show up later than the others, so this polls up to 100 times every 100
		// ms, about ten seconds, before comparing.
		for (int i = 0; i < 100 && rows("SELECT ID FROM Conversation10Min_NFA1").isEmpty(); i++) {
			Thread.sleep(100);
		}
		// Direction is 0 on every row, since tops adds conversations to the in list only.
		assertEquals(List.of("10.0.0.1 10.0.0.102 " + a + " 0 100 " + t1, "10.0.0.1 10.0.0.12 " + b + " 0 10 " + t1, "10.0.0.1 10.0.0.9 " + a + " 0 7 " + t2),
			rows("SELECT host(SRC_ADDR_ID), host(DST_ADDR_ID), INTERFACE_ID, DIRECTION, OCTETS, COLLECTION_TIME FROM Conversation10Min_NFA1 ORDER BY 5 DESC"));
	}

	@Test
	void shutdownFlushStoresTheIntervalsOfManagedInterfaces() throws Exception
	{
		// A ten-minute boundary 6,000,000 ms (100 minutes) back, so it matches no interval of the
		// other test.
		long time = System.currentTimeMillis() / 600000L * 600000L - 6000000L;
		ConcurrentHashMap bucket = new ConcurrentHashMap();
		bucket.put(a, tops(time, 3, false));
		bucket.put(c, tops(time, 5, false));
		FlowDumper fd = new FlowDumper();
		// The test takes the dump status before dumpAdapter and releases it with freeLock
		// afterwards.
		assertTrue(fd.getDumpStatus());
		fd.dumpAdapter(bucket, time);
		fd.freeLock();
		String t = new Timestamp(time).toString().replace(".0", "");
		// With octets 3 the in side is 3 × 55 = 165 and the out side is 3 × 10 = 30; c's interval
		// with octets 5 yields no row.
		assertEquals(List.of(a + " 165 " + t), rows("SELECT INTERFACE_ID, OCTETS, COLLECTION_TIME FROM SrcIf10Min_NFA1 WHERE COLLECTION_TIME = '" + t + "'"));
		assertEquals(List.of(a + " 30 " + t), rows("SELECT INTERFACE_ID, OCTETS, COLLECTION_TIME FROM DstIf10Min_NFA1 WHERE COLLECTION_TIME = '" + t + "'"));
	}

	@Test
	void aggregatedAlertRaisedWhenThePeriodsTrafficReachesACriterion() throws Exception
	{
		// Start is one hour before the current ten-minute boundary, so the 30-minute period has
		// fully passed in real time.
		long start = System.currentTimeMillis() / 600000L * 600000L - 3600000L;
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			st.execute("INSERT INTO AggregatedAlertProfile (PROFILE_ID, PROFILE_NAME, STATE, PROFILE_START_TIME, TIME_PERIOD, SEVERITY) VALUES (1, 'wan', 0, " + start + ", 30, 2), (2, 'lan', 0, " + start + ", 30, 3)");
			st.execute("INSERT INTO AggregatedAlertDeviceMap (DEVICE_MAP_ID, PROFILE_ID, DEVICE_ID) VALUES (1, 1, " + a + "), (2, 2, " + b + ")");
			// Profile wan watches a with a traffic type 0 threshold of 5000 octets; lan watches b
			// with type 2 and 100000.
			st.execute("INSERT INTO AggregatedAlertCriteriaMap (CRITERIA_ID, PROFILE_ID, TRAFFIC_TYPE, VALUE) VALUES (1, 1, 0, 5000), (2, 2, 2, 100000)");
		}
		AggregatedAlertFilter filter = AggregatedAlertFilter.getInstance();
		filter.loadAggregatedAlertList(true);
		ConcurrentHashMap bucket = new ConcurrentHashMap();
		bucket.put(a, tops(start, 100, false));
		bucket.put(b, tops(start, 10, false));
		// an interval still filled counts only when it is handed in again as old
		filter.updateTrafficForDevices(bucket, start, 0);
		filter.updateTrafficForDevices(bucket, start, 1);
		// the sums outlive a restart
		assertTrue(filter.updateAllAggregatedAlertInDB());
		filter.loadAggregatedAlertList(true);
		OpManagerServerUtil.getEvents().clear();
		// Twenty minutes after start the 30-minute period is not over, so no event is raised yet;
		// at thirty minutes exactly one comes.
		AggregatedAlertFilter.reInitAggregatedAlertFilterThread(start + 1200000L);
		assertEquals(0, OpManagerServerUtil.getEvents().size());
		AggregatedAlertFilter.reInitAggregatedAlertFilterThread(start + 1800000L);
		List<Object[]> events = OpManagerServerUtil.getEvents();
		assertEquals(1, events.size());
		// a's in traffic is 5500 octets from tops with octets 100, at or above wan's 5000, while
		// b's traffic is far below lan's 100000, so only wan fires. The expected text joins event
		// fields 0, 1 and 4.
		assertEquals("1 2 wan: 5500 octets in 30 minutes reach the threshold of 5000 octets", events.get(0)[0] + " " + events.get(0)[1] + " " + events.get(0)[4]);
	}
}
