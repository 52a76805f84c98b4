package com.adventnet.netflow.flow.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nba.engine.NbaEngine;
import com.adventnet.netflow.TestDatabase;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class NbaServiceUtilTest
{
	static void sql(String stmt) throws Exception
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			st.execute(stmt);
		}
	}

	@Test
	void engineStartsBehindTheLicenceAndMovesThroughItsStates() throws Exception
	{
		TestDatabase.setUp();
		sql("DELETE FROM EngineParameter");
		sql("INSERT INTO EngineParameter VALUES ('ALLOWED_USER_ROLES', 'Administrator'), ('isNBAShutdown', 'true')");
		NbaEngine engine = NbaEngine.getInstance();
		try {
			NbaServiceUtil.loadNBACtlgs();
			assertEquals("Administrator", NbaServiceUtil.getNbaUserRole());
			assertFalse(NbaServiceUtil.startNbaEngine());
			assertEquals(NbaEngine.NOT_BUILT, engine.getState());

			sql("UPDATE EngineParameter SET PVALUE = 'false' WHERE NAME = 'isNBAShutdown'");
			NbaServiceUtil.loadNBACtlgs();
			assertFalse(NbaServiceUtil.startNbaEngine("flows"));
			assertEquals(NbaEngine.NOT_BUILT, engine.getState());
			assertNull(engine.getSession("flows"));

			LicenseFrameWorkAPI.getInstance().grantForTest("NBA");
			assertTrue(NbaServiceUtil.startNbaEngine("flows"));
			assertEquals(2L, engine.getState());
			assertNotNull(engine.getSession("flows"));
			assertTrue(NbaServiceUtil.blockNbaEngine());
			assertEquals(3L, engine.getState());
			assertTrue(NbaServiceUtil.UnblockNbaEngine());
			NbaServiceUtil.stopNbaEngine();
			assertFalse(NbaServiceUtil.isNbaEngineRunning());
			assertEquals(NbaEngine.STOPPED, engine.getState());
			assertNull(engine.getSession("flows"));
			assertFalse(NbaServiceUtil.blockNbaEngine());
			NbaServiceUtil.unloadNBACtlgs();
		} finally {
			LicenseFrameWorkAPI.getInstance().resetForTest();
		}
	}
}
