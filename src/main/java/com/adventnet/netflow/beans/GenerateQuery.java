/*
 * Finds the raw flow tables that overlap a time range, either for one router through its own SQL
 * or for a list of interfaces through AvcDBQueryUtil. Both paths then call getTable, which passes
 * the ordered map to MediaServerUtil.getTableOrView with the TempRaw_ prefix and
 * MediaNetQueryGenerator's create statement for that name.
 */
package com.adventnet.netflow.beans;

import com.adventnet.netflow.avc.AvcDBQueryUtil;
import com.adventnet.netflow.medianet.MediaNetQueryGenerator;
import com.adventnet.netflow.medianet.MediaServerUtil;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Vector;

/**
 * The raw flow table of a router (or of interfaces' routers) for a time range: the one table
 * RawMetaTable lists, or a TempRaw_ view over several that the caller drops; null for none.
 */
public class GenerateQuery
{
	private static final String META_TABLE = "RawMetaTable";
	private static GenerateQuery generateQuery = null;

	public static synchronized GenerateQuery getInstance()
	{
		if (generateQuery == null) {
			generateQuery = new GenerateQuery();
		}
		return generateQuery;
	}

	public String getCurrentNetFlowRawTable(String routerId, long startTime, long endTime)
	{
		LinkedList whereCri = new LinkedList();
		// Long.valueOf throws NumberFormatException for a router id that is not numeric, before
		// any query runs. The id is bound as a parameter, while the times are concatenated as
		// plain longs.
		whereCri.add(Long.valueOf(routerId));
		// This keeps tables that overlap the range. Take a range of 100 to 200: it keeps a table
		// spanning 50 to 150 and an open table (END_INDEX -1) starting at 180, and drops one that
		// ended at 90. Ordering by START_INDEX hands the tables over in time order.
		String qry = "SELECT LOOKUP_TABLENAME, DEVICE_ID from " + META_TABLE + " where DEVICE_ID = ? and START_INDEX <= " + endTime
			+ " and (END_INDEX = -1 OR END_INDEX >= " + startTime + ") order by START_INDEX, END_INDEX";
		return getTable(MediaServerUtil.getInstance().executeQueryForMetaTable(qry, whereCri));
	}

	public String getCurrentNetFlowRaw(Vector ifIndexes, long startTime, long endTime)
	{
		return getTable(AvcDBQueryUtil.getInstance().getTablesFromMetaTable(ifIndexes, startTime, endTime, META_TABLE));
	}

	private String getTable(final LinkedHashMap tables)
	{
		return MediaServerUtil.getInstance().getTableOrView(tables, "TempRaw_", name -> MediaNetQueryGenerator.getInstance().getMediaNetTempCreateTableQuery(name, tables));
	}
}
