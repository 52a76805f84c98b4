/*
 * Builds a small AVC flow data set in the test database and checks the ART, QoS and URL reports
 * against totals worked out by hand from four flows. One-time setup registers two routers, maps
 * interface ids to them and creates raw, ART and QoS flow tables split at half past, plus one URL
 * table and one QoS drop table. Each table gets a row in its meta table, and each flow is written
 * into every kind of table under the same UID. Most tests query this shared data and end by
 * checking that no temp views remain. The dialect test changes the global database type and VW
 * flag, rebuilds the singleton query generators and restores both in a finally block.
 */
package com.adventnet.netflow.avc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nba.util.NbaUtil;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.avc.art.ARTGenerateReport;
import com.adventnet.netflow.avc.art.ArtMySqlQueryGenerator;
import com.adventnet.netflow.avc.art.ArtQueryGenerator;
import com.adventnet.netflow.avc.art.ArtVWQueryGenerator;
import com.adventnet.netflow.avc.qosflow.GenerateQosReports;
import com.adventnet.netflow.avc.qosflow.QoSFlowMSSQLQueryGenerator;
import com.adventnet.netflow.avc.qosflow.QoSFlowMySqlQueryGenerator;
import com.adventnet.netflow.avc.qosflow.QoSFlowQueryGenerator;
import com.adventnet.netflow.avc.qosflow.QoSFlowVWQueryGenerator;
import com.adventnet.netflow.avc.urlstats.UrlStatsGenerateReport;
import com.adventnet.netflow.avc.urlstats.UrlStatsMSSQLQueryGenerator;
import com.adventnet.netflow.avc.urlstats.UrlStatsMySqlQueryGenerator;
import com.adventnet.netflow.avc.urlstats.UrlStatsQueryGenerator;
import com.adventnet.netflow.avc.urlstats.UrlStatsVWQueryGenerator;
import com.adventnet.netflow.beans.GenerateQuery;
import com.adventnet.netflow.beans.ReportDetailsUtil;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.Router;
import com.adventnet.netflow.medianet.MediaNetQueryGenerator;
import com.adventnet.netflow.medianet.MediaNetTableHandler;
import com.adventnet.netflow.meta.NFTableDef;
import com.adventnet.netflow.meta.NFTableQueryInfo;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.netflow.vectorwise.VWEngine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ART, QoS flow and URL reports over the flow tables of an AVC router (raw, ART and QoS tables
 * split in two at half past, one URL table), and the report SQL of each store.
 */
class AvcReportsTest
{
	/**
	 * The report window is the hour from T0 to T1; a flow at minute m lands in table a when m is
	 * below 30 and in table b otherwise.
	 */
	private static final long T0 = 1709287200000L;
	private static final long T1 = T0 + 3600000L;
	private static final long SPLIT = T0 + 1800000L;
	private static final ReportDetailsUtil REP = ReportDetailsUtil.getInstance();
	/**
	 * Router 901 owns interfaces 9011 to 9013; PLAIN owns only 9099, so lookups through 9099 reach
	 * a router with no flow tables.
	 */
	private static final Router AVC = router(901, "10.1.1.1", NFTableDef.AVC_ROUTER);
	private static final Router PLAIN = router(902, "10.1.1.2", NFTableDef.IPV4_ROUTER);
	/**
	 * Names of the two ART tables, filled in by flows() and read by the range test.
	 */
	private static String[] art;

	/**
	 * Sets only id, address and flow type directly on a new Router; nothing else is filled in.
	 */
	private static Router router(long id, String ip, long flowType)
	{
		Router r = new Router();
		r.id = id;
		r.ipAddress = ip;
		r.flowType = flowType;
		return r;
	}

	/**
	 * Tables base_a (until SPLIT) and base_b (from SPLIT, open) of router 901, made with the create
	 * SQL of base, and listed in the meta table.
	 */
	private static String[] split(Statement st, String create, String base, String meta) throws Exception
	{
		// Every occurrence of base in the create SQL is replaced by the table name. The meta row
		// gives start, end, table and router 901, and table a starts an hour before T0 so the
		// window is covered from its first minute.
		String[] tables = {base + "_901_a", base + "_901_b"};
		for (int i = 0; i < 2; i++) {
			st.execute(NbaUtil.findAndReplace(create, base, tables[i]));
			st.execute("insert into " + meta + " values (" + (i == 0 ? T0 - 3600000L : SPLIT) + ", " + (i == 0 ? SPLIT : -1) + ", '" + tables[i] + "', 901)");
		}
		return tables;
	}

	/**
	 * Create SQL of a named table definition in the PSQL dialect, so these test tables get the
	 * columns of that definition.
	 */
	private static String psql(String def)
	{
		return NFTableQueryInfo.getInstance().getTableDef(def).getCreateTableQuery("PSQL");
	}

	@BeforeAll
	static void flows() throws Exception
	{
		// The database must be up before RelationalAPI hands out connections below.
		TestDatabase.setUp();
		// Routers are keyed by IP address, and routersGone removes the same keys.
		NetFlowUtil.getInstance().getRouterHash().put(AVC.ipAddress, AVC);
		NetFlowUtil.getInstance().getRouterHash().put(PLAIN.ipAddress, PLAIN);
		for (long ifId : new long[] {9011, 9012, 9013}) {
			NetFlowCacheMgr.getSingletonInstance().addToIntrfcRouterIDHash(ifId, 901L);
		}
		// Tests rely on 9099 resolving to router 902: its ART result is empty, isAvcRouter is
		// false and no raw table is found.
		NetFlowCacheMgr.getSingletonInstance().addToIntrfcRouterIDHash(9099L, 902L);
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			NFTableDef rawDef = NFTableQueryInfo.getInstance().getRouterNFTable(NFTableDef.AVC_ROUTER);
			String[] raw = split(st, rawDef.getCreateTableQuery("PSQL"), rawDef.getTableName(), "RawMetaTable");
			art = split(st, psql("ART_Flow"), "ART_Flow", "ArtFlow_MetaTable");
			// Columns are listed in the order the insert at the end of the loop writes them.
			String[] qos = split(st, "CREATE TABLE QoS_Flow (UID BIGINT, COLLECTION_TIME TIMESTAMP, SRC_IF BIGINT, DST_IF BIGINT, POLICY_ID BIGINT, CLASS_ID BIGINT, OCTETS BIGINT, NBAR_APP_ID BIGINT, QUEUE_INDEX BIGINT)", "QoS_Flow", "QoSFlow_MetaTable");
			// A single URL table with an open meta row from an hour before T0 covers the whole
			// window.
			st.execute(NbaUtil.findAndReplace(psql("HTTP_URL_Flow"), "HTTP_URL_Flow", "HTTP_URL_Flow_901"));
			st.execute("insert into UrlFlow_MetaTable values (" + (T0 - 3600000L) + ", -1, 'HTTP_URL_Flow_901', 901)");
			st.execute("CREATE TABLE QoS_Drop_901 (QUEUE_INDEX BIGINT, QUEUE_DROPS BIGINT, COLLECTION_TIME TIMESTAMP)");
			st.execute("insert into QoSDrop_MetaTable values (" + (T0 - 3600000L) + ", -1, 'QoS_Drop_901', 901)");
			// Drops by queue over the hour: 11 gets 4 + 3 = 7, 12 gets 2 and 23 gets 0, the totals
			// the drop report must show.
			st.execute("insert into QoS_Drop_901 values (11, 4, '" + REP.getTimeStamp(T0 + 300000L) + "'), (11, 3, '" + REP.getTimeStamp(T0 + 2700000L) + "'), (12, 2, '" + REP.getTimeStamp(T0 + 300000L) + "'), (23, 0, '" + REP.getTimeStamp(T0 + 2400000L) + "')");
			// Business view 77 holds interfaces 9011 and 9012; view 78 holds 9013.
			st.execute("insert into BussDeviceMap values (77, 9011), (77, 9012), (78, 9013)");
			// uid, source, destination, in, out, application, bytes, minute, ART delay, host, new connections, policy, class
			Object[][] flows = {
				{1, "10.0.0.1", "10.0.0.9", 9011, 9012, 50, 1000, 5, 100, "a.example", 2, 1, 1},
				{2, "10.0.0.2", "10.0.0.9", 9011, 9012, 50, 3000, 10, 300, "b.example", 1, 1, 2},
				{3, "10.0.0.1", "10.0.0.8", 9011, 9012, 60, 500, 40, 50, "a.example", 1, 2, 3},
				{4, "10.0.0.3", "10.0.0.9", 9013, 9012, 50, 7000, 45, 999, "c.example", 5, 1, 1}};
			for (Object[] f : flows) {
				// Minutes 5 and 10 go to table a (index 0); minutes 40 and 45 go to table b.
				int t = (Integer) f[7] < 30 ? 0 : 1;
				long time = T0 + (Integer) f[7] * 60000L;
				String at = "'" + REP.getTimeStamp(time) + "'";
				// Protocol 6, ports 40000 to 80 and TOS 32 are the same for all flows. Packets are
				// bytes / 100 (3000 gives 30), and the flow starts 10 s before its collection
				// time.
				st.execute("insert into " + raw[t] + " (UID, SRC_ADDR_ID, DST_ADDR_ID, SRC_IF, DST_IF, NBAR_APP_ID, PROT_ID, PORT, DST_PORT, OCTETS, PACKETS, TOS, FLOW_START_TIME, FLOW_END_TIME, COLLECTION_TIME) values ("
					+ f[0] + ", '" + f[1] + "', '" + f[2] + "', " + f[3] + ", " + f[4] + ", " + f[5] + ", 6, 40000, 80, " + f[6] + ", " + ((Integer) f[6] / 100) + ", 32, '" + REP.getTimeStamp(time - 10000L) + "', " + at + ", " + at + ")");
				// Server bytes equal the flow's octets, and AD_SUM and AD_MAX both take the flow's
				// delay with AD_MIN 1. Retransmissions and HB2 are -1, and the other counters are
				// the fixed 4, 6, 2, 1, 2 and 1.
				st.execute("insert into " + art[t] + " (UID, SERVER_BYTES, CLIENT_PKTS, SERVER_PKTS, RETRANSMISSIONS, TRANSACTIONS, NEW_CONNECTIONS, RESPONSES, HB1, HB2, AD_SUM, AD_MAX, AD_MIN) values ("
					+ f[0] + ", " + f[6] + ", 4, 6, -1, 2, 1, 2, 1, -1, " + f[8] + ", " + f[8] + ", 1)");
				st.execute("insert into HTTP_URL_Flow_901 values (" + f[0] + ", '" + f[9] + "', " + f[10] + ")");
				// The queue index is policy * 10 + class, so policy 2 class 3 gives 23 and meets
				// the drop rows of queue 23.
				st.execute("insert into " + qos[t] + " values (" + f[0] + ", " + at + ", " + f[3] + ", " + f[4] + ", " + f[11] + ", " + f[12] + ", " + f[6] + ", " + f[5] + ", " + ((Integer) f[11] * 10 + (Integer) f[12]) + ")");
			}
		}
	}

	@AfterAll
	static void routersGone()
	{
		// Only the routers are removed; tables, meta rows and interface cache entries stay.
		NetFlowUtil.getInstance().getRouterHash().remove(AVC.ipAddress);
		NetFlowUtil.getInstance().getRouterHash().remove(PLAIN.ipAddress);
	}

	private static List<List<String>> rows(Vector result)
	{
		// Unchecked cast of the same object; rows are not copied.
		return (List) result;
	}

	private static void noTempViewsLeft() throws Exception
	{
		// Counts PostgreSQL views whose names start with temp; tests call this last so that any
		// view a report leaves behind fails them.
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select count(*) from pg_views where viewname like 'temp%'")) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	@Test
	void artReportsGiveApplicationsRecordsAndTopHosts() throws Exception
	{
		ARTGenerateReport rep = ARTGenerateReport.getInstance();
		// Interface 9011 inbound covers flows 1 to 3. App 50 is flows 1 and 2: 4000 bytes, 8 and
		// 12 packets, 4 transactions, 2 new connections and 4 responses. The retransmission column
		// comes back null and is mapped to "" before comparing.
		List<List<String>> apps = rows(rep.getARTResult("AvcIN", T0, T1, "9011", false, 10, 1));
		assertEquals(List.of(List.of("4000", "50", "8", "12", "", "4", "2", "4"), List.of("500", "60", "4", "6", "", "2", "1", "2")), apps.stream().map(r -> r.stream().map(v -> v == null ? "" : v).toList()).toList());
		// With the last two arguments 1 and 2, the only row returned is app 60, the second row by
		// bytes.
		assertEquals("60", rows(rep.getARTResult("AvcIN", T0, T1, "9011", false, 1, 2)).get(0).get(1));
		// Every flow leaves on 9012, which is in view 77, so app 50 sums 1000 + 3000 + 7000 =
		// 11000 including flow 4.
		List<List<String>> view = rows(rep.getARTResult("AvcOUT", T0, T1, "77", true, 10, 1));
		assertEquals(Arrays.asList("11000", "50"), view.get(0).subList(0, 2));
		assertTrue(rep.getARTResult("AvcIN", T0, T1, "9099", false, 10, 1).isEmpty());

		// Flows 1 and 2 of app 50, with 3000-byte flow 2 first.
		List<List<String>> detail = rows(rep.getArtDetailReport("AvcIN", 50, T0, T1, "9011", false, 10, 1));
		assertEquals(2, detail.size());
		assertEquals(18, detail.get(0).size());
		assertEquals(Arrays.asList("3000", "3000", "50"), detail.get(0).subList(0, 3));
		// Index 9 pairs HB1 and HB2, index 11 lists AD_SUM, AD_MAX and AD_MIN, and 16 and 17 are
		// source and destination.
		assertEquals(Arrays.asList("1, -1", "300, 300, 1", "10.0.0.2", "10.0.0.9"), Arrays.asList(detail.get(0).get(9), detail.get(0).get(11), detail.get(0).get(16), detail.get(0).get(17)));

		Vector clients = rep.getArtIndvReport("AvcIN", T0, T1, "9011", "client", 10, 1, false);
		assertEquals(List.of(List.of("3000", "10.0.0.2", "50", "300"), List.of("1000", "10.0.0.1", "50", "100"), List.of("500", "10.0.0.1", "60", "50")), clients.get(0));
		assertEquals(List.of(List.of("10.0.0.2", "300"), List.of("10.0.0.1", "150")), clients.get(1));
		Vector servers = rep.getArtIndvReport("AvcIN", T0, T1, "9011", "server", 1, 1, false);
		assertEquals(List.of(List.of("10.0.0.9", "400"), List.of("10.0.0.8", "50")), servers.get(1));
		noTempViewsLeft();
	}

	@Test
	void artGraphSqlRunsByMinute() throws Exception
	{
		// The raw table spans both raw tables and the ART table serves interface 9011. Both are
		// made by this test, so the finally block must drop them before the temp-view check.
		String raw = GenerateQuery.getInstance().getCurrentNetFlowRawTable("901", T0, T1);
		String artTable = ARTGenerateReport.getInstance().getArtTempTable("9011", false, T0, T1);
		ArtQueryGenerator gen = ArtQueryGenerator.getInstance();
		String s = REP.getTimeStamp(T0);
		String e = REP.getTimeStamp(T1);
		try {
			// Application delay per minute for app 50 is 100 at minute 5 and 300 at minute 10, and
			// the third column is the label.
			List<List<String>> ad = rows(DBQueryUtil.getInstance().getResult(gen.artADQuery(raw, artTable, "AvcIN", "50", "9011", false, s, e, ""), 3, false, null));
			assertEquals(List.of(List.of("100", REP.getTimeStamp(T0 + 300000L), "Application Delay"), List.of("300", REP.getTimeStamp(T0 + 600000L), "Application Delay")), ad);
			// App -2 with label 'all' gives one row per minute of flows 1 to 3.
			assertEquals(3, DBQueryUtil.getInstance().getResult(gen.getArtClientADQuery(raw, artTable, "ApplicationIN", "-2", "9011", false, s, e, "", "AD_SUM", "'all'"), 3, false, null).size());
			Vector ips = new Vector(List.of("10.0.0.1"));
			assertEquals(2, DBQueryUtil.getInstance().getResult(gen.artClientQuery("AvcIN", raw, artTable, "9011", false, s, e, "", 5, ips), 3, false, null).size());
		} finally {
			MediaNetTableHandler.getInstance().dropMediaNetTable(raw);
			MediaNetTableHandler.getInstance().dropMediaNetTable(artTable);
		}
		noTempViewsLeft();
	}

	@Test
	void qosReportsGivePoliciesClassesDropsAndConversations() throws Exception
	{
		GenerateQosReports rep = GenerateQosReports.getInstance();
		// two QoS tables: a view
		List<List<String>> all = rows(rep.getQosStatsReport("QoSIN", T0, T1, "9011", 10, null, false, 1, false, false));
		assertEquals(List.of(List.of("3000", "1", "2"), List.of("1000", "1", "1"), List.of("500", "2", "3")), all);
		// The last two arguments filter by policy and then class; null with "1" keeps only class
		// 1.
		assertEquals(List.of(List.of("1000", "1", "1")), rep.getQosStatsReport("QoSIN", T0, T1, "9011", 10, null, false, 1, false, false, null, "1"));
		// one QoS table before half past, filtered in place
		assertEquals(List.of(List.of("3000", "1", "2")), rep.getQosStatsReport("QoSIN", T0, T0 + 1200000L, "9011", 10, null, false, 1, false, false, "1", "2"));
		// Tree of policy, class and application with byte totals, where policy 1 is 1000 + 3000 =
		// 4000.
		Vector tree = rep.getQosStatsReport("QoSIN", T0, T1, "9011", 10, null, false, 1, false, true);
		assertEquals(List.of(List.of("1", "4000", List.of(List.of("1", "1000", List.of(List.of("50", "1000"))), List.of("2", "3000", List.of(List.of("50", "3000"))))), List.of("2", "500", List.of(List.of("3", "500", List.of(List.of("60", "500")))))), tree);

		List<List<String>> drops = rows(rep.getQosDropReport("QoSIN", T0, T1, "9011", 10, null, false, 1, false));
		// Rows are bytes, queue, policy, class and summed drops, and queue 11 shows 4 + 3 = 7.
		assertEquals(List.of(List.of("1000", "11", "1", "1", "7"), List.of("3000", "12", "1", "2", "2"), List.of("500", "23", "2", "3", "0")), drops);

		// Policy 1 class 2 matches flow 2 alone.
		List<List<String>> conv = rows(rep.getQoSConDetails("QoSIN", "9011", T0, T1, "1", "2", false, 10, 1));
		assertEquals(1, conv.size());
		// Indexes 4 to 7 are protocol, bytes and the two ports from the raw row.
		assertEquals(Arrays.asList("10.0.0.2", "10.0.0.9", "50", "-366", "6", "3000", "40000", "80", "8"), conv.get(0).subList(0, 9));
		assertEquals(300.0, Double.parseDouble(conv.get(0).get(9)), 0.001);
		// Indexes 10 to 12 are application, policy and class.
		assertEquals(Arrays.asList("50", "1", "2"), conv.get(0).subList(10, 13));
		noTempViewsLeft();
	}

	@Test
	void urlReportsGiveHostsTheirConversationsAndAMinuteGraph() throws Exception
	{
		UrlStatsGenerateReport rep = UrlStatsGenerateReport.getInstance();
		// b.example is flow 2: 3000 bytes, 30 packets and 1 new connection. a.example is flows 1
		// and 3: 1500 bytes, 15 packets and 2 + 1 = 3.
		assertEquals(List.of(List.of("3000", "30", "b.example", "1"), List.of("1500", "15", "a.example", "3")), rep.getURLStatsResult("AvcIN", T0, T1, "9011", false, 10, 1));
		List<List<String>> conv = rows(rep.getURLDetailsResult("AvcIN", "a.example", T0, T1, "9011", false, 10, 1));
		assertEquals(2, conv.size());
		assertEquals(Arrays.asList("10.0.0.1", "10.0.0.9", "50"), conv.get(0).subList(0, 3));
		assertEquals(Arrays.asList("10.0.0.1", "10.0.0.8", "60"), conv.get(1).subList(0, 3));
		// Index 11 carries the host.
		assertEquals("a.example", conv.get(1).get(11));

		String url = rep.getUrlStatsTempTable("9011", false, T0, T1);
		String raw = GenerateQuery.getInstance().getCurrentNetFlowRawTable("901", T0, T1);
		try {
			// OCTETS per minute for a.example are 1000 at minute 5 and 500 at minute 40.
			String sql = UrlStatsQueryGenerator.getInstance().getUrlStatsGraphQuery("HttpHostIN", new Vector(List.of("a.example")), raw, url, REP.getTimeStamp(T0), REP.getTimeStamp(T1), "9011", false, "", "OCTETS");
			assertEquals(List.of(List.of("1000", REP.getTimeStamp(T0 + 300000L), "a.example"), List.of("500", REP.getTimeStamp(T0 + 2400000L), "a.example")), DBQueryUtil.getInstance().getResult(sql, 3, false, null));
		} finally {
			MediaNetTableHandler.getInstance().dropMediaNetTable(raw);
		}
		noTempViewsLeft();
	}

	@Test
	void avcRoutersAndTheTablesOfARange()
	{
		AvcDBQueryUtil util = AvcDBQueryUtil.getInstance();
		assertTrue(util.isAvcRouter("9011"));
		assertFalse(util.isAvcRouter("9099"));
		// The second argument makes "77" read as business view 77.
		assertTrue(util.isAvcRouter("77", true));
		// Views expand to their interfaces, and the set comparison ignores order.
		assertEquals(Set.of("9011", "9012", "9013"), Set.copyOf(util.getBusinessViewListVector(new Vector(List.of("77", "78")))));
		// The first 20 minutes end before SPLIT, so only table a is returned; the key order is
		// compared as a list.
		assertEquals(List.of(art[0]), List.copyOf(util.getTablesFromMetaTable("9011", T0, T0 + 1200000L, "ArtFlow_MetaTable").keySet()));
		assertEquals(List.of(art[0], art[1]), List.copyOf(util.getTablesFromMetaTable(new Vector(List.of("9012", "9013")), T0, T1, "ArtFlow_MetaTable").keySet()));
		// Router 902 has no raw meta rows, so no raw table is found.
		assertNull(GenerateQuery.getInstance().getCurrentNetFlowRawTable("902", T0, T1));
	}

	private static void reinit()
	{
		// Rebuilds each singleton generator so getInstance returns the class chosen by the current
		// dbType and VW flag; it must follow every switch.
		ArtQueryGenerator.getInstance().reinitInstance();
		QoSFlowQueryGenerator.getInstance().reinitInstance();
		UrlStatsQueryGenerator.getInstance().reinitInstance();
		MediaNetQueryGenerator.getInstance().reinitMediaNetInstanceForVW();
	}

	@Test
	void eachStoreGetsItsDialectAgainAfterASwitch()
	{
		LinkedHashMap tables = new LinkedHashMap();
		// Insertion order U1, U2 is kept and must show up in the MERGE UNION list.
		tables.put("U1", 901L);
		tables.put("U2", 901L);
		try {
			// Type 2 selects the MySQL generators; these checks read SQL text only and run
			// nothing.
			NetFlowUtil.dbType = 2;
			reinit();
			ArtQueryGenerator art = ArtQueryGenerator.getInstance();
			assertTrue(art instanceof ArtMySqlQueryGenerator);
			assertTrue(art.artIndivitualQuery("AvcIN", "R", "A", "s", "e", "5", "client", 10, 1, false, "").contains("as colsipv6"));
			assertTrue(art.getTopNClientServer("AvcIN", "R", "A", "s", "e", "5", "server", 10, 1, false, "").startsWith("select DST_ADDR_ID as COLA"));
			assertTrue(art.getArtClientADQuery("R", "A", "AvcIN", "50", "5", false, "s", "e", "", "AD_SUM", "'x'").startsWith("select SUM(AD_SUM),B.COLLECTION_TIME,'x' from A as A join R"));
			assertTrue(QoSFlowQueryGenerator.getInstance() instanceof QoSFlowMySqlQueryGenerator);
			assertTrue(UrlStatsQueryGenerator.getInstance() instanceof UrlStatsMySqlQueryGenerator);
			assertTrue(UrlStatsQueryGenerator.getInstance().getURLTempCreateTableQuery("T", tables).matches(" CREATE TABLE IF NOT EXISTS T \\(UID BIGINT,HTTP_HOST VARCHAR\\(500\\),NEW_CONNECTIONS BIGINT.*INSERT_METHOD=LAST TYPE=MERGE UNION=\\(U1,U2\\)"));

			// With type 1, QoS and URL switch to MSSQL while ART keeps the base generator.
			NetFlowUtil.dbType = 1;
			reinit();
			assertTrue(QoSFlowQueryGenerator.getInstance() instanceof QoSFlowMSSQLQueryGenerator);
			assertTrue(UrlStatsQueryGenerator.getInstance() instanceof UrlStatsMSSQLQueryGenerator);
			assertTrue(UrlStatsQueryGenerator.getInstance().urlReportQuery("AvcIN", "R", "U", "s", "e", "5", false, 10, 11, "").contains("ROW_NUMBER()"));
			assertTrue(QoSFlowQueryGenerator.getInstance().getQosConvReportQuery("QoSIN", "R", "Q", "s", "e", "5", "1", "1", false, 10, 11, null).endsWith("order by n desc offset 10 rows fetch next 11 rows only"));
			// Start 10 and count 11 become rows 11 to 21, start + 1 to start + count.
			assertEquals(" Row BETWEEN  11 and 21", QoSFlowQueryGenerator.getInstance().qosStatQuery("QoSIN", "5", false, 10, 11, false, "")[3]);
			assertEquals(ArtQueryGenerator.class, ArtQueryGenerator.getInstance().getClass());

			NetFlowUtil.dbType = 0;
			// Type 0 with the VW flag on selects the VW generators.
			VWEngine.getInstance().setIsVWDB(true);
			reinit();
			assertTrue(ArtQueryGenerator.getInstance() instanceof ArtVWQueryGenerator);
			assertTrue(ArtQueryGenerator.getInstance().artReportQuery("AvcIN", "R", "A", "s", "e", "5", false, 0, 11, "").endsWith("OFFSET 0 fetch next 11 rows only"));
			assertTrue(QoSFlowQueryGenerator.getInstance() instanceof QoSFlowVWQueryGenerator);
			assertTrue(UrlStatsQueryGenerator.getInstance() instanceof UrlStatsVWQueryGenerator);
			assertEquals("drop view if exists T", MediaNetQueryGenerator.getInstance().getMediaNetDropQuery("T"));
		} finally {
			// Restores type 0 with VW off and rebuilds the generators whatever failed above, so
			// later tests get the default PostgreSQL SQL.
			NetFlowUtil.dbType = 0;
			VWEngine.getInstance().setIsVWDB(false);
			reinit();
		}
		assertEquals(ArtQueryGenerator.class, ArtQueryGenerator.getInstance().getClass());
		assertEquals(UrlStatsQueryGenerator.class, UrlStatsQueryGenerator.getInstance().getClass());
		// The default drop query is upper case, unlike the VW one.
		assertEquals("DROP VIEW IF EXISTS T", MediaNetQueryGenerator.getInstance().getMediaNetDropQuery("T"));
	}
}
