package com.adventnet.netflow.flow.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AutoDNSThreadTest
{
	@Test
	void resolvesTheAddressesOfTheOpenConversationTables() throws Exception
	{
		System.setProperty("dbType", "postgres");
		TestDatabase.setUp();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			// the meta table and the 10-minute conversation tables, as the 10-minute dump names them
			st.execute("CREATE TABLE IF NOT EXISTS NFA_MetaTable (TABLE_NAME VARCHAR(100), START_INDEX BIGINT, END_INDEX BIGINT, LOOKUP_TABLENAME VARCHAR(200), DATASPACE VARCHAR(50))");
			// Conversation10Min_0 has END_INDEX 5 and counts as closed, so it is never created. _1
			// and _2 have END_INDEX -1 and are open.
			st.execute("insert into NFA_MetaTable values ('Conversation10Min', 0, 5, 'Conversation10Min_0', '0'), ('Conversation10Min', 0, -1, 'Conversation10Min_1', '1'), ('Conversation10Min', 0, -1, 'Conversation10Min_2', '2')");
			st.execute("CREATE TABLE Conversation10Min_1 (ID BIGINT, src_addr_id INET, dst_addr_id INET)");
			st.execute("CREATE TABLE Conversation10Min_2 (ID BIGINT, src_addr_id INET, dst_addr_id INET)");
			st.execute("insert into Conversation10Min_1 values (1, '127.0.0.1', '192.0.2.1'), (2, '::1', '127.0.0.1')");
			st.execute("insert into Conversation10Min_2 values (3, '192.0.2.1', '127.0.0.1')");
		}
		AutoDNSThread autoDNS = AutoDNSThread.getInstance();
		autoDNS.setAutoDNSStatus(true);
		autoDNS.resumeAutoDNSThread();
		long end = System.currentTimeMillis() + 30000;
		// Waits until both IPv4 addresses are resolved, or 30 s have passed.
		while (AutoDNSThread.getresolvedMap().size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		Map resolved = AutoDNSThread.getresolvedMap();
		assertEquals(Set.of(2130706433L, 3221225985L), resolved.keySet());
		assertEquals("localhost", resolved.get(2130706433L));
		// kept for the reports
		assertEquals("localhost", DNSResolver.getInstance().getDNSName("127.0.0.1", false, false));
		// the view over the two open tables is dropped again
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select count(*) from information_schema.views where table_name like 'temptable%'")) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}
}
