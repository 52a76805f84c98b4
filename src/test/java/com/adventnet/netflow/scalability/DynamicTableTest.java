/*
 * Checks that DynamicTable.createNewTable makes, for each data space, every per-space table
 * together with one NFA_MetaTable row naming it. A second call, with the name in other letter case
 * and an existing space, must add nothing. The insert into SrcIf10Min_dtb shows the created table
 * takes the expected columns.
 */
package com.adventnet.netflow.scalability;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class DynamicTableTest
{
	@Test
	void eachTemplateGetsOneTableAndMetaRowPerDataSpace() throws Exception
	{
		TestDatabase.setUp();
		DynamicTable.getInstance().createNewTable("dataspace", new String[] {"dta", "dtb"});
		// Repeats dta with a differently cased name; the exact six rows read below show it adds no
		// duplicates.
		DynamicTable.getInstance().createNewTable("DataSpace", new String[] {"dta"});
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			st.execute("INSERT INTO SrcIf10Min_dtb (ID, INTERFACE_ID, OCTETS, PACKETS, COLLECTION_TIME) VALUES (1, 7, 100, 1, now())");
			ResultSet rs = st.executeQuery("SELECT TABLE_NAME, LOOKUP_TABLENAME, END_INDEX, DATASPACE FROM NFA_MetaTable WHERE DATASPACE IN ('dta', 'dtb') ORDER BY 4, 1");
			// Ordered by data space, then table: base table, lookup table with the _space suffix,
			// END_INDEX -1 and the space.
			String[] expected = {"Conversation10Min Conversation10Min_dta -1 dta", "DstIf10Min DstIf10Min_dta -1 dta", "SrcIf10Min SrcIf10Min_dta -1 dta",
				"Conversation10Min Conversation10Min_dtb -1 dtb", "DstIf10Min DstIf10Min_dtb -1 dtb", "SrcIf10Min SrcIf10Min_dtb -1 dtb"};
			for (String row : expected) {
				rs.next();
				assertEquals(row, rs.getString(1) + " " + rs.getString(2) + " " + rs.getLong(3) + " " + rs.getString(4));
			}
			assertEquals(false, rs.next());
		}
	}
}
