/*
 * Takes the NBA engine through its states on a test database. The EngineParameter rows set the
 * user role and the shutdown flag, and a test licence grant decides whether a start may proceed.
 * Once the engine runs, a hand-built NetFlow v5 packet is decoded and must show up as a record in
 * the engine's session. The catalogs are loaded again after the flag changes so that the next
 * start attempt sees the new value. The licence grant is always reset in the finally block.
 */
package com.adventnet.netflow.flow.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nba.data.Record;
import com.adventnet.nba.engine.NbaEngine;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.alerting.AlertFilterCatalog;
import com.adventnet.netflow.cloudflow.vpc.utils.CloudFlowUtil;
import com.adventnet.netflow.flow.packets.V5_Packet;
import com.adventnet.netflow.flow.struct.Address;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.TRHandler;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class NbaServiceUtilTest
{
	/**
	 * Runs one statement on a new connection and closes the connection and statement afterwards;
	 * any result set is ignored.
	 */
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
		// Emptying the table first makes the two rows below the only parameters, so the role and
		// the shutdown flag are fixed whatever earlier tests left behind.
		sql("DELETE FROM EngineParameter");
		sql("INSERT INTO EngineParameter VALUES ('ALLOWED_USER_ROLES', 'Administrator'), ('isNBAShutdown', 'true')");
		NbaEngine engine = NbaEngine.getInstance();
		try {
			NbaServiceUtil.loadNBACtlgs();
			assertEquals("Administrator", NbaServiceUtil.getNbaUserRole());
			// With isNBAShutdown true the start returns false and the engine is never built.
			assertFalse(NbaServiceUtil.startNbaEngine());
			assertEquals(NbaEngine.NOT_BUILT, engine.getState());

			sql("UPDATE EngineParameter SET PVALUE = 'false' WHERE NAME = 'isNBAShutdown'");
			NbaServiceUtil.loadNBACtlgs();
			// The shutdown flag is off but there is no NBA licence yet, so the start still fails
			// and no session named flows is created.
			assertFalse(NbaServiceUtil.startNbaEngine("flows"));
			assertEquals(NbaEngine.NOT_BUILT, engine.getState());
			assertNull(engine.getSession("flows"));

			LicenseFrameWorkAPI.getInstance().grantForTest("NBA");
			assertTrue(NbaServiceUtil.startNbaEngine(NetFlowUtil.nbaSessionName));
			assertEquals(NbaEngine.RUNNING, engine.getState());

			// a v5 flow decoded (interfaces licensed, regions and alert rules loaded as the start does)
			// goes to the session as a record of its values
			LicenseFrameWorkAPI.getInstance().setAllowedModuleCountForTest(10, 2);
			CloudFlowUtil.getInstance();
			AlertFilterCatalog.getInstance().reinit();
			long now = System.currentTimeMillis();
			// The 24-byte header holds version 5, one record, a system uptime of 100000 ms and the
			// export time in whole seconds, then zeros. 24 plus one 48-byte record gives the 72
			// bytes, and these match the 24 and 48 passed to V5_Packet.
			ByteBuffer b = ByteBuffer.allocate(72).putShort((short) 5).putShort((short) 1).putInt(100000).putInt((int) (now / 1000)).putInt(0).putLong(0);
			b.putInt(0x0a000001).putInt(0x0a000002).putInt(0).putShort((short) 1).putShort((short) 2).putInt(3).putInt(1500).putInt(99000).putInt(99000);
			// Ports 40000 and 80, protocol 6 and type of service 16 follow; the trailing long
			// zeroes the AS numbers, masks and padding.
			b.putShort((short) 40000).putShort((short) 80).put((byte) 0).put((byte) 0x18).put((byte) 6).put((byte) 16).putLong(0);
			V5_Packet v5 = new V5_Packet(null, null, 0, TRHandler.getHandlerInstance(), 24, 48);
			v5.reinitPacket(new DatagramPacket(b.array(), 72, InetAddress.getByName("127.0.0.9"), 2055));
			v5.process();
			Record rec = engine.getSession(NetFlowUtil.nbaSessionName).getRecords()[0];
			FieldCatalog fc = FieldCatalog.getInstance();
			long[] ifs = NetFlowUtil.getInstance().getInterfaceID("127.0.0.9", 1, 2, now, 0);
			Long app = NetFlowCacheMgr.getSingletonInstance().getAppId(6, 40000, 80, new Address(0x0a000001), new Address(0x0a000002));
			// Time trace: last switched 99000 is 1000 ms before uptime 100000, and the header
			// keeps only whole seconds, so the record time is now/1000*1000 - 1000. The addresses
			// appear as ints, with 0x0a000001 shown as 167772161.
			assertEquals("[" + app + "] [6] [16] [40000, 80] [167772161, 167772162] [" + ifs[0] + ", " + ifs[1] + "] 1500 " + (now / 1000 * 1000 - 1000),
					Stream.of("APP", "PROTOCOL", "TOS", "PORT", "IP", "INTF").map(f -> Arrays.toString(rec.get(fc.getId(f)))).collect(Collectors.joining(" "))
					+ " " + rec.getBytes() + " " + rec.getTime());
			// A running engine can be blocked and unblocked. After the stop, the session is gone
			// and a second block fails.
			assertTrue(NbaServiceUtil.blockNbaEngine());
			assertEquals(NbaEngine.BLOCKED, engine.getState());
			assertTrue(NbaServiceUtil.UnblockNbaEngine());
			NbaServiceUtil.stopNbaEngine();
			assertFalse(NbaServiceUtil.isNbaEngineRunning());
			assertEquals(NbaEngine.STOPPED, engine.getState());
			assertNull(engine.getSession(NetFlowUtil.nbaSessionName));
			assertFalse(NbaServiceUtil.blockNbaEngine());
			NbaServiceUtil.unloadNBACtlgs();
		} finally {
			LicenseFrameWorkAPI.getInstance().resetForTest();
		}
	}
}
