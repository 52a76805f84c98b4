/*
 * Walks CstoreUtil through its checks. performCStoreChecks returns a message key that moves from
 * err1 to err4 to err8 as the licence type and the CstoreRaw grant are supplied. Only after
 * cstoreVersion is set does initializeCstore switch raw storage over, changing static state: the
 * protocol-map table name, the enabled system property, the FlowString instance and NetFlowRaw's
 * DDL. Everything lives in singletons and statics, so the finally block undoes it before the
 * closing assertions.
 */
package com.adventnet.netflow.cstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.flow.packets.FlowString;
import com.adventnet.netflow.flow.util.NetFlowTables;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.meta.NFTableDef;
import com.adventnet.netflow.meta.NFTableQueryInfo;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import org.junit.jupiter.api.Test;

/**
 * The column store stays off without its licence and without the extension; behind the licence,
 * with the extension's version known, raw storage turns to it, and a lost licence turns it back.
 */
class CstoreUtilTest
{
	@Test
	void rawStorageTurnsToTheColumnStoreOnlyBehindItsLicence() throws Exception
	{
		TestDatabase.setUp();
		NFTableDef raw = NFTableQueryInfo.getInstance().getTableDef("NetFlowRaw");
		// Before any switch, NetFlowRaw's DDL for PSQL is a plain table.
		assertTrue(raw.getCreateTableQuery("PSQL").contains("CREATE TABLE"));
		CstoreUtil cstore = CstoreUtil.getInstance();
		cstore.initializeCstore();
		assertFalse(CstoreUtil.isCstoreRaw() || CstoreUtil.isCstoreDPI());
		// Both versions read "NA" while no extension version is known.
		assertEquals("NA", cstore.getCstoreVersion());
		assertEquals("NA", cstore.getHighPerfVersion());
		assertEquals("nfa.cstore.install.err1", cstore.performCStoreChecks());

		LicenseUtil.getInstance().setLicenseTypeForTest("Professional");
		LicenseFrameWorkAPI licence = LicenseFrameWorkAPI.getInstance();
		try {
			assertEquals("nfa.cstore.install.err4", cstore.performCStoreChecks());
			licence.grantForTest("CstoreRaw");
			assertEquals("nfa.cstore.install.err8", cstore.performCStoreChecks());

			// A static field, so it stays in force until set back in the finally block.
			CstoreUtil.cstoreVersion = "1.7";
			// This instance is kept to show that initialization builds a new FlowString.
			FlowString before = NetFlowUtil.getInstance().getFSInstance();
			cstore.initializeCstore();
			assertTrue(CstoreUtil.isCstoreRaw());
			assertEquals("ProtocolMap_Cstore", NetFlowTables.protoMapTable);
			assertEquals("true", NetFlowUtil.getInstance().getSystemProp(CstoreUtil.CSTORE_ENABLED_STR));
			assertNotSame(before, NetFlowUtil.getInstance().getFSInstance());
			// A foreign table means rows now go through the column-store extension.
			assertTrue(raw.getCreateTableQuery("PSQL").startsWith("CREATE FOREIGN TABLE"));
		} finally {
			// The licence and type are reset before checkAndDisableCstore runs, so that call finds
			// the licence gone and switches back.
			licence.resetForTest();
			LicenseUtil.getInstance().setLicenseTypeForTest("Free");
			cstore.checkAndDisableCstore();
			// Without this, any later initializeCstore in the same JVM would see a version and
			// switch again.
			CstoreUtil.cstoreVersion = "NA";
		}
		assertFalse(CstoreUtil.isCstoreRaw());
		assertEquals("false", NetFlowUtil.getInstance().getSystemProp(CstoreUtil.CSTORE_ENABLED_STR));
		assertTrue(raw.getCreateTableQuery("PSQL").contains("CREATE TABLE"));
	}
}
