package com.adventnet.netflow.flow.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.appflow.AppFlowPostgresQueryGenerator;
import com.adventnet.netflow.appflow.AppFlowQueryGenerator;
import com.adventnet.netflow.flow.packets.FlowStringPostgres;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.netflow.vectorwise.VWStartTask;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Without the VW licence raw storage stays in the product database; behind it, switching back
 * from VW closes the open raw tables and keeps the default writer and report SQL, and a start
 * while VW is marked shut down does nothing.
 */
class VWServiceUtilTest
{
	@Test
	void rawStorageStaysInTheProductDatabaseUnlessVWIsLicensedAndStarted() throws Exception
	{
		TestDatabase.setUp();
		// The dbType property picks the Postgres variants that the instanceof checks expect.
		System.setProperty("dbType", "postgres");
		VWServiceUtil vw = VWServiceUtil.getInstance();
		assertFalse(vw.isVWAddonEnabled());
		// Without the licence, the default switch leaves isVWDB false and keeps the Postgres
		// writer and query generator.
		vw.changeRawToDefault();
		assertFalse(VWServiceUtil.isVWDB());
		assertTrue(NetFlowUtil.getInstance().getFSInstance() instanceof FlowStringPostgres);
		assertTrue(AppFlowQueryGenerator.getInstance() instanceof AppFlowPostgresQueryGenerator);

		LicenseFrameWorkAPI licence = LicenseFrameWorkAPI.getInstance();
		licence.grantForTest("Vectorwise");
		licence.setAllowedModuleCountForTest(10, 50);
		try {
			assertTrue(vw.isVWAddonEnabled());
			try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
				// An open raw table row, with END_INDEX -1, for switchOverVWDB to close.
				st.execute("insert into RawMetaTable values (1709288400000, -1, 'NetFlowRaw_9_20240301100000', 9)");
			}
			// The vwstop switch returns false here and closes the open row, so the count of open
			// tables drops to 0 while the Postgres writer stays.
			assertFalse(vw.switchOverVWDB("vwstop"));
			assertEquals("0", DBQueryUtil.getInstance().executeQueryForSingleValue("select count(*) from RawMetaTable where END_INDEX = -1", null));
			assertTrue(NetFlowUtil.getInstance().getFSInstance() instanceof FlowStringPostgres);

			// VW is marked shut down, so the start task leaves the database as the product one.
			assertTrue(vw.isVWShutdown());
			new VWStartTask().run();
			assertFalse(VWServiceUtil.isVWDB());
		} finally {
			licence.resetForTest();
		}
	}
}
