/*
 * Exercises AppFlowQueryGenerator, the shared instance that writes app-flow report SQL for the
 * store chosen by the dbType property and the VWEngine flag. On PostgreSQL it fills two raw tables
 * and an AppFlow table, joins them through a temporary table over both raw tables, and runs the
 * URL, application, ungrouped and total queries. For MSSQL, MySQL and the VW store it only
 * inspects the SQL text. The VW flag and the instance are reset in finally.
 */
package com.adventnet.netflow.appflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nba.util.NbaUtil;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.flow.collector.VWServiceUtil;
import com.adventnet.netflow.meta.NFTableDef;
import com.adventnet.netflow.meta.NFTableQueryInfo;
import com.adventnet.netflow.vectorwise.VWEngine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The app-flow report SQL in the dialect of the store in use; on PostgreSQL it answers the flows
 * of an address grouped by URL and by application.
 */
class AppFlowQueryGeneratorTest
{
	/**
	 * Start of the query windows in milliseconds. The rows below are stamped T+60 s, T+120 s and
	 * T+180 s in epoch seconds, all inside T-60000 to T+600000.
	 */
	private static final long T = 1709288400000L;

	/**
	 * Each call replaces the shared instance, so callers get the generator for whichever dialect
	 * was set last.
	 */
	private static AppFlowQueryGenerator generator(String dbType)
	{
		System.setProperty("dbType", dbType);
		AppFlowQueryGenerator.getInstance().reinitAppFlowInstanceForVW();
		return AppFlowQueryGenerator.getInstance();
	}

	/**
	 * Binds params in order and renders each row as the column before sumColumn, an equals sign,
	 * and the long at sumColumn.
	 */
	private static List<String> run(Connection conn, String sql, LinkedList params, int sumColumn) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					rows.add(rs.getString(sumColumn - 1) + "=" + rs.getLong(sumColumn));
				}
			}
		}
		return rows;
	}

	@Test
	void reportSqlOfEachStoreAndThePostgresReportRuns() throws Exception
	{
		TestDatabase.setUp();
		AppFlowQueryGenerator pg = generator("postgres");
		NFTableDef def = NFTableQueryInfo.getInstance().getTableDef("NetFlowRaw");
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			st.execute(NbaUtil.findAndReplace(def.getCreateTableQuery("PSQL"), def.getTableName(), "AFRaw_1"));
			st.execute(NbaUtil.findAndReplace(def.getCreateTableQuery("PSQL"), def.getTableName(), "AFRaw_2"));
			st.execute("create table AppFlow_1 (UID BIGINT, HTTPREQURL VARCHAR(500), HTTPREQHOST VARCHAR(500), HTTPREQUSER VARCHAR(500), HTTPRESLEN VARCHAR(500), ROUNDTRIPTIME BIGINT, TRANSID BIGINT, CONID BIGINT, APPNAME VARCHAR(500))");
			String raw = " (UID, SRC_ADDR_ID, DST_ADDR_ID, SRC_IF, DST_IF, APP_ID, PROT_ID, OCTETS, PACKETS, COLLECTION_TIME) values ";
			st.execute("insert into AFRaw_1" + raw + "(1, '10.0.0.1', '10.0.0.2', 5001, 5002, 100, 6, 1000, 10, to_timestamp(1709288460)), (2, '10.0.0.1', '10.0.0.3', 5001, 5002, 100, 6, 500, 5, to_timestamp(1709288520))");
			st.execute("insert into AFRaw_2" + raw + "(3, '10.0.0.1', '10.0.0.4', 5001, 5002, 101, 6, 300, 3, to_timestamp(1709288580)), (4, '10.0.0.9', '10.0.0.2', 5001, 5002, 100, 6, 700, 7, to_timestamp(1709288580))");
			st.execute("insert into AppFlow_1 values (1, '/a', 'h', 'u', '10', 20, 1, 1, 'web'), (2, '/b', 'h', 'u', '10', 40, 2, 1, 'web'), (3, '/b', 'h', 'u', '10', 60, 3, 1, 'mail'), (4, '/a', 'h', 'u', '10', 60, 4, 1, 'web')");

			LinkedHashMap tables = new LinkedHashMap();
			tables.put("AFRaw_1", "");
			tables.put("AFRaw_2", "");
			st.execute(pg.getAppFlowTempCreateTableQuery("AFTemp", tables));
			LinkedList params = new LinkedList();
			// Adds interface 5001 to params and returns the matching clause; that same params list
			// then binds every query below.
			String ifs = pg.getIfIndexWhereClause(new Vector(Arrays.asList("5001")), "true", params);
			String byUrl = pg.getWholeAppQry("B.SRC_ADDR_ID", "10.0.0.1", "AppFlow_1", "AFTemp", T - 60000, T + 600000, ifs, "HTTPREQURL", "", false, 0, 0, null);
			// /a is UID 1 only, since UID 4 has another source, giving 1000. /b is UIDs 2 and 3:
			// 500 + 300 = 800.
			assertEquals(Arrays.asList("/a=1000", "/b=800"), run(conn, byUrl, params, 2));
			String byApp = pg.getWholeAppQry("B.SRC_ADDR_ID", "10.0.0.1", "AppFlow_1", "AFTemp", T - 60000, T + 600000, ifs, "APPNAME", "", false, 0, 0, null);
			// web is UIDs 1 and 2: 1000 + 500 = 1500. mail is UID 3: 300.
			assertEquals(Arrays.asList("web=1500", "mail=300"), run(conn, byApp, params, 2));
			String all = pg.getWholeAppQry("B.SRC_ADDR_ID", "10.0.0.1", "AppFlow_1", "AFTemp", T - 60000, T + 600000, ifs, "NONE", "", false, 0, 0, null);
			assertEquals(Arrays.asList("6=1000", "6=500", "6=300"), run(conn, all, params, 5));
			String total = pg.getTotalQuery("APPNAME", "web", "AFTemp", "AppFlow_1", T - 60000, T + 600000, ifs, false, 0, 0, null);
			try (PreparedStatement ps = conn.prepareStatement(total)) {
				ps.setObject(1, 5001L);
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					assertEquals(2200L, rs.getLong(1));
				}
			}
			st.execute(pg.getAppFlowDropQuery("AFTemp"));
		}

		String mssql = generator("mssql").getAppFlowTempCreateTableQuery("AFTemp", new LinkedHashMap(java.util.Collections.singletonMap("AFRaw_1", "")));
		assertTrue(mssql.contains("CREATE VIEW AFTemp"), mssql);
		AppFlowQueryGenerator mysql = generator("mysql");
		assertEquals("LIMIT 20 , 10", mysql.getLimitSuffix(20, 10));
		assertEquals("delete from APPFLOW_MetaTable where LOOKUP_TABLENAME = 'AFTemp'", mysql.getAppFlowDeleteQuery("AFTemp"));

		VWEngine.getInstance().setIsVWDB(true);
		try {
			AppFlowQueryGenerator vw = generator("postgres");
			String vwQry = vw.getWholeAppQry("B.SRC_ADDR_ID", "10.0.0.1", "AppFlow_1", "AFTemp", T, T, "SRC_IF in (?)", "APPNAME", "", true, 900, 1700, null);
			assertTrue(vwQry.contains("B.SRC_ADDR_ID = 167772161 ") && vwQry.contains("(hour(COLLECTION_TIME)*100+minute(COLLECTION_TIME)) >= 900"), vwQry);
			assertEquals("OFFSET 20 fetch next 10 rows only", vw.getLimitSuffix(20, 10));
		} finally {
			VWEngine.getInstance().setIsVWDB(false);
			AppFlowQueryGenerator.getInstance().reinitAppFlowInstanceForVW();
		}
		assertTrue(!VWServiceUtil.isVWDB());
	}
}
