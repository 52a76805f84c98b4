/*
 * Runs a RawDataLoader on its own daemon thread and queues raw files for it. A good file loads
 * into a per-router raw table with its indexes. A file that fails, through bad content or a
 * bulk-copy command that exits nonzero, ends in the unloaded-files folder under a prefixed name.
 * The test waits for each file to leave the temp folder before checking, and ends by setting the
 * shutdown flag and joining the thread.
 */
package com.adventnet.netflow.flow.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nba.util.NbaUtil;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.flow.packets.V5_Flow;
import com.adventnet.netflow.meta.NFTableDef;
import com.adventnet.netflow.meta.NFTableQueryInfo;
import com.adventnet.netflow.utils.CustomStrBuilder;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Raw files queued to a loader thread end in their table, or, when they fail to load, among the
 * unloaded files; either way they leave the temp folder.
 */
class RawDataLoaderTest
{
	private static final File TMP = new File(System.getProperty("server.home"), "tmp");
	private static final File UNLOADED = new File(System.getProperty("server.home"), "NFAFiles/NFA_Raw_UnloadedFiles");

	@BeforeAll
	static void database() throws Exception
	{
		TestDatabase.setUp();
		// With this property set, failed files are moved to UNLOADED, where the test looks for
		// them.
		System.setProperty("NFA.moveRawUnloadedFiles", "true");
		TMP.mkdirs();
	}

	/**
	 * Writes one UDP flow row per octet value, formatted by NetFlowUtil's flow string writer and
	 * stamped with the current time.
	 */
	private static File rawFile(String name, long... octets) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		CustomStrBuilder sb = new CustomStrBuilder(300);
		for (long o : octets) {
			V5_Flow f = new V5_Flow();
			f.src_addr = 0x0a000001L;
			f.dst_addr = 0x0a000002L;
			f.protocol = 17;
			f.dOctets = o;
			f.flowTime = f.actualFlowStTime = f.actualFlowEdTime = System.currentTimeMillis();
			// The builder is reused, so it is cleared before each flow.
			sb.clear();
			NetFlowUtil.getInstance().getFSInstance().getFlowString(f, sb);
			rows.add(sb.toString());
		}
		File file = new File(TMP, name);
		Files.write(file.toPath(), rows);
		return file;
	}

	private static void waitGone(File file) throws Exception
	{
		// Polls up to 100 times every 100 ms, about ten seconds, since the loader works on its own
		// thread.
		for (int i = 0; i < 100 && file.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(file.exists(), file + " is still there");
	}

	@Test
	void queuedFilesAreLoadedOrSetAsideAndTheLoaderStops() throws Exception
	{
		NFTableDef def = NFTableQueryInfo.getInstance().getTableDef("NetFlowRaw");
		String table = "NetFlowRaw_9_20240301120000";
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			// Runs the raw definition's postgres create statement, with the table name swapped for
			// this router's table.
			st.execute(NbaUtil.findAndReplace(def.getCreateTableQuery("PSQL"), def.getTableName(), table));
		}
		// Drop statements come first, then the creation of the three indexes that the check below
		// counts.
		String[] indexQry = {" DROP INDEX IF EXISTS " + table + "_IDX1; DROP INDEX IF EXISTS " + table + "_IDX2; DROP INDEX IF EXISTS " + table + "_IDX3;",
			" CREATE INDEX " + table + "_IDX1 ON " + table + " (COLLECTION_TIME); CREATE INDEX " + table + "_IDX2 ON " + table + " (SRC_IF); CREATE INDEX " + table + "_IDX3 ON " + table + " (DST_IF);"};
		RawDataLoader loader = new RawDataLoader("Raw_RawDataLoader");
		Thread thread = new Thread(loader, "Raw_RDLThread1");
		thread.setDaemon(true);
		thread.start();

		File good = rawFile("flow_log_0_1_167772169_1_1709290000000.txt", 500, 700);
		loader.addRawFileQueue(new RawDataFileInfo(9L, "10.0.0.9", table, good, indexQry, "RawLoadError.txt", false));
		waitGone(good);
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			try (ResultSet rs = st.executeQuery("select count(*), sum(OCTETS) from " + table)) {
				rs.next();
				assertEquals(2, rs.getInt(1));
				// Two flows of 500 and 700 octets give count 2 and sum 1200.
				assertEquals(1200, rs.getLong(2));
			}
			try (ResultSet rs = st.executeQuery("select count(*) from pg_indexes where tablename = '" + table.toLowerCase() + "'")) {
				rs.next();
				assertEquals(3, rs.getInt(1));
			}
		}
		// No load for router 9 is left in progress once the file is gone.
		assertFalse(loader.isLoadingRaw(9L));

		File bad = new File(TMP, "flow_log_0_1_167772169_0_1709290060000.txt");
		Files.write(bad.toPath(), List.of("-1,not-an-address"));
		loader.addRawFileQueue(new RawDataFileInfo(9L, "10.0.0.9", table, bad, indexQry, "RawLoadError.txt", false));
		waitGone(bad);
		// The moved file keeps its name after an added prefix and underscore, so it is found by
		// suffix.
		String[] moved = UNLOADED.list((dir, name) -> name.endsWith("_" + bad.getName()));
		assertEquals(1, moved.length);
		// Deleted so that a later search by suffix finds only its own file.
		new File(UNLOADED, moved[0]).delete();

		// through bcp, a load that exits with an error status sets the file aside as well
		NetFlowUtil.dbType = 1;
		// dbType 1 routes the load through bcp, and the command false exits with status 1, so the
		// load fails; both values are restored in finally.
		FileConstants.BCP_EXE = "false";
		try {
			File failed = rawFile("flow_log_0_1_167772169_1_1709290120000.txt", 500);
			loader.addRawFileQueue(new RawDataFileInfo(9L, "10.0.0.9", table, failed, indexQry, "RawLoadError.txt", false));
			waitGone(failed);
			String[] setAside = UNLOADED.list((dir, name) -> name.endsWith("_" + failed.getName()));
			assertEquals(1, setAside.length);
			new File(UNLOADED, setAside[0]).delete();
		} finally {
			NetFlowUtil.dbType = 0;
			FileConstants.BCP_EXE = "bcp";
		}

		loader.setShutDownFlag(true);
		// Waits at most five seconds for the loader's loop to see the flag.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
