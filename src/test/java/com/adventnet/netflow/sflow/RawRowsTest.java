/*
 * Builds flows of each kind (NetFlow v5, v9, IPFIX, sFlow samples and cloud records) and turns
 * them into raw rows with the FlowString formatters. The rows are checked two ways. Rows from the
 * installed PostgreSQL formatter are bulk-loaded into a fresh copy of the table the definition
 * creates, then queried. Rows from the MSSQL, MySQL and VW formatters are split on commas to check
 * column counts and address forms. The application names inserted before all tests decide each
 * row's APP_ID, and T fixes every time so START is predictable.
 */
package com.adventnet.netflow.sflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nba.util.NbaUtil;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.cloudflow.vpc.beans.CloudFlow;
import com.adventnet.netflow.flow.packets.FlowString;
import com.adventnet.netflow.flow.packets.FlowStringMssql;
import com.adventnet.netflow.flow.packets.FlowStringMySql;
import com.adventnet.netflow.flow.packets.FlowStringPostgres;
import com.adventnet.netflow.flow.packets.FlowStringVW;
import com.adventnet.netflow.flow.packets.TemplateRecord;
import com.adventnet.netflow.flow.packets.V5_Flow;
import com.adventnet.netflow.flow.packets.V9_Flow;
import com.adventnet.netflow.flow.packets.ipfix.IPFIX_Flow;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.meta.NFTableDef;
import com.adventnet.netflow.meta.NFTableQueryInfo;
import com.adventnet.netflow.utils.CustomStrBuilder;
import com.adventnet.netflow.utils.DBDumpUtil;
import com.adventnet.netflow.vectorwise.VWEngine;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The raw rows of each flow kind in each database's format; the PostgreSQL rows load into the
 * tables their definitions create.
 */
class RawRowsTest
{
	private static final long T = 1709288430000L;
	/**
	 * One second before T, in the form the queries' to_char gives, which is where each flow's
	 * start time lands.
	 */
	private static final String START = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(T - 1000));

	@BeforeAll
	static void applications() throws Exception
	{
		TestDatabase.setUp();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			// Protocol and port give the application: 6/80 is HTTP (100), 17/53 is DNS (101) and
			// 6/8000-8100 is Alt-HTTP (102). "on conflict do nothing" lets reruns pass, and
			// buildAppNames must follow so the cache holds these rows.
			st.execute("insert into ApplicationNames (APP_ID, PROT_ID, PORT, END_PORT, APP_NAME) values (100, 6, 80, 80, 'HTTP'), (101, 17, 53, 53, 'DNS'), (102, 6, 8000, 8100, 'Alt-HTTP') on conflict do nothing");
		}
		NetFlowCacheMgr.getSingletonInstance().buildAppNames();
	}

	/**
	 * Chooses the formatter call by the flow's type. v9 and IPFIX records go through the
	 * NetFlowRaw definition with 7001 and 7002, which the v9 test reads back as UID. The buffer is
	 * cleared per flow, so each list entry is exactly one row.
	 */
	private static List<String> rows(FlowString fs, Object... flows)
	{
		List<String> rows = new ArrayList<String>();
		CustomStrBuilder sb = new CustomStrBuilder(300);
		for (Object flow : flows) {
			sb.clear();
			if (flow instanceof IPFIX_Flow) {
				fs.getFlowRecord((IPFIX_Flow) flow, 7002, NFTableQueryInfo.getInstance().getTableDef("NetFlowRaw"), sb);
			} else if (flow instanceof V9_Flow) {
				fs.getFlowRecord((V9_Flow) flow, 7001, NFTableQueryInfo.getInstance().getTableDef("NetFlowRaw"), sb);
			} else if (flow instanceof V5_Flow) {
				fs.getFlowString((V5_Flow) flow, sb);
			} else if (flow instanceof SFlowSample) {
				fs.getFlowString((SFlowSample) flow, sb);
			} else {
				fs.getCloudFlowString((CloudFlow) flow, sb);
			}
			rows.add(sb.toString());
		}
		return rows;
	}

	/** Creates the definition's table anew under the name, loads the rows and answers the query. */
	private static List<String> load(String defName, String table, List<String> rows, String query) throws Exception
	{
		NFTableDef def = NFTableQueryInfo.getInstance().getTableDef(defName);
		File file = File.createTempFile("raw", ".txt");
		Files.write(file.toPath(), rows);
		List<String> result = new ArrayList<String>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			// Dropping first gives each test, and each rerun, an empty table.
			st.execute("drop table if exists " + table);
			// The definition's PSQL create statement, with its own table name replaced by the
			// given one.
			st.execute(NbaUtil.findAndReplace(def.getCreateTableQuery("PSQL"), def.getTableName(), table));
			// The query's # becomes the table name, and each result is its first four columns
			// joined with |.
			DBDumpUtil.getInstance().loadPSqlTable(file.getPath(), table, ",", conn, null, null);
			try (ResultSet rs = st.executeQuery(query.replace("#", table))) {
				while (rs.next()) {
					result.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
				}
			}
		} finally {
			file.delete();
		}
		return result;
	}

	private static V5_Flow v5(long src, long dst, long sport, long dport, long prot, long octets)
	{
		V5_Flow f = new V5_Flow();
		f.src_addr = src;
		f.dst_addr = dst;
		f.next_hop = 0x0a0000feL;
		f.srcport = sport;
		f.dstport = dport;
		f.protocol = prot;
		f.inIfID = 1;
		f.outIfID = 2;
		f.dOctets = octets;
		f.dPkts = 3;
		f.srcMask = 24;
		f.flowTime = T;
		// Start and end span the last second before flowTime, which is why START is T - 1000.
		f.actualFlowStTime = T - 1000;
		f.actualFlowEdTime = T;
		return f;
	}

	private static SFlowSample sample(String src, String dst, long dport, long routerIP)
	{
		SFlowSample s = new SFlowSample();
		s.dcd_srcIP = new SFLAddress(src);
		s.dcd_dstIP = new SFLAddress(dst);
		s.nextHop = new SFLAddress("10.9.9.9");
		s.srcport = 51000;
		s.dstport = dport;
		s.dcd_ipProtocol = 6;
		s.sampledPacketSize = 1000;
		// Each row counts the sampled volume, packet size times skip count: 1000 × 512 = 512000
		// octets for the web sample.
		s.meanSkipCount = 512;
		s.routerIP = routerIP;
		s.setSrcMacAddress(new byte[] {0, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e});
		return s;
	}

	private static CloudFlow cloud(String src, long dport, short direction)
	{
		CloudFlow c = new CloudFlow();
		c.setSrcAddr(src);
		c.setDstAddr("52.1.2.3");
		c.setSrcPort(40100);
		c.setDstPort(dport);
		c.setProtocol(6);
		c.setPackets(4);
		c.setFlowBytes(640);
		c.setStartTime(T - 60000);
		c.setEndTime(T);
		c.setFlowTime(T);
		c.setInIf(5);
		// Direction picks the interface columns. Direction 0 stores inIf 5 as SRC_IF with DST_IF
		// -1, and direction 1 the reverse, as the cloud test expects.
		c.setFlowDirection(direction);
		c.setTrafficType((short) 0);
		c.setLogStatus("OK");
		return c;
	}

	/** A record of IPv4 source and destination, ports, protocol, bytes, packets, switched times, interfaces. */
	private static TemplateRecord template()
	{
		// Field ids paired with byte lengths in the same order. The lengths 4+4+2+2+1+4+4+4+4+2+2
		// add up to the 33 bytes record() allocates.
		return new TemplateRecord(256, new long[] {8, 12, 7, 11, 4, 1, 2, 22, 21, 10, 14}, new long[] {4, 4, 2, 2, 1, 4, 4, 4, 4, 2, 2});
	}

	private static byte[] record(int src, int dst, int dport, int octets)
	{
		// Fields are written big-endian in the template's order. The port 50000 becomes a negative
		// Java short but keeps the same two bytes on the wire.
		return ByteBuffer.allocate(33).putInt(src).putInt(dst).putShort((short) 50000).putShort((short) dport).put((byte) 6)
				.putInt(octets).putInt(5).putInt(99000).putInt(100000).putShort((short) 3).putShort((short) 4).array();
	}

	@Test
	void theDatabaseInUseGivesTheRowFormat()
	{
		// With no VW database the shared formatter is the PostgreSQL one. setFSInstance re-reads
		// the VW flag, and the finally block restores both because other tests use the shared
		// formatter.
		assertTrue(NetFlowUtil.getInstance().getFSInstance() instanceof FlowStringPostgres);
		VWEngine.getInstance().setIsVWDB(true);
		try {
			NetFlowUtil.getInstance().setFSInstance();
			assertTrue(NetFlowUtil.getInstance().getFSInstance() instanceof FlowStringVW);
		} finally {
			VWEngine.getInstance().setIsVWDB(false);
			NetFlowUtil.getInstance().setFSInstance();
		}
		assertTrue(NetFlowUtil.getInstance().getFSInstance() instanceof FlowStringPostgres);
	}

	@Test
	void v5RowsInEachFormat() throws Exception
	{
		V5_Flow web = v5(0x0a000001L, 0x0a000002L, 40000, 80, 6, 1500);
		V5_Flow dns = v5(0xc0a80105L, 0x08080808L, 5353, 53, 17, 120);
		// Sorted by octets, the web flow (6/80, HTTP 100) comes before DNS (17/53, application
		// 101).
		List<String> loaded = load("NetFlowRaw", "NetFlowRaw_1_20240301101000", rows(NetFlowUtil.getInstance().getFSInstance(), web, dns),
				"select host(SRC_ADDR_ID), APP_ID, OCTETS, to_char(FLOW_START_TIME, 'YYYY-MM-DD HH24:MI:SS') from # order by OCTETS desc");
		assertEquals("10.0.0.1|100|1500|" + START, loaded.get(0));
		assertEquals("192.168.1.5|101|120|" + START, loaded.get(1));
		// MSSQL rows have 30 columns with IPv4 addresses as eight hex digits: source at index 1,
		// next hop at 20. MySQL rows have 22 columns and VW rows 30, both writing the source as an
		// unsigned decimal.
		String[] mssql = rows(new FlowStringMssql(), web).get(0).split(",");
		assertEquals(30, mssql.length);
		assertEquals("0a000001", mssql[1]);
		assertEquals("0a0000fe", mssql[20]);
		String[] mysql = rows(new FlowStringMySql(), web).get(0).split(",");
		assertEquals(22, mysql.length);
		assertEquals("167772161", mysql[1]);
		String[] vw = rows(new FlowStringVW(), dns).get(0).split(",");
		assertEquals(30, vw.length);
		assertEquals("3232235781", vw[1]);
	}

	@Test
	void sFlowRowsCountTheSampledVolume() throws Exception
	{
		SFlowSample web = sample("10.1.1.1", "10.1.1.2", 80, 0x0a000063L);
		SFlowSample alt = sample("10.1.1.3", "10.1.1.4", 8080, 0x0a000064L);
		// DOUBLECOUNTTRAFFIC is a static set, so the address stays listed for the rest of the run.
		SFPacket.DOUBLECOUNTTRAFFIC.add("10.0.0.100");
		List<String> loaded = load("NetFlowRaw", "NetFlowRaw_2_20240301101000", rows(NetFlowUtil.getInstance().getFSInstance(), web, alt),
				"select host(SRC_ADDR_ID), APP_ID, OCTETS, SRC_NAME from # order by OCTETS desc");
		// 512000 is 1000 bytes × skip count 512; SRC_NAME holds the source MAC written with
		// colons.
		assertEquals("10.1.1.1|100|512000|00:1a:2b:3c:4d:5e", loaded.get(0));
		// the second router reports each flow twice, so half its volume counts; its port is in a span
		assertEquals("10.1.1.3|102|256000|00:1a:2b:3c:4d:5e", loaded.get(1));
		String[] mssql = rows(new FlowStringMssql(), web).get(0).split(",");
		assertEquals(30, mssql.length);
		assertEquals("0a090909", mssql[20]);
		assertEquals(22, rows(new FlowStringMySql(), web).get(0).split(",").length);
	}

	@Test
	void cloudRowsAddDirectionTrafficTypeAndStatus() throws Exception
	{
		List<String> loaded = load("CLOUD_FLOW", "CloudFlowRaw_3_20240301101000", rows(NetFlowUtil.getInstance().getFSInstance(), cloud("172.31.0.10", 80, (short) 0), cloud("172.31.0.11", 53, (short) 1)),
				"select host(SRC_ADDR_ID), SRC_IF, DST_IF, LOG_STATUS from # order by SRC_ADDR_ID");
		// Ordered by source: direction 0 puts interface 5 in SRC_IF, direction 1 puts it in
		// DST_IF, and -1 fills the other column.
		assertEquals("172.31.0.10|5|-1|OK", loaded.get(0));
		assertEquals("172.31.0.11|-1|5|OK", loaded.get(1));
		String[] mssql = rows(new FlowStringMssql(), cloud("172.31.0.10", 80, (short) 0)).get(0).split(",");
		// Cloud rows have 33 MSSQL columns, three more than flow rows.
		assertEquals(33, mssql.length);
		assertEquals("ac1f000a", mssql[1]);
	}

	@Test
	void v9AndIpfixRecordsFollowTheTableDefinition() throws Exception
	{
		// Both records use the same template. START, which is T - 1000, equals the last argument T
		// - 100000 plus the record's 99000.
		V9_Flow v9 = new V9_Flow(template(), record(0x0a000005, 0x0a000006, 80, 900), 0, T, T - 100000);
		IPFIX_Flow ipfix = new IPFIX_Flow(template(), record(0x0a000007, 0x0a000008, 53, 300), 0, T, T - 100000);
		// Only the v9 flow gets a cloud, so the IPFIX row's SRC_CLOUD is null.
		v9.src_cloud = "AWS";
		// the interface ids the collector gave the records' ifIndexes 3 and 4
		v9.inIfID = ipfix.inIfID = 11;
		v9.outIfID = ipfix.outIfID = 12;
		List<String> loaded = load("NetFlowRaw", "NetFlowRaw_4_20240301101000", rows(NetFlowUtil.getInstance().getFSInstance(), v9, ipfix),
				"select host(SRC_ADDR_ID) || '/' || UID, APP_ID, OCTETS || '/' || SRC_IF || '/' || DST_IF || '/' || SRC_CLOUD, to_char(FLOW_START_TIME, 'YYYY-MM-DD HH24:MI:SS') from # order by UID");
		// UID is the 7001 or 7002 passed in rows(), which orders the v9 row first.
		assertEquals("10.0.0.5/7001|100|900/11/12/AWS|" + START, loaded.get(0));
		// the IPFIX record's protocol is TCP, so port 53 has no application but the catch-all
		assertEquals("10.0.0.7/7002|-1|300/11/12/null|" + START, loaded.get(1));
		NFTableDef raw = NFTableQueryInfo.getInstance().getTableDef("NetFlowRaw");
		try {
			// The shared NetFlowRaw definition is switched to MSSQL for this check. The finally
			// block sets it back to PSQL so later tests still load PostgreSQL rows.
			raw.reinit("MSSQL");
			String[] mssql = rows(new FlowStringMssql(), v9).get(0).split(",");
			assertEquals(30, mssql.length);
			assertEquals("0a000005", mssql[1]);
			// The template carries no next hop, so column 20 is all zeros.
			assertEquals("00000000", mssql[20]);
		} finally {
			raw.reinit("PSQL");
		}
	}
}
