/*
 * Sets up a test database with an open DPI raw table registered for agent 3, puts three files in
 * the DPI data folder and starts the column store. It then checks which files vanish and what was
 * summed, turns loading off, and shows that a new file is left in place.
 */
package com.adventnet.dpi.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.cstore.CstoreDPIUtil;
import com.adventnet.netflow.cstore.CstoreUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.nms.util.FileConstants;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * With the DPI licence and loading turned on, the DPI agents' text files are loaded into their
 * agent's open DPI raw table and removed; other files are removed unloaded; turned off, the
 * loader stops. The column store's tables are plain tables here (its extension is not).
 */
class DPIDataDumperTest
{
	/**
	 * A single CSV line in which %d takes the octet count, so each file's share of the summed
	 * OCTETS column can be told apart.
	 */
	private static final String ROW = "10.0.0.1,10.0.0.2,6,51000,443,443,%d,10,2024-03-01 10:00:00,2024-03-01 10:01:00,5,7,1,example.org,0,64,0,k1";

	private static File file(String name, long octets) throws Exception
	{
		File f = new File(FileConstants.DPI_DATA_DIR, name);
		Files.write(f.toPath(), Arrays.asList(String.format(ROW, octets)));
		return f;
	}

	private static boolean gone(File... files) throws Exception
	{
		// Polls every 100 ms for at most 100 rounds, about ten seconds, then reports whether every
		// file is gone; with no files given it returns true at once.
		for (int i = 0; i < 100 && Arrays.stream(files).anyMatch(File::exists); i++) {
			Thread.sleep(100);
		}
		return Arrays.stream(files).noneMatch(File::exists);
	}

	@Test
	void agentFilesLoadIntoTheirOpenTableWhileLoadingIsOn() throws Exception
	{
		TestDatabase.setUp();
		String table = "DPI_Raw_3_20240301100000";
		CstoreDPIUtil.getInstance().createDPIMetaTable();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			// Removing FOREIGN and the server clause turns the column store's table definition
			// into a plain table that the test database can create.
			st.execute(CstoreDPIUtil.getInstance().createDPIQry(table).replace("FOREIGN ", "").replace(CstoreUtil.CREATE_CSTORE_SERVER, ""));
			st.execute("insert into DPI_MetaTable values (1709287200000, -1, '" + table + "', 3, 'DPI')");
		}
		// The folder must exist before file() writes into it, since Files.write does not create
		// parent folders.
		new File(FileConstants.DPI_DATA_DIR).mkdirs();
		File loaded = file("3_a.txt", 1200);
		// Agent 8 has no registered table and a .csv file is not text, so both should be removed
		// without adding rows: the sum stays 1200 rather than 1310 (1200 + 50 + 60).
		File unknownAgent = file("8_a.txt", 50);
		File notText = file("3_b.csv", 60);
		NetFlowUtil.getInstance().updateSystemProp("DPI_ENABLED", "true");

		LicenseFrameWorkAPI.getInstance().setAllowedModuleCountForTest(20, 5);
		CstoreUtil.cstoreVersion = "1.7";
		try {
			CstoreUtil.getInstance().initializeCstore();
			assertTrue(CstoreUtil.isCstoreDPI() && DPIDataDumper.dpiEnabled);
			assertTrue(gone(loaded, unknownAgent, notText));
			assertEquals("1200", DBQueryUtil.getInstance().executeQueryForSingleValue("select sum(OCTETS) from " + table, null));

			DPIDataDumper.getInstance().setDPIDisableEnable(false);
			Thread.sleep(500);
			File later = file("3_c.txt", 70);
			Thread.sleep(1500);
			// This agent 3 file was written after loading was turned off and is still on disk 1.5
			// s later, so delete returning true shows that nothing consumed it.
			assertTrue(later.delete());
		} finally {
			LicenseFrameWorkAPI.getInstance().resetForTest();
			CstoreUtil.getInstance().checkAndDisableCstore();
			CstoreUtil.cstoreVersion = "NA";
			DPIDataDumper.getInstance().setDPIDisableEnable(false);
		}
		// Reached only if the test passed, this confirms that the finally block's
		// checkAndDisableCstore turned DPI in the column store off.
		assertFalse(CstoreUtil.isCstoreDPI());
	}
}
