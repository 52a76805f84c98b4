/*
 * Loads the cloud ranges into a TreeMap keyed by start address when the singleton is first made;
 * lookups made before getInstance has run find no ranges.
 */
package com.adventnet.la;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Names the cloud service behind a public address: the ranges of table CloudNameIPRange, read
 * once when the instance is made.
 */
public class LaUtil
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
	private static LaUtil laUtil = null;

	/* START_IP -> {END_IP, CLOUD_NAME, CLOUD_CAT} */
	private static TreeMap<Long, Object[]> cloudRanges = new TreeMap<Long, Object[]>();

	private LaUtil()
	{
		try {
			Iterator itr = DataAccess.get("CloudNameIPRange", null).getRows("CloudNameIPRange");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				// A repeated START_IP keeps the row read last.
				cloudRanges.put((Long) row.get("START_IP"), new Object[] {row.get("END_IP"), row.get("CLOUD_NAME"), row.get("CLOUD_CAT")});
			}
		} catch (Exception e) {
			// Rows read before the failure stay in the map.
			nfLogger.warning("Cloud name ranges not loaded : " + e);
		}
	}

	public static synchronized LaUtil getInstance()
	{
		if (laUtil == null) {
			laUtil = new LaUtil();
		}
		return laUtil;
	}

	/**
	 * Puts CLOUD_NAME and CLOUD_CAT of the range holding the address (its number as decimal text)
	 * into dataDest; leaves it as it is when no range holds it.
	 */
	public static void populateCloudNameAndCategory(Hashtable dataDest, String ipLong)
	{
		// Throws NumberFormatException when ipLong is not decimal text.
		long addr = Long.parseLong(ipLong);
		// Only the range with the greatest start at or below the address is checked, so ranges are
		// taken not to overlap.
		Map.Entry<Long, Object[]> range = cloudRanges.floorEntry(addr);
		// Example: with ranges 100-199 and 300-399, address 250 finds the 100 range but lies past
		// 199, so nothing is set.
		if (range != null && addr <= (Long) range.getValue()[0]) {
			dataDest.put("CLOUD_NAME", range.getValue()[1]);
			dataDest.put("CLOUD_CAT", range.getValue()[2]);
		}
	}
}
