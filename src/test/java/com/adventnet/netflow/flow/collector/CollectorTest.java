/*
 * Starts the flow collector on a free UDP port, with each meta table's writer, dumper task and
 * raw-data loader running as daemon threads. It then sends hand-built NetFlow v5, sFlow, v9 and
 * IPFIX datagrams. Each datagram goes out from its own loopback address, which the collector takes
 * as the router, so tests never share a router. Results are read by polling the routers' raw
 * tables and TRHandler's LinkTops counters until the expected octets arrive. Startup order
 * matters: the listener port and the writers must be set before Collector.start.
 */
package com.adventnet.netflow.flow.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.alerting.AlertFilterCatalog;
import com.adventnet.netflow.cloudflow.vpc.utils.CloudFlowUtil;
import com.adventnet.netflow.flow.util.FileDump;
import com.adventnet.netflow.flow.util.FlowHolder;
import com.adventnet.netflow.flow.util.LinkTops;
import com.adventnet.netflow.flow.util.NFDumperTask;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.NetFlowWriter;
import com.adventnet.netflow.flow.util.RawDataLoader;
import com.adventnet.netflow.flow.util.TRHandler;
import com.adventnet.netflow.meta.NFMetaTable;
import com.adventnet.netflow.meta.NFTableQueryInfo;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Flows sent over UDP to the collector, with the writers, dumper tasks and loader threads
 * started as the service starts them, end as raw rows and in their interfaces' counters.
 */
class CollectorTest
{
	private static int port;

	@BeforeAll
	static void start() throws Exception
	{
		TestDatabase.setUp();
		// Sets the interface id sequence to at least 100000; greatest keeps a higher value already
		// there.
		sql("INSERT INTO SeqGenState VALUES ('NetworkInterfaceID', 100000) ON CONFLICT (SEQNAME) DO UPDATE SET SEQVALUE = greatest(SeqGenState.SEQVALUE, 100000)");
		// Raises the test allowance so the new routers and their interfaces can be registered.
		LicenseFrameWorkAPI.getInstance().setAllowedModuleCountForTest(10, 50);
		// Read by the dumper tasks started below and cleared again in stop.
		System.setProperty("NFA_RawDumpInterval", "200");
		new File(System.getProperty("server.home"), "tmp").mkdirs();
		// Binding to port 0 and closing finds a port the collector can then bind.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		// Must be set before Collector.start reads it.
		NetFlowUtil.NETFLOW_LISTENER_PORT = String.valueOf(port);
		CloudFlowUtil.getInstance();
		AlertFilterCatalog.getInstance().reinit();
		// as NetFlowService.LoadWriterInstance, startAllSheduler and CollectorProcess start them
		for (NFMetaTable meta : NFTableQueryInfo.getInstance().getMetaTableList()) {
			// Each dumper gets its table's writer, and the writer points back at the dumper. A
			// table that counts flows also gets setTask(0L). Each dumper and loader then runs on
			// its own daemon thread.
			NFDumperTask task = meta.getDataDumper();
			task.setNFDataWriter(meta.getWriter());
			if ("WLC-Flow".equalsIgnoreCase(meta.getName())) {
				meta.getWriter().setWLCwriter();
			}
			if (meta.isCountFlows()) {
				task.setTask(0L);
			}
			task.getSingleWriterInsance().setDumper(task);
			RawDataLoader loader = new RawDataLoader(meta.getName() + "_RawDataLoader");
			meta.getWriter().setRawDataLoader(loader);
			daemon(loader, meta.getName() + "_RDLThread1");
			daemon(task, meta.getName());
		}
		// Runs only after every table's writer and loader are wired.
		NetFlowWriter.initWriterInstance();
		daemon(FileDump.getInstance(), "file-Dumper");
		Collector.getInstance().start();
	}

	@AfterAll
	static void stop()
	{
		// The threads are daemons, so flags and stop calls are enough to end them without joins.
		Collector.closeChannels();
		for (NFMetaTable meta : NFTableQueryInfo.getInstance().getMetaTableList()) {
			meta.getDataDumper().stop();
			meta.getWriter().getRawDataLoader().setShutDownFlag(true);
		}
		LicenseFrameWorkAPI.getInstance().resetForTest();
		System.clearProperty("NFA_RawDumpInterval");
	}

	private static void daemon(Runnable r, String name)
	{
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static void sql(String stmt) throws Exception
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			st.execute(stmt);
		}
	}

	private static void send(String from, byte[] data) throws Exception
	{
		// Binding the sending socket to the given loopback address makes it the datagram's source,
		// which the collector treats as the router.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(from))) {
			s.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
		}
	}

	/**
	 * The raw rows of the router: the tables its meta rows name, and their rows' count, octets
	 * and packets, once its octets reach the count expected.
	 */
	private static List<Object> raw(String routerIP, long octets) throws Exception
	{
		// Slots 0 to 2 hold the row count, octets and packets summed over every table; table names
		// follow from slot 3. It tries up to 100 times, 200 ms apart, and returns the last reading
		// even if it falls short, so the assertions show the value actually seen.
		List<Object> got = null;
		for (int i = 0; i < 100; i++) {
			got = new ArrayList<Object>(List.of(0L, 0L, 0L));
			// Before the router is registered the id is null. The query then reads "DEVICE_ID =
			// null", matches no rows, and the loop retries.
			Long id = NetFlowUtil.ipVsId.get(routerIP);
			try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement();
					ResultSet rs = st.executeQuery("select LOOKUP_TABLENAME from RawMetaTable where DEVICE_ID = " + id)) {
				while (rs.next()) {
					got.add(rs.getString(1));
					try (Statement st2 = conn.createStatement(); ResultSet r2 = st2.executeQuery("select count(*), coalesce(sum(OCTETS), 0), coalesce(sum(PACKETS), 0) from " + rs.getString(1))) {
						r2.next();
						for (int c = 0; c < 3; c++) {
							got.set(c, (Long) got.get(c) + r2.getLong(c + 1));
						}
					}
				}
			}
			if ((Long) got.get(1) >= octets) {
				break;
			}
			Thread.sleep(200);
		}
		return got;
	}

	private static long ifID(String routerIP, long ifIndex)
	{
		// ifHash is keyed by the Long ifIndex, and the router must already be known, or this
		// throws.
		return (Long) NetFlowUtil.getInstance().getRouterHash().get(routerIP).ifHash.get(ifIndex);
	}

	/**
	 * The link's counters over every ten minutes held: one-minute octets and packets in and out,
	 * counter-sample octets and packets in, octets by application in, and conversations in and
	 * out (taken out).
	 */
	private static long[] counters(long ifID)
	{
		// Slots 0 to 5 are the six one-minute arrays in the order listed, then 6 is application
		// octets, 7 in-conversations and 8 out-conversations. The getClean and getClear calls
		// empty what they return, so each interface should be read only once.
		long[] sum = new long[9];
		for (Object bucket : TRHandler.getHandlerInstance().getTopHash().values()) {
			LinkTops lt = (LinkTops) ((ConcurrentHashMap) bucket).get(ifID);
			if (lt == null) {
				continue;
			}
			long[][] minutes = {lt.getOneMinSrcTraffic(), lt.getOneMinSrcPackets(), lt.getOneMinDstTraffic(), lt.getOneMinDstPackets(), lt.getCSOneMinSrcTraffic(), lt.getCSOneMinSrcPackets()};
			for (int a = 0; a < minutes.length; a++) {
				for (long v : minutes[a]) {
					sum[a] += v;
				}
			}
			for (long v : lt.getCleanTopAppsInHash(new ConcurrentHashMap<Long, Long>()).values()) {
				sum[6] += v;
			}
			for (Object h : lt.getClearTopInOctetsList(new LinkedList())) {
				// An empty placeholder holder adds nothing.
				sum[7] += ((FlowHolder) h).isNullObj() ? 0 : ((FlowHolder) h).getOctet();
			}
			for (Object h : lt.getClearTopOutOctetsList(new LinkedList())) {
				sum[8] += ((FlowHolder) h).isNullObj() ? 0 : ((FlowHolder) h).getOctet();
			}
		}
		return sum;
	}

	/**
	 * A v5 datagram of the records {src, dst, in, out, packets, octets, src port, dst port,
	 * protocol} saying it holds count records; each ended a second before it was sent, after 4.
	 */
	private static byte[] v5(int count, long[]... records)
	{
		// The header is a 24-byte block: version, the declared count, an uptime of 100000,
		// seconds, nanoseconds, sequence 1 and zero engine fields. The count can differ from
		// records.length, which lets a test send a datagram that lies about its size.
		long now = System.currentTimeMillis();
		ByteBuffer b = ByteBuffer.allocate(24 + 48 * records.length);
		b.putShort((short) 5).putShort((short) count).putInt(100000).putInt((int) (now / 1000)).putInt((int) (now % 1000 * 1000000)).putInt(1).putInt(0);
		for (long[] r : records) {
			// Each record is 48 bytes: addresses, a zero next hop, interfaces, packets and octets,
			// then the first and last uptimes.
			b.putInt((int) r[0]).putInt((int) r[1]).putInt(0).putShort((short) r[2]).putShort((short) r[3]).putInt((int) r[4]).putInt((int) r[5]);
			// The 95000 and 99000 uptimes set each flow's timing; TCP flags are 0x18, followed by
			// the protocol.
			b.putInt(95000).putInt(99000).putShort((short) r[6]).putShort((short) r[7]).put((byte) 0).put((byte) 0x18).put((byte) r[8]).put((byte) 0);
			// Zero AS numbers and /24 masks fill out the 48 bytes.
			b.putShort((short) 0).putShort((short) 0).put((byte) 24).put((byte) 24).putShort((short) 0);
		}
		return b.array();
	}

	@Test
	void v5FlowsOfTwoRoutersEndAsRawRowsAndInTheirInterfacesCounters() throws Exception
	{
		send("127.0.0.1", v5(2, new long[] {0x0a000001L, 0x0a000002L, 1, 2, 3, 1500, 40000, 80, 6}, new long[] {0x0a000003L, 0x0a000002L, 1, 2, 5, 2500, 40001, 443, 6}));
		send("127.0.0.2", v5(1, new long[] {0x0a000101L, 0x0a000102L, 1, 2, 8, 4000, 5000, 53, 17}));
		// The header claims 3 records but holds 1. If accepted, its 999 octets would push the
		// total to 4999.
		send("127.0.0.1", v5(3, new long[] {0x0a000001L, 0x0a000002L, 1, 2, 1, 999, 1, 2, 6}));
		byte[] badVersion = v5(1, new long[] {0x0a000001L, 0x0a000002L, 1, 2, 1, 999, 1, 2, 6});
		// Byte 1 is the low byte of the version field, so the version becomes 7.
		badVersion[1] = 7;
		send("127.0.0.1", badVersion);

		List<Object> a = raw("127.0.0.1", 4000);
		List<Object> b = raw("127.0.0.2", 4000);
		assertEquals(List.of(4000L, 8L), a.subList(1, 3));
		assertEquals(List.of(4000L, 8L), b.subList(1, 3));
		// Raw table names begin with netflowraw_, the router's device id and an underscore.
		assertTrue(((String) a.get(3)).toLowerCase().startsWith("netflowraw_" + NetFlowUtil.ipVsId.get("127.0.0.1") + "_"), a.toString());
		assertTrue(((String) b.get(3)).toLowerCase().startsWith("netflowraw_" + NetFlowUtil.ipVsId.get("127.0.0.2") + "_"), b.toString());
		assertEquals(Long.valueOf(1), NetFlowUtil.errorBag.get("127.0.0.1").get(2));
		assertEquals(Long.valueOf(1), NetFlowUtil.errorBag.get("127.0.0.1").get(-1));

		// The same ifIndex on two routers maps to two different interface ids.
		assertNotEquals(ifID("127.0.0.1", 1), ifID("127.0.0.2", 1));
		long[] in = counters(ifID("127.0.0.1", 1));
		// The input interface counts the flows as source traffic, application octets and
		// in-conversations.
		assertEquals(List.of(4000L, 8L, 4000L, 4000L), List.of(in[0], in[1], in[6], in[7]));
		long[] out = counters(ifID("127.0.0.1", 2));
		// The output interface counts the same flows as destination traffic and out-conversations.
		assertEquals(List.of(4000L, 8L, 4000L), List.of(out[2], out[3], out[8]));
		assertEquals(4000L, counters(ifID("127.0.0.2", 1))[0]);
	}

	private static ByteBuffer sflowHeader(int samples, int size)
	{
		ByteBuffer b = ByteBuffer.allocate(28 + size);
		b.putInt(5).putInt(1).put(new byte[] {127, 0, 0, 3}).putInt(0).putInt(1).putInt(100000).putInt(samples);
		return b;
	}

	/**
	 * A counter sample of ifIndex 3: octets and unicast packets in.
	 */
	private static void counterSample(ByteBuffer b, long inOctets, int inPkts)
	{
		// Type 2 with a length of 108: 12 bytes of sample fields, 8 of record header and 88 of
		// generic interface counters for ifIndex 3.
		b.putInt(2).putInt(12 + 8 + 88).putInt(1).putInt(3).putInt(1);
		b.putInt(1).putInt(88).putInt(3).putInt(6).putLong(100000000L).putInt(1).putInt(3);
		// Only in-octets and in-unicast packets are non-zero; the remaining in and out counters
		// pad the 88 bytes.
		b.putLong(inOctets).putInt(inPkts).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
		b.putLong(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
	}

	@Test
	void sFlowSamplesCountTheirFrameTimesTheSamplingRate() throws Exception
	{
		// The datagram holds one flow sample (8 + 112 bytes) and one counter sample (8 + 108
		// bytes).
		ByteBuffer b = sflowHeader(2, 8 + 32 + 8 + 16 + 56 + 8 + 108);
		// A flow sample from source 1 with sampling rate 100 and pool 100, on interfaces 1 to 2,
		// holding one record.
		b.putInt(1).putInt(32 + 8 + 16 + 56).putInt(1).putInt(1).putInt(100).putInt(100).putInt(0).putInt(1).putInt(2).putInt(1);
		// A raw header record of 72 bytes: a 1000-byte frame with 4 stripped and 54 header bytes
		// kept.
		b.putInt(1).putInt(16 + 56).putInt(1).putInt(1000).putInt(4).putInt(54);
		// Zeroed MAC addresses, then the IPv4 EtherType.
		b.put(new byte[12]).putShort((short) 0x0800);
		b.put((byte) 0x45).put((byte) 0).putShort((short) 982).putInt(0).put((byte) 64).put((byte) 6).putShort((short) 0).put(new byte[] {10, 0, 2, 1, 10, 0, 2, 2});
		// 14 + 20 + 20 = 54 header bytes, padded by 2 to the 4-byte boundary of 56.
		b.putShort((short) 33000).putShort((short) 443).put(new byte[16]).putShort((short) 0);
		counterSample(b, 1000, 10);
		send("127.0.0.3", b.array());
		ByteBuffer c = sflowHeader(1, 8 + 108);
		counterSample(c, 5000, 30);
		send("127.0.0.3", c.array());

		// One sampled frame is scaled by the rate of 100: 1000 × 100 = 100000 octets and 100
		// packets, in one raw row.
		assertEquals(List.of(1L, 100000L, 100L), raw("127.0.0.3", 100000).subList(0, 3));
		long[] in = counters(ifID("127.0.0.3", 1));
		assertEquals(List.of(100000L, 100L, 100000L), List.of(in[0], in[1], in[6]));
		long[] cs = counters(ifID("127.0.0.3", 3));
		// The two counter samples read 1000 then 5000 octets and 10 then 30 packets, so their
		// deltas of 4000 and 20 are what is counted.
		assertEquals(List.of(4000L, 20L), List.of(cs[4], cs[5]));
	}

	/**
	 * A v9 (or IPFIX) datagram of the sets given, each {set id, bytes}.
	 */
	private static byte[] export(boolean ipfix, Object[]... sets)
	{
		ByteBuffer b = ByteBuffer.allocate(1000);
		long now = System.currentTimeMillis();
		if (ipfix) {
			// The IPFIX length is left at 0 here and patched once the sets are written. v9 puts
			// the set count in its count field, followed by uptime 100000, and both formats use
			// source or domain id 7.
			b.putShort((short) 10).putShort((short) 0).putInt((int) (now / 1000)).putInt(1).putInt(7);
		} else {
			b.putShort((short) 9).putShort((short) sets.length).putInt(100000).putInt((int) (now / 1000)).putInt(1).putInt(7);
		}
		for (Object[] set : sets) {
			byte[] body = (byte[]) set[1];
			// A set header is its id and a length that includes its own 4 bytes.
			b.putShort(((Integer) set[0]).shortValue()).putShort((short) (4 + body.length)).put(body);
		}
		if (ipfix) {
			// Offset 2 is the IPFIX message length, now the bytes written so far.
			b.putShort(2, (short) b.position());
		}
		// Trims the 1000-byte buffer to what was written.
		return java.util.Arrays.copyOf(b.array(), b.position());
	}

	/**
	 * A template of source and destination address, input and output ifIndex, packets, octets,
	 * then the start and end times (4-byte uptimes for v9, 8-byte absolute for IPFIX).
	 */
	private static byte[] template(int id, boolean ipfix)
	{
		ByteBuffer b = ByteBuffer.allocate(40);
		// Template id, then 8 fields, each a field type and length pair.
		b.putShort((short) id).putShort((short) 8);
		b.putShort((short) 8).putShort((short) 4).putShort((short) 12).putShort((short) 4).putShort((short) 10).putShort((short) 2).putShort((short) 14).putShort((short) 2);
		b.putShort((short) 2).putShort((short) 4).putShort((short) 1).putShort((short) 4);
		// v9 uses 4-byte uptime fields 22 and 21; IPFIX uses 8-byte millisecond fields 152 and
		// 153.
		b.putShort((short) (ipfix ? 152 : 22)).putShort((short) (ipfix ? 8 : 4)).putShort((short) (ipfix ? 153 : 21)).putShort((short) (ipfix ? 8 : 4));
		return b.array();
	}

	private static byte[] record(boolean ipfix, long octets, long start, long end)
	{
		// The fields take 4 + 4 + 2 + 2 + 4 + 4 bytes, then 8 (v9) or 16 (IPFIX) for the times: 28
		// or 36.
		ByteBuffer b = ByteBuffer.allocate(ipfix ? 36 : 28);
		b.put(new byte[] {10, 0, 4, 1, 10, 0, 4, 2}).putShort((short) 1).putShort((short) 2).putInt(2).putInt((int) octets);
		if (ipfix) {
			b.putLong(start).putLong(end);
		} else {
			b.putInt((int) start).putInt((int) end);
		}
		return b.array();
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteBuffer b = ByteBuffer.allocate(200);
		for (byte[] p : parts) {
			b.put(p);
		}
		return java.util.Arrays.copyOf(b.array(), b.position());
	}

	@Test
	void v9AndIpfixRecordsAfterTheirTemplateEndAsRawRowsAndInTheirInterfacesCounters() throws Exception
	{
		// Data for template 256 arrives before the template. Its 999999 octets would break the
		// expected 1000, so the test expects it to be dropped.
		send("127.0.0.4", export(false, new Object[] {256, record(false, 999999, 90000, 99000)}));
		// The template (set id 0) and two records share one datagram: 700 + 300 = 1000 octets and
		// 4 packets.
		send("127.0.0.4", export(false, new Object[] {0, template(256, false)}, new Object[] {256, concat(record(false, 700, 90000, 99000), record(false, 300, 91000, 99500))}));
		// A whole second five seconds back, in milliseconds; the flow ends 3 s later.
		long start = System.currentTimeMillis() / 1000 * 1000 - 5000;
		// IPFIX template sets use id 2, and the data set uses the new template id 300.
		send("127.0.0.5", export(true, new Object[] {2, template(300, true)}, new Object[] {300, record(true, 1200, start, start + 3000)}));

		assertEquals(List.of(2L, 1000L, 4L), raw("127.0.0.4", 1000).subList(0, 3));
		List<Object> ipfix = raw("127.0.0.5", 1200);
		assertEquals(List.of(1L, 1200L, 2L), ipfix.subList(0, 3));
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("select host(SRC_ADDR_ID), FLOW_START_TIME, SRC_IF, DST_IF from " + ipfix.get(3))) {
			rs.next();
			assertEquals("10.0.4.1", rs.getString(1));
			// The absolute IPFIX start is stored unchanged as the flow start.
			assertEquals(new Timestamp(start), rs.getTimestamp(2));
			// SRC_IF and DST_IF hold the router's interface ids, not the raw ifIndex values.
			assertEquals(List.of(ifID("127.0.0.5", 1), ifID("127.0.0.5", 2)), List.of(rs.getLong(3), rs.getLong(4)));
		}
		long[] in = counters(ifID("127.0.0.4", 1));
		assertEquals(List.of(1000L, 4L, 1000L, 1000L), List.of(in[0], in[1], in[6], in[7]));
		long[] out = counters(ifID("127.0.0.4", 2));
		assertEquals(List.of(1000L, 4L, 1000L), List.of(out[2], out[3], out[8]));
		assertEquals(1200L, counters(ifID("127.0.0.5", 1))[0]);
	}
}
