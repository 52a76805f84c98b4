/*
 * Checks NetFlowCacheMgr after loading it in the collector's start order. It covers application
 * lookup by port, protocol and address, router ids of interfaces and AS map entries, AS and
 * protocol names, and the NBAR2 application file and device view counts, written back and read by
 * a new instance. The database rows are inserted once. The second test points server.home at a
 * temp copy while it writes view counts, and restores it afterwards.
 */
package com.adventnet.netflow.flow.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.flow.struct.Address;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The caches the collector loads at its start name the applications of flows, the routers of
 * interfaces and AS links, and keep the NBAR2 applications and view counts in their files.
 */
class NetFlowCacheMgrTest
{
	private static final String HOME = System.getProperty("server.home");

	@BeforeAll
	static void database() throws Exception
	{
		TestDatabase.setUp();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			// Three port-only applications; RTP covers the UDP port range 5000 to 5010.
			st.execute("insert into ApplicationNames (APP_ID, PROT_ID, PORT, END_PORT, APP_NAME) values (901, 6, 25, 25, 'SMTP'), (902, 17, 5000, 5010, 'RTP'), (904, 6, 443, 443, 'HTTPS')");
			st.execute("insert into ApplicationNames (APP_ID, PROT_ID, PORT, END_PORT, APP_NAME, IP_NETWORK, IP_NETMASK) values (903, 6, 443, 443, 'Intranet', '10.9.0.0', '255.255.0.0')");
			st.execute("insert into ApplicationNames (APP_ID, PROT_ID, PORT, END_PORT, APP_NAME, IP_ADDRESS) values (905, 6, 8443, 8443, 'V6App', '2001:db8::1')");
			st.execute("insert into NetFlow_Interface (INTERFACE_ID, ROUTER_ID) values (5001, 71)");
			st.execute("insert into AutonomousSystems values (65001, 'PRIVATE', 'Example Org')");
			st.execute("insert into NetFlow_AS_Map values (7001, 65001, 5001)");
			st.execute("insert into ProtocolMap values (6, 'tcp'), (17, 'udp')");
		}
		// The NBAR2 file is deleted so that loadNBAR2App does not see one left by an earlier run.
		new File(NBAR2AppCache.getXMLFile()).delete();
	}

	/** As the collector's start loads them. */
	private static NetFlowCacheMgr load()
	{
		NetFlowCacheMgr cache = NetFlowCacheMgr.getSingletonInstance();
		cache.buildAppNames();
		cache.loadNBAR2App();
		cache.loadAppIDCache();
		cache.loadASInfoCache();
		cache.loadIntrfcRouterIDHash();
		cache.loadProtIdHash();
		cache.loadDeviceViewHash();
		return cache;
	}

	@Test
	void flowsGetTheirApplicationAndInterfacesTheirRouter() throws Exception
	{
		NetFlowCacheMgr cache = load();
		// inside falls in the Intranet network, as the 903 result shows; outside and server do
		// not.
		Address inside = new Address(0x0a090101L);
		Address outside = new Address(0xc0000209L);
		Address server = new Address(0xc0000201L);
		assertEquals(901L, cache.getAppID(25, 6, 51000, 25, outside, server, "postgres"));
		// Destination port 5005 falls inside RTP's range.
		assertEquals(902L, cache.getAppID(40000, 17, 40000, 5005, outside, server, "postgres"));
		// For the same port 443, the network-bound Intranet wins when an address lies in its
		// network; plain HTTPS is answered otherwise.
		assertEquals(903L, cache.getAppID(443, 6, 51000, 443, inside, server, "postgres"));
		assertEquals(904L, cache.getAppID(443, 6, 51000, 443, outside, server, "postgres"));
		// No matching port gives null here.
		assertNull(cache.getAppID(1111, 6, 1111, 2222, outside, server, "postgres"));
		assertEquals("Intranet", cache.getAppName(903L));
		Address v6 = new Address(InetAddress.getByName("2001:db8::1").getAddress());
		Address v6Peer = new Address(InetAddress.getByName("2001:db8::2").getAddress());
		assertEquals(905L, cache.getAppID(8443, 6, 51000, 8443, v6Peer, v6, "postgres"));
		cache.loadAppIDCache();
		// After a reload, deleteIPAddressApp takes the IPv6-bound application out of the cache, so
		// the same flow finds nothing.
		cache.deleteIPAddressApp(905);
		assertNull(cache.getAppID(8443, 6, 51000, 8443, v6Peer, v6, "postgres"));

		assertEquals(903L, cache.getAppId(6, 51000, 443, inside, server));
		assertEquals(902L, cache.getAppId(17, 5005, 40000, outside, server));
		// getAppId answers -1 where getAppID answers null.
		assertEquals(-1L, cache.getAppId(6, 1111, 2222, outside, server));

		assertEquals(71L, cache.getRouterID(5001L));
		// 7001 is an AS map id whose row points at interface 5001, so it resolves to the same
		// router 71.
		assertEquals(71L, cache.getRouterID(7001L));
		// The AS number gets an AS prefix and is followed by the organisation name.
		assertEquals(Arrays.asList("AS65001", "Example Org"), cache.getASInfo(65001));
		assertEquals("udp", cache.getProtocolName(17));
	}

	@Test
	void nbar2ApplicationsAndViewCountsGoBackToTheirFiles() throws Exception
	{
		NetFlowCacheMgr cache = load();
		assertEquals("http", cache.getNBAR2AppName(50331728L));
		NBAR2App app = new NBAR2App(100663297L, "inventory-sync");
		app.setSelectorId(1L);
		app.setCtgy("business");
		cache.addNBAR2App("192.0.2.7", app, 0);

		NBAR2AppDumper dumper = NBAR2AppDumper.getInstance();
		Thread thread = new Thread(dumper);
		dumper.setThreadRefernce(thread);
		thread.start();
		// Starting and stopping the dumper writes the NBAR2 applications to their file, from which
		// the fresh instance below reads them back.
		dumper.stop();

		File home = Files.createTempDirectory("views").toFile();
		File views = new File(home, "conf/netflow/view.properties");
		views.getParentFile().mkdirs();
		Files.copy(new File(HOME, "conf/netflow/view.properties").toPath(), views.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// A temp home holds a copy of view.properties, so updateDevViewHashtoFile writes the copy
		// and not the shipped file.
		System.setProperty("server.home", home.getPath());
		try {
			cache.addDeviceViewHash("5001");
			// Two adds for interface 5001 count twice under its router 71, as the reread value 2
			// shows.
			cache.addDeviceViewHash("5001");
			cache.updateDevViewHashtoFile();

			NetFlowCacheMgr reread = new NetFlowCacheMgr();
			reread.loadNBAR2App();
			reread.loadDeviceViewHash();
			assertEquals("inventory-sync", reread.getNBAR2AppName("192.0.2.7", 100663297L));
			// A built-in NBAR2 name survives the write next to the added one.
			assertEquals("secure-http", reread.getNBAR2AppName(50332091L));
			assertEquals(2L, reread.getDevViewHash().get(71L));
		} finally {
			System.setProperty("server.home", HOME);
		}
	}
}
