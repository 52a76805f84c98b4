package com.adventnet.netflow.flow.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.mfw.NetFlowStarter;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.alerting.AlertThread;
import com.adventnet.netflow.flow.util.ExtendedFlowDumper;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.smedia.SocialMediaDataHandler;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.SnmpAgent;

/**
 * The service as the launcher starts it, on an empty database and a home of its own (a copy of
 * conf/ whose server.xml names a free listener port): the cold start, flows from two routers,
 * the stop, then a warm start of the launcher in a program of its own, stopped by SIGTERM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class NetFlowServiceTest
{
	/**
	 * This is the checkout's server.home, kept before the property is pointed at the temporary
	 * home; test 4 reads stub files from it.
	 */
	private static File checkout;
	@TempDir
	static File home;
	/**
	 * The free UDP port written into the copied server.xml, where the collector listens and where
	 * send aims.
	 */
	private static int port;
	/**
	 * Set by test 1 and stopped by test 3.
	 */
	private static NetFlowService service;
	/**
	 * Synchronized because the handler is called from the service's own threads while tests read
	 * the list.
	 */
	private static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	@BeforeAll
	static void setUp() throws Exception
	{
		TestDatabase.setUp();
		checkout = new File(System.getProperty("server.home"));
		FileUtils.copyDirectory(new File(checkout, "conf"), new File(home, "conf"));
		// Binding port 0 lets the system pick a free port, which is released at once so the
		// service can bind it.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		Path serverXml = new File(home, "conf/server.xml").toPath();
		// Only the literal attribute port="9996" is rewritten, so the copy listens on the chosen
		// port.
		Files.write(serverXml, new String(Files.readAllBytes(serverXml), StandardCharsets.UTF_8).replace("port=\"9996\"", "port=\"" + port + "\"").getBytes(StandardCharsets.UTF_8));
		// From here on, lookups of server.home resolve to the copy, so the service writes nothing
		// into the checkout.
		System.setProperty("server.home", home.getPath());
		System.setProperty("NFA_RawDumpInterval", "200");
		// Messages are stored as "logger: message", which is the form the assertions match, such
		// as "com.adventnet.start: ...".
		Logger.getLogger("").addHandler(new Handler() {
			public void publish(LogRecord r)
			{
				log.add(r.getLoggerName() + ": " + r.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		});
		LicenseFrameWorkAPI.getInstance().setAllowedModuleCountForTest(10, 50);
		sql("INSERT INTO AlertProfile (PROFILE_ID, PROFILE_NAME) VALUES (1, 'from 10.0.0.1')",
			"INSERT INTO AlertIPCriteria (PROFILE_ID, IP_TYPE, START_IP) VALUES (1, 82, '10.0.0.1')",
			"INSERT INTO AlertThreshold (PROFILE_ID, VALUE, SEVERITY) VALUES (1, 1000, 2)");
	}

	/**
	 * Executes the statements in order and collects the first column of every row of every result
	 * set as strings. Updates add nothing, so a call with no queries returns an empty list.
	 */
	static List<String> sql(String... stmts) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			for (String s : stmts) {
				if (st.execute(s)) {
					try (ResultSet rs = st.getResultSet()) {
						while (rs.next()) {
							rows.add(rs.getString(1));
						}
					}
				}
			}
		}
		return rows;
	}

	/**
	 * Polls up to 300 more times, 100 ms apart (about 30 s). It returns the last value even when
	 * done never held, so the caller's assertion prints what was actually seen.
	 */
	static <T> T await(Callable<T> value, java.util.function.Predicate<T> done) throws Exception
	{
		T v = value.call();
		for (int i = 0; i < 300 && !done.test(v); i++) {
			Thread.sleep(100);
			v = value.call();
		}
		return v;
	}

	/**
	 * Names of all live threads in this JVM, taken from the stack-trace map.
	 */
	static Set<String> threads()
	{
		Set<String> names = new HashSet<String>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			names.add(t.getName());
		}
		return names;
	}

	@Test
	@Order(1)
	void coldStartRunsToStartedWithItsThreadsAndTasks() throws Exception
	{
		service = NetFlowStarter.startService();
		assertTrue(log.contains("com.adventnet.start: NetflowService [Start Method Called]"), log.toString());
		List<String> running = List.of("Raw", "Raw_RDLThread1", "Raw_RDLThread2", "WLC-Flow", "Nbar2AppName-Dumper", "WlcCache-Dumper", "NetFlow-Collector-" + port,
				"file-Dumper", "Alert Process Thread", "DM-Scheduler", "Tuning-Thread", "CloudFlowThread-60000", "SNMP-Process");
		// Waits until every expected thread exists; the collector thread's name ends in the chosen
		// port.
		assertTrue(await(() -> threads(), t -> t.containsAll(running)).containsAll(running), threads().toString());
		// No NBA licence is granted here, so the start logs this line.
		assertTrue(log.contains("systemprint: NBA Addon license not found or expired"));
		assertTrue(log.stream().anyMatch(l -> l.startsWith("com.adventnet.start: NetflowService [Started] in ")));
		assertEquals(List.of("BillingLicMgmt", "CBQoSNBARLicMgmt", "CapPlanLicMgmt", "DPILicMgmt", "FailOverLicMgmt", "NFATableSizeCheck"),
				sql("select TASK_NAME from TaskEngine_Task order by 1"));
		// On the empty database the start stores a raw retention of 168 hours and loads seven
		// country codes.
		assertEquals(List.of("168"), sql("select RAW_CLEANUP_HOURS from NetFlow_Properties"));
		assertEquals(List.of("7"), sql("select count(*) from CountryCodeOnly"));
	}

	/**
	 * Binding the source address makes the packet arrive from that loopback address, so the
	 * collector treats it as that router.
	 */
	static void send(String from, byte[] data) throws Exception
	{
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(from))) {
			s.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
		}
	}

	/**
	 * A v5 record from 10.0.0.1 to 10.0.0.2, interface 3 to 5, of the octets given, that ended
	 * agoMs before now.
	 */
	public static byte[] v5(long octets, long agoMs)
	{
		long now = System.currentTimeMillis();
		ByteBuffer b = ByteBuffer.allocate(72);
		// The header holds uptime 3600000 ms, the export time split into seconds and nanoseconds,
		// flow sequence 1, then a zero int.
		b.putShort((short) 5).putShort((short) 1).putInt(3600000).putInt((int) (now / 1000)).putInt((int) (now % 1000 * 1000000)).putInt(1).putInt(0);
		b.putInt(0x0a000001).putInt(0x0a000002).putInt(0).putShort((short) 3).putShort((short) 5).putInt(10).putInt((int) octets);
		// Last switched is agoMs before the uptime, and first switched is 1000 ms earlier. For
		// example, agoMs 1000 gives first 3598000 and last 3599000, so the flow ends one second
		// before export.
		b.putInt((int) (3600000 - agoMs - 1000)).putInt((int) (3600000 - agoMs)).putShort((short) 40000).putShort((short) 80).put((byte) 0).put((byte) 0x18).put((byte) 6).put((byte) 0);
		// Zero AS numbers, source and destination masks of 24, and padding.
		b.putShort((short) 0).putShort((short) 0).put((byte) 24).put((byte) 24).putShort((short) 0);
		return b.array();
	}

	/**
	 * An sFlow v5 flow sample of agent 127.0.0.2, interface 1 to 2, sampling 1 in 100: a 1000-byte
	 * TCP frame from 10.0.2.1 to 10.0.2.2.
	 */
	static byte[] sflow()
	{
		// 148 bytes, the sum of the sizes of the parts written below.
		ByteBuffer b = ByteBuffer.allocate(28 + 8 + 32 + 8 + 16 + 56);
		b.putInt(5).putInt(1).put(new byte[] {127, 0, 0, 2}).putInt(0).putInt(1).putInt(100000).putInt(1);
		// The flow sample sets sampling rate 100, input interface 1 and output interface 2.
		b.putInt(1).putInt(32 + 8 + 16 + 56).putInt(1).putInt(1).putInt(100).putInt(100).putInt(0).putInt(1).putInt(2).putInt(1);
		// The raw packet header gives a frame length of 1000. Test 2 expects 1000 times the rate
		// 100, which is 100000 octets, for this router.
		b.putInt(1).putInt(16 + 56).putInt(1).putInt(1000).putInt(4).putInt(54);
		b.put(new byte[12]).putShort((short) 0x0800);
		b.put((byte) 0x45).put((byte) 0).putShort((short) 982).putInt(0).put((byte) 64).put((byte) 6).putShort((short) 0).put(new byte[] {10, 0, 2, 1, 10, 0, 2, 2});
		b.putShort((short) 33000).putShort((short) 443).put(new byte[16]).putShort((short) 0);
		return b.array();
	}

	/**
	 * The octets of the router's raw rows.
	 */
	static long raw(String routerIP) throws Exception
	{
		// Adds the OCTETS of every raw table listed for the router's device id. coalesce turns an
		// empty table into 0, and a router with no tables gives 0.
		long sum = 0;
		for (String table : sql("select LOOKUP_TABLENAME from RawMetaTable where DEVICE_ID = " + NetFlowUtil.ipVsId.get(routerIP))) {
			sum += Long.parseLong(sql("select coalesce(sum(OCTETS), 0) from " + table).get(0));
		}
		return sum;
	}

	static long inIf;

	@Test
	@Order(2)
	void flowsOfTwoRoutersEndAsRawRowsTenMinuteRowsAndAnAlert() throws Exception
	{
		long now = System.currentTimeMillis();
		// If less than a minute is left in the current ten-minute bucket, this sleeps past the
		// boundary plus 2 s. For example, with now % 600000 = 570000 it sleeps 32000 ms, so the
		// buckets used below do not shift during the test.
		if (600000 - now % 600000 < 60000) {
			Thread.sleep(600000 - now % 600000 + 2000);
			now = System.currentTimeMillis();
		}
		// The start of the previous bucket: now 1250000 gives 1200000 - 600000 = 600000.
		long previous = now / 600000 * 600000 - 600000;
		// Clearing the events makes the alert check see only what this test raises.
		OpManagerServerUtil.getEvents().clear();
		// the traffic of user 42 (10.0.0.1) on the interface chosen
		System.setProperty("NFA_SocialMedia", "true");
		SocialMediaDataHandler.getInstance().loadMediaList(0x0a000001L, 42);
		// User 42's traffic is counted only on the selected interfaces, here input 3 of router
		// 127.0.0.1.
		SocialMediaDataHandler.getInstance().setSelInf(new HashSet<Long>(List.of(NetFlowUtil.getInstance().getInterfaceID("127.0.0.1", 3, 5, now, 0)[0])));
		send("127.0.0.1", v5(1500, 1000));
		// agoMs = now - previous - 300000 makes the flow end at previous + 300000, mid-way through
		// the previous bucket. The 1500-octet flow falls in the current bucket.
		send("127.0.0.1", v5(2500, now - previous - 300000));
		send("127.0.0.2", sflow());
		// 1500 + 2500 = 4000 octets from the v5 router.
		assertEquals(4000L, (long) await(() -> raw("127.0.0.1"), v -> v >= 4000));
		assertEquals(100000L, (long) await(() -> raw("127.0.0.2"), v -> v >= 100000));
		inIf = (Long) NetFlowUtil.getInstance().getRouterHash().get("127.0.0.1").ifHash.get(3L);

		// the ten-minute task, as the service schedules it: the applications and conversations of
		// the previous ten minutes
		new ExtendedFlowDumper().run();
		assertEquals(List.of("2500"), sql("select OCTETS from ApplicationIn10Min where INTERFACE_ID = " + inIf));
		assertEquals(List.of("2500"), await(() -> sql("select OCTETS from Conversation10Min_NFA1 where INTERFACE_ID = " + inIf), r -> !r.isEmpty()));

		// The path ends in a separator because the method is given a directory prefix.
		SocialMediaDataHandler.getInstance().dumpSocialMedia(previous, new File(home, "TmpAggData").getPath() + File.separator);
		assertEquals(List.of("2500"), await(() -> sql("select UPLOAD_OCTETS from UserTraffic10Min where USERID = 42"), r -> !r.isEmpty()));

		// One alert pass runs synchronously. Only the profile name at index 3 and the event type
		// at index 5 of each event are checked.
		new AlertThread().run();
		assertTrue(OpManagerServerUtil.getEvents().stream().anyMatch(e -> "from 10.0.0.1".equals(e[3]) && "NFA_THRESHOLD_VIOLATION".equals(e[5])));
	}

	@Test
	@Order(3)
	void stopClosesTheListenerAndWritesTheBucketsLeft() throws Exception
	{
		service.stop();
		assertTrue(log.stream().anyMatch(l -> l.startsWith("com.adventnet.start: NetflowService [Stopped] in ")));
		// Binding the port throws unless the stop released the listener.
		new DatagramSocket(port).close();
		// The 2500 row belongs to the previous bucket and the 1500 row to the bucket the stop
		// wrote; ordering by collection time gives this order.
		assertEquals(List.of("2500", "1500"), sql("select OCTETS from SrcIf10Min_NFA1 where INTERFACE_ID = " + inIf + " order by COLLECTION_TIME"));
	}

	@Test
	@Order(4)
	void theLauncherStartsWarmAgainAndStopsOnSigterm() throws Exception
	{
		// A stub SNMP agent answering from a walk file with community public; start(0) returns the
		// port it bound, which is passed to the child.
		SnmpAgent agent = new SnmpAgent(new File(checkout, "stubs/snmp/qos-router.walk"), "public");
		String router = String.valueOf(NetFlowUtil.ipVsId.get("127.0.0.1"));
		sql("INSERT INTO Snmp_Connection (SNMP_ID, COMMUNITY, SNMP_PORT) VALUES (1, 'public', 161)", "INSERT INTO Router_Snmp_Map VALUES (" + router + ", 1)");
		// The child JVM gets the same classpath, home, database URL and raw dump interval, so it
		// starts warm on what tests 1 to 3 left.
		List<String> cmd = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-Dserver.home=" + home, "-Ddatabase.url=" + System.getProperty("database.url"), "-DNFA_RawDumpInterval=200", "-Dnetflow.snmp.agent=127.0.0.1:" + agent.start(0), NetFlowStarter.class.getName()));
		File output = new File(home, "launcher.out");
		// stderr is merged into the file so the assertions can search one stream.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output).start();
		Callable<String> out = () -> new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		try {
			assertTrue(await(out, o -> o.contains("Listening for flows on UDP port " + port)).contains("getting the locale value from the Db during the warm start"));
			// the flows of each router before the stop are counted
			String counts = "select sum(FLOW_COUNT) from FlowSeq_" + router + " union all select sum(FLOW_COUNT) from FlowSeq_" + NetFlowUtil.ipVsId.get("127.0.0.2");
			assertEquals(List.of("2", "1"), await(() -> sql(counts), r -> r.equals(List.of("2", "1"))));
			assertTrue(out.call().matches("(?s).*device queued for the host: \\{[^}]*ipAddress=127\\.0\\.0\\.1[,}].*"), out.call());
			// the interfaces known from the database keep their flows, in tables of this database's dialect
			long before = raw("127.0.0.1");
			send("127.0.0.1", v5(3000, 1000));
			assertEquals(before + 3000, (long) await(() -> raw("127.0.0.1"), v -> v >= before + 3000));
			// The two QoS policies read through the stub agent for the router.
			assertEquals(List.of("WAN-IN", "WAN-OUT"), await(() -> sql("select POLICY_NAME from QosIdGen g join QosConfigPolicyDetails p on p.POLICY_ID = g.POLICY_ID where ROUTER_ID = " + router + " order by 1"), r -> r.size() == 2));
		} finally {
			// destroy sends SIGTERM on POSIX systems, and waitFor lets the shutdown finish writing
			// its output before the checks below.
			p.destroy();
			p.waitFor();
			agent.stop();
		}
		assertTrue(out.call().contains("NetflowService [Started]") && out.call().contains("NetflowService [Stopped]"), out.call());
		// the warm start's interfaces have their ten-minute rows
		assertEquals(List.of("7000"), sql("select sum(OCTETS) from SrcIf10Min_NFA1 where INTERFACE_ID = " + inIf));
	}
}
