/*
 * Checks NFTableQueryInfo's table definitions. Each gives create statements for MSSQL, Vectorwise,
 * MySQL and PostgreSQL. The PostgreSQL statement, run under a renamed table, must make as many
 * columns as the definition lists. Disabling a column drops it from the statement and from the
 * column list until it is enabled again, and router flow types map to their base definitions.
 */
package com.adventnet.netflow.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nba.util.NbaUtil;
import com.adventnet.netflow.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NFTableDefTest
{
	@BeforeAll
	static void database() throws Exception
	{
		TestDatabase.setUp();
	}

	private static int columnCount(Statement st, String table) throws Exception
	{
		// PostgreSQL stores unquoted names in lower case, so the name is lowered before matching
		// information_schema.
		try (ResultSet rs = st.executeQuery("select count(*) from information_schema.columns where table_name = '" + table.toLowerCase() + "'")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void eachDefinitionGivesEachDialectsTableAndThePostgresOneCreatesIt() throws Exception
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			for (String name : new String[] {"NetFlowRaw", "CLOUD_FLOW", "WLC-Flow", "ART_Flow", "HTTP_URL_Flow"}) {
				NFTableDef def = NFTableQueryInfo.getInstance().getTableDef(name);
				String mssql = def.getCreateTableQuery("MSSQL");
				assertTrue(mssql.startsWith(" IF NOT EXISTS (select * from sysobjects where name='" + def.getTableName() + "'"), mssql);
				// VW gives the Vectorwise form, which ends with its structure clause.
				assertTrue(def.getCreateTableQuery("VW").endsWith(" ) with structure=vectorwise"));
				String mysql = def.getCreateTableQuery("MYSQL");
				assertTrue(mysql.startsWith(" CREATE TABLE IF NOT EXISTS " + def.getTableName() + " ("));
				if (name.equals("NetFlowRaw")) {
					// MySQL raw rows stop at the IPv6 column
					assertTrue(mysql.contains("IPV6_FLAG BIGINT,INDEX(SRC_IF),INDEX(DST_IF),INDEX(COLLECTION_TIME))") && !mysql.contains("SRC_CLOUD"), mysql);
				}
				String psql = def.getCreateTableQuery("PSQL");
				// The hyphen in WLC-Flow's table name is replaced, since it cannot stand in an
				// unquoted identifier; the suffix gives a fresh table name.
				String table = def.getTableName().replace('-', '_') + "_7_20240301101010";
				st.execute(NbaUtil.findAndReplace(psql, def.getTableName(), table));
				// The created table's column count must equal the length of the definition's
				// column list.
				assertEquals(def.getTableColumns().length, columnCount(st, table), name);
			}
			assertEquals(30, columnCount(st, "NetFlowRaw_7_20240301101010"));
			// The cloud definition's table is named CloudFlowRaw and has three columns more than
			// the raw one.
			assertEquals(33, columnCount(st, "CloudFlowRaw_7_20240301101010"));
			try (ResultSet rs = st.executeQuery("select count(*) from pg_indexes where tablename = 'netflowraw_7_20240301101010'")) {
				rs.next();
				assertEquals(3, rs.getInt(1));
			}
		}
	}

	@Test
	void aDisabledColumnIsLeftOutUntilEnabled()
	{
		NFTableDef def = NFTableQueryInfo.getInstance().getTableDef("ART_Flow");
		Long seq = def.getColumn("RESPONSES").getId();
		int columns = def.getTableColumns().length;
		// Disabling is per dialect, yet getTableColumns, which takes no dialect, shrinks by one
		// too.
		def.disableColumn(seq, "PSQL");
		assertFalse(def.getCreateTableQuery("PSQL").contains("RESPONSES"));
		assertEquals(columns - 1, def.getTableColumns().length);
		def.enableColumn(seq, "PSQL");
		// Enabling puts the column back as a BIGINT.
		assertTrue(def.getCreateTableQuery("PSQL").contains(",RESPONSES BIGINT"));
		assertEquals("RESPONSES", def.getColumn("RESPONSES").getName());
	}

	@Test
	void routersGetTheBaseTableOfTheirFlowType()
	{
		NFTableQueryInfo info = NFTableQueryInfo.getInstance();
		assertEquals("CLOUD_FLOW", info.getRouterNFTable(NFTableDef.CLOUD_FLOW_DEVICE).getName());
		assertEquals("WLC-Flow", info.getRouterNFTable(NFTableDef.WLC_ROUTER).getName());
		assertEquals("AVC_Flow", info.getRouterNFTable(NFTableDef.AVC_ROUTER).getName());
		assertEquals("RawMetaTable", info.getMetaTableList()[0].getMetaTableName());
		// The first meta table is the raw one, and it counts flows.
		assertTrue(info.getMetaTableList()[0].isCountFlows());
	}
}
