/*
 * Tests a tool that moves one install's configuration, aggregate tables, files and settings into
 * another install. The tests run the tool as a child JVM answering its console prompts, or call
 * its engine, its SNMP merge and its shared-folder path directly. Each test first builds fresh
 * "src" and "dst" installs and their PostgreSQL databases with Installs.make and seeds them with
 * Installs.sql. It then runs one migration and checks the target through Installs.value and the
 * files. For the end-to-end test, main runs an install's service in a child process, and collect
 * feeds that service UDP flows before and after a migration.
 */
package com.adventnet.netflow.migration;

import static com.adventnet.netflow.migration.Installs.exists;
import static com.adventnet.netflow.migration.Installs.sql;
import static com.adventnet.netflow.migration.Installs.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.adventnet.mfw.NetFlowStarter;
import com.adventnet.netflow.flow.collector.NetFlowService;
import com.adventnet.netflow.flow.collector.NetFlowServiceTest;
import com.adventnet.netflow.flow.util.ExtendedFlowDumper;
import com.adventnet.netflow.meta.NFTableDef;
import com.adventnet.netflow.meta.NFTableQueryInfo;
import com.adventnet.persistence.PersistenceInitializer;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class DataMigrationTest
{
	/**
	 * Each test remakes both databases, so only the last test's databases remain; this drops them
	 * once every test has finished.
	 */
	@AfterAll
	static void dropDatabases() throws Exception
	{
		Installs.dropAll();
	}

	/**
	 * Same as the variant below, expecting the child to exit with 0.
	 */
	private static String tool(Path dst, String... promptsAndAnswers) throws Exception
	{
		return tool(0, dst, promptsAndAnswers);
	}

	/** The tool in its own JVM in console mode, answering each prompt when it shows, ending in exit; its output. */
	private static String tool(int exit, Path dst, String... promptsAndAnswers) throws Exception
	{
		// The child uses the running JDK and classpath, with server.home and the first argument
		// set to the target install. Stderr is merged into stdout so that one reader sees every
		// prompt and error.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dserver.home=" + dst, "-cp", System.getProperty("java.class.path"),
				NFAOPMDataIntegration.class.getName(), dst.toString(), "console").redirectErrorStream(true).start();
		// A StringBuffer, because the reader thread appends to it while this thread searches it,
		// and StringBuffer's methods are synchronized.
		StringBuffer out = new StringBuffer();
		// Draining the output continuously keeps the child from blocking on a full pipe and lets
		// prompts be seen as they appear; each byte becomes one char.
		Thread reader = new Thread(() -> {
			try (InputStream in = p.getInputStream()) {
				for (int c = in.read(); c != -1; c = in.read()) {
					out.append((char) c);
				}
			} catch (Exception e) {
				// The exception text lands in the output, so it shows up in any failure message
				// built from out.
				out.append(e);
			}
		});
		reader.start();
		OutputStream in = p.getOutputStream();
		// The end of the last prompt matched; each search starts there, so text already answered
		// is never matched again. For example, if "Enter Choice:" ends at offset 120, the next
		// prompt is looked for from 120 on.
		int from = 0;
		for (int i = 0; i < promptsAndAnswers.length; i += 2) {
			// Each prompt has 60 seconds to appear; the wait fails at once if the child has
			// already exited.
			long end = System.currentTimeMillis() + 60000;
			while (out.indexOf(promptsAndAnswers[i], from) < 0) {
				if (!p.isAlive() || System.currentTimeMillis() > end) {
					fail("no prompt \"" + promptsAndAnswers[i] + "\":\n" + out);
				}
				Thread.sleep(50);
			}
			from = out.indexOf(promptsAndAnswers[i], from) + promptsAndAnswers[i].length();
			// The newline completes the child's line read, and the flush pushes it through the
			// pipe now.
			in.write((promptsAndAnswers[i + 1] + "\n").getBytes());
			in.flush();
		}
		// After the last answer the child has 180 seconds to exit; the message supplier builds the
		// output text only on failure.
		assertTrue(p.waitFor(180, TimeUnit.SECONDS), out::toString);
		// The reader stops at end of stream once the child exits; joining it makes sure out is
		// complete before it is checked and returned.
		reader.join();
		assertEquals(exit, p.exitValue(), out::toString);
		return out.toString();
	}

	/**
	 * Reads the QoS create-table template from the checkout's conf and fills in the table name, so
	 * the test tables take the DDL the installs carry.
	 */
	private static String qosTable(String name) throws Exception
	{
		Properties templates = new Properties();
		try (InputStream in = new FileInputStream(Installs.HOME.resolve("conf/netflow/nfaOpmcreateTbl.properties").toFile())) {
			templates.load(in);
		}
		return templates.getProperty("QosStats_CQry_PGSQL").replace("$table_name$", name);
	}

	@Test
	void consoleMovesConfigurationAggregatesFoldersAndSettings() throws Exception
	{
		// The source's database password is "src-secret", stored encrypted; the target's is empty.
		Path src = Installs.make("src", "src-secret");
		Path dst = Installs.make("dst", null);
		// One row reused for both QoS tables, so each should hold exactly one row after the move.
		String qosRow = " values (3, 'WAN', 'voice', 1, 2, 3, 4, 5, 300, now(), 'class-default', null)";
		sql("src", "insert into NetFlow_Router (ROUTER_ID, ROUTER_IP, ROUTER_DISPLAYNAME) values (1, '192.0.2.1', 'edge1')",
				"insert into TaskEngine_Task values (7, 'com.adventnet.netflow.schedule.ReportTask')",
				"insert into Schedule values (3, 'daily', 'daily report')", "insert into Scheduled_Task (SCHEDULE_ID, TASK_ID) values (3, 7)",
				"insert into NotificationProfile values (2, 'Mail', 'email', true)",
				"insert into AlertProfile (PROFILE_ID, PROFILE_NAME) values (4, 'big flows')",
				"insert into AlertThreshold (THRESHOLD_ID, PROFILE_ID, VALUE) values (8, 4, 5000)",
				"insert into AlertThreshold (THRESHOLD_ID, PROFILE_ID, VALUE, NOTIFICATION_TEMPLATE_ID) values (9, 4, 9000, 2)",
				"insert into WAASCPUUtil5Min values (1, now(), now(), 12.5)",
				"insert into QOS_MetaTable values (1, 50, 99, 'QosIn_1'), (1, 100, -1, 'QosIn_2')",
				qosTable("QosIn_1"), qosTable("QosIn_2"), "insert into QosIn_1" + qosRow, "insert into QosIn_2" + qosRow,
				// the ten-minute tables of data space NFA1, as DynamicTable makes them, and the rows of one interface
				"insert into NFA_MetaTable values ('SrcIf10Min', 1, -1, 'SrcIf10Min_NFA1', 0, null, 'NFA1'), ('DstIf10Min', 1, -1, 'DstIf10Min_NFA1', 0, null, 'NFA1'), "
						+ "('Conversation10Min', 1, -1, 'Conversation10Min_NFA1', 0, null, 'NFA1')", "create table SrcIf10Min_NFA1 (like SrcIf10Min including all)",
				"create table DstIf10Min_NFA1 (like DstIf10Min including all)", "create table Conversation10Min_NFA1 (like Conversation10Min including all)",
				"insert into SrcIf10Min_NFA1 values (1, 7, 1500, 3, now())", "insert into Conversation10Min_NFA1 values (1, '192.0.2.5', '198.51.100.7', 80, 80, 0, 1500, 7, 0, now())",
				"insert into ApplicationIn10Min (INTERFACE_ID, APP_ID, OCTETS, COLLECTION_TIME) values (7, 80, 1500, now())", "insert into SrcIf1Min values (7, 150, 1, now())");
		// The target already holds its own router, a task 70 of the same class, sequence states of
		// 600 and 300, and a profile 1 named Mail. The assertions below expect the source rows to
		// be renumbered around these. Source schedule 3 becomes 603 and is bound to task 70.
		// Source template 2 becomes 302, and the source's Mail profile becomes Mail_NetFlow.
		sql("dst", "insert into NetFlow_Router (ROUTER_ID, ROUTER_IP) values (5, '198.51.100.1')",
				"insert into TaskEngine_Task values (70, 'com.adventnet.netflow.schedule.ReportTask')",
				"insert into SeqGenState values ('SCHEDULEID', 600), ('NotificationProfile.PROFILEID', 300)",
				"insert into NotificationProfile values (1, 'Mail', 'email', true)");
		// A source file, checked at the end to be present in the target and gone from the source,
		// so files are moved rather than copied.
		Installs.write(src.resolve("data/flows/f.txt"), "flows");
		// a target database URL without a query part
		Path dstParams = dst.resolve("conf/database_params.conf");
		Files.write(dstParams, new String(Files.readAllBytes(dstParams)).replace("?stringtype=unspecified", "").getBytes());
		// The source's listener port is set to 2055, unlike the shipped 9996, so the final check
		// can tell that the setting came from the source.
		Path srcProps = src.resolve("conf/netflow/nfa.properties");
		Files.write(srcProps, new String(Files.readAllBytes(srcProps)).replace("NETFLOW_LISTENER_PORT=9996", "NETFLOW_LISTENER_PORT=2055").getBytes());

		// Answers in order: 1 at the backup prompt, menu choice 1, the source folder, then 2 once
		// the data menu ends with "4.ALL Data". The flags checked below show that choice 2 moves
		// configuration and aggregates.
		String out = tool(dst, "Please take Backup", "1", "Enter Choice:", "1", "Enter NetFlow Folder location:", src.toString(), "4.ALL Data", "2");

		assertTrue(out.contains("Kindly run NetFlow server DB until"), out);
		// Both flags must be true; because both are "true", the order of the two rows does not
		// matter.
		assertEquals("true,true", value("dst", "select PARAMVALUE from System_Properties where PARAMETER in ('CONFIGURATION_MIGRATED', 'AGGREGATE_DATA_MIGRATED')"));
		// the source's password, decrypted under its CryptTag, is in the URL the SNMP merge reads later
		assertTrue(value("dst", "select PARAMVALUE from System_Properties where PARAMETER = 'NFA_PATH'").endsWith("?user=postgres&password=src-secret"));
		assertEquals("edge1", value("dst", "select ROUTER_DISPLAYNAME from NetFlow_Router"));
		assertEquals("603:70", value("dst", "select SCHEDULE_ID || ':' || TASK_ID from Scheduled_Task"));
		assertEquals("Mail,Mail_NetFlow", value("dst", "select NAME from NotificationProfile order by PROFILEID"));
		assertEquals("-1:-1,-2:-1,8:-1,9:302", value("dst", "select THRESHOLD_ID || ':' || NOTIFICATION_TEMPLATE_ID from AlertThreshold order by 1"));
		// Each of the two dynamically named QoS tables and the WAAS table holds exactly its one
		// seeded row.
		assertEquals("1,1,1", value("dst", "select count(*) from QosIn_1 union all select count(*) from QosIn_2 union all select count(*) from WAASCPUUtil5Min"));
		assertEquals("Conversation10Min_NFA1:NFA1,DstIf10Min_NFA1:NFA1,SrcIf10Min_NFA1:NFA1", value("dst", "select LOOKUP_TABLENAME || ':' || DATASPACE from NFA_MetaTable order by 1"));
		// The three ten-minute rows of 1500 octets and the one-minute row of 150 octets must all
		// arrive, in the union's order.
		assertEquals("1500,1500,1500,150", value("dst", "select OCTETS from SrcIf10Min_NFA1 union all select OCTETS from Conversation10Min_NFA1 "
				+ "union all select OCTETS from ApplicationIn10Min union all select OCTETS from SrcIf1Min"));
		assertTrue(exists(dst, "data/flows/f.txt") && !exists(src, "data/flows/f.txt"));
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(dst.resolve("conf/netflow/nfa.properties").toFile())) {
			props.load(in);
		}
		assertEquals("2055", props.getProperty("NETFLOW_LISTENER_PORT"));
		// The license file appears only after a migration; the gate test checks that it is absent
		// when the tool stops early.
		assertTrue(exists(dst, "pluginLicense.conf"));
	}

	/**
	 * An install's service in a program of its own, as the launcher starts it but behind the
	 * licence's test call: each line read runs the ten-minute task, the end of the input stops it.
	 */
	public static void main(String[] args) throws Exception
	{
		LicenseFrameWorkAPI.getInstance().setAllowedModuleCountForTest(10, 50);
		// The service keeps running until stdin ends; only then is it stopped below.
		NetFlowService service = NetFlowStarter.startService();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// collect writes one newline per ten-minute run and waits for the printed marker; closing
		// the pipe ends this loop.
		while (in.readLine() != null) {
			new ExtendedFlowDumper().run();
			System.out.println("ten-minute task run");
		}
		service.stop();
		// Exits explicitly so that the JVM ends even if service threads are still alive.
		System.exit(0);
	}

	/**
	 * Polls up to 300 times at 100 ms, about 30 seconds, and returns the last value whether or not
	 * done accepted it, so a caller that needs the condition must check the result.
	 */
	private static <T> T await(Callable<T> value, Predicate<T> done) throws Exception
	{
		T v = value.call();
		for (int i = 0; i < 300 && !done.test(v); i++) {
			Thread.sleep(100);
			v = value.call();
		}
		return v;
	}

	/**
	 * The install collects: the first router sends v5 flows of 5000 bytes (interface 3 to 5) that
	 * ended in the last ten minutes and now, the others 700 bytes now; the ten-minute task runs
	 * and its conversations of 5000 bytes are loaded (the count given); then the stop. Its output.
	 */
	private static String collect(Path home, String side, int conversations, String... routers) throws Exception
	{
		// A free UDP port is found by binding port 0 and closing the socket, and then written over
		// 9996 in the install's server.xml.
		int port;
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		Path serverXml = home.resolve("conf/server.xml");
		Files.write(serverXml, new String(Files.readAllBytes(serverXml)).replace("port=\"9996\"", "port=\"" + port + "\"").getBytes());
		Path log = home.resolve("service.out");
		// The child runs this class's main against the install. Its output goes to service.out,
		// which is reread on every poll.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dserver.home=" + home, "-DNFA_RawDumpInterval=200", "-cp",
				System.getProperty("java.class.path"), DataMigrationTest.class.getName()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		Callable<String> out = () -> new String(Files.readAllBytes(log));
		try {
			// Nothing is sent until the service reports that it is listening on the chosen port.
			assertTrue(await(() -> out.call().contains("Listening for flows on UDP port " + port), started -> started), out.call());
			long now = System.currentTimeMillis();
			// If less than a minute is left in the current ten-minute window, the test waits until
			// 2 seconds past the boundary, so all sends fall in one window. For example, with now
			// % 600000 = 570000, only 30000 ms are left, so it sleeps 32000 ms.
			if (600000 - now % 600000 < 60000) {
				Thread.sleep(600000 - now % 600000 + 2000);
				now = System.currentTimeMillis();
			}
			// The start of the previous ten-minute window. With now = 1500000, the current window
			// starts at 1200000, so previous = 600000.
			long previous = now / 600000 * 600000 - 600000;
			for (int i = 0; i < routers.length; i++) {
				if (i == 0) {
					// The age now - previous - 300000 puts the extra flow at previous + 300000,
					// the middle of the previous window, wherever now falls. With now = 1500000,
					// it is 600000 ms ago, which is 900000.
					send(routers[i], port, 5000, now - previous - 300000);
				}
				// Every router also sends one flow that ended a second ago: 5000 bytes from the
				// first router, 700 from each of the others.
				send(routers[i], port, i == 0 ? 5000 : 700, 1000);
			}
			// Builds a union over every raw table listed in RawMetaTable, or a single zero when
			// none is listed yet, so the sum query is always valid.
			String rawTables = "select coalesce(string_agg('select OCTETS from ' || LOOKUP_TABLENAME, ' union all '), 'select 0 as OCTETS') from RawMetaTable";
			// The first router's two flows make 10000, plus 700 per other router; with two routers
			// the expected sum is 10700.
			String octets = String.valueOf(10000 + 700 * (routers.length - 1));
			assertEquals(octets, await(() -> value(side, "select sum(OCTETS) from (" + value(side, rawTables) + ") r"), octets::equals));
			// One newline makes the child run the ten-minute task once.
			p.getOutputStream().write("\n".getBytes());
			p.getOutputStream().flush();
			await(() -> out.call().contains("ten-minute task run"), run -> run);
			await(() -> value(side, "select count(*) from Conversation10Min_NFA1 where OCTETS = 5000"), String.valueOf(conversations)::equals);
		} finally {
			// Closing stdin ends the child's loop, so it stops its service and exits; it gets 120
			// seconds to do so.
			p.getOutputStream().close();
			assertTrue(p.waitFor(120, TimeUnit.SECONDS), out.call());
		}
		return out.call();
	}

	private static void send(String from, int port, long octets, long agoMs) throws Exception
	{
		byte[] v5 = NetFlowServiceTest.v5(octets, agoMs);
		// The service tells routers apart by source address, so the socket is bound to the
		// router's own loopback address before sending to 127.0.0.1.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(from))) {
			s.send(new DatagramPacket(v5, v5.length, InetAddress.getByName("127.0.0.1"), port));
		}
	}

	@Test
	void aMigratedInstallStoresItsNextRowsAndNewDevices() throws Exception
	{
		Path src = Installs.make("src", null);
		Path dst = Installs.make("dst", null);
		// The source collects from routers .21 and .22, leaving two 5000-byte conversations.
		collect(src, "src", 2, "127.0.0.21", "127.0.0.22");
		tool(dst, "Please take Backup", "1", "Enter Choice:", "1", "Enter NetFlow Folder location:", src.toString(), "4.ALL Data", "2");

		// After the move, the target collects from .21, which was migrated, and from .23, which is
		// new, so it should hold four such conversations: two migrated and two new.
		String out = collect(dst, "dst", 4, "127.0.0.21", "127.0.0.23");

		// The service log must show no duplicate-key error while storing rows after the migrated
		// ones.
		assertFalse(out.contains("duplicate key"), out);
		assertEquals("4,4,4,2,2", value("dst", "select count(*) from SrcIf10Min_NFA1 where OCTETS = 5000 union all select count(*) from DstIf10Min_NFA1 where OCTETS = 5000 "
				+ "union all select count(*) from Conversation10Min_NFA1 where OCTETS = 5000 union all select count(*) from ApplicationIn10Min where OCTETS = 5000 "
				+ "union all select count(*) from ApplicationOut10Min where OCTETS = 5000"));
		// The router that was never seen before must get its two interfaces in the target.
		assertEquals("2", value("dst", "select count(*) from NetFlow_Interface i join NetFlow_Router r on r.ROUTER_ID = i.ROUTER_ID where r.ROUTER_IP = '127.0.0.23'"));
	}

	@Test
	void toolStopsAtEachGateWithoutChangingTheTarget() throws Exception
	{
		Path src = Installs.make("src", null);
		Path dst = Installs.make("dst", null);
		sql("src", "insert into NetFlow_Router (ROUTER_ID, ROUTER_IP) values (1, '192.0.2.1')");
		Path about = src.resolve("html/About.properties");
		Path props = src.resolve("conf/netflow/nfa.properties");
		Path params = src.resolve("conf/database_params.conf");
		String shipped = new String(Files.readAllBytes(props));
		String url = new String(Files.readAllBytes(params));
		// The normal answers. A gate that stops after the folder prompt gets only the first six.
		String[] answers = {"Please take Backup", "1", "Enter Choice:", "1", "Enter NetFlow Folder location:", src.toString(), "4.ALL Data", "2"};

		// Without html/About.properties the folder is refused at the path prompt, so no later
		// prompt comes.
		Files.delete(about);
		assertTrue(tool(dst, java.util.Arrays.copyOf(answers, 6)).contains("Incorrect Path entered"));
		// With build number 123305 the tool reports a version mismatch; 123304 passes this gate.
		Installs.write(about, "BUILD_NUMBER=123305\n");
		assertTrue(tool(dst, answers).contains("Kindly check the version number and try again"));
		Installs.write(about, "BUILD_NUMBER=123304\n");
		// A source in working mode 1 is refused.
		Files.write(props, shipped.replace("WORKING_MODE=0", "WORKING_MODE=1").getBytes());
		assertTrue(tool(dst, answers).contains("Data Migration is not supported in Central server/Reporting server"));
		Files.write(props, shipped.getBytes());
		// The source moves to a SQL Server URL while the target stays on PostgreSQL, which the
		// tool refuses as a cross-database move.
		Files.write(params, url.replaceAll("url=.*", "url=jdbc:sqlserver://127.0.0.1:1433;databaseName=netflow").getBytes());
		assertTrue(tool(dst, answers).contains("Cross DB Migration not supported"));
		// both on SQL Server (none here): its driver loads, the connection fails
		Path dstParams = dst.resolve("conf/database_params.conf");
		Files.write(dstParams, new String(Files.readAllBytes(params)).getBytes());
		// This gate ends the tool with exit status 1, unlike the others.
		assertTrue(tool(1, dst, answers).contains("Please start Netflow Server DB & OpManager Server DB"));

		// After every gate, the target has no System_Properties rows, no routers and no license
		// file.
		assertEquals("0,0", value("dst", "select count(*) from System_Properties union all select count(*) from NetFlow_Router"));
		assertFalse(exists(dst, "pluginLicense.conf"));
	}

	@Test
	void engineMainCopiesRawTablesFromTheFlowTableDefinitions() throws Exception
	{
		Path src = Installs.make("src", null);
		Path dst = Installs.make("dst", null);
		String raw = "NetFlowRaw_1_20260101000000";
		// The raw table is made from the IPv4 router table's own create query with its base name
		// replaced, so its columns match what the engine expects.
		String base = NFTableQueryInfo.getInstance().getRouterNFTable(NFTableDef.IPV4_ROUTER).getTableName();
		sql("src", "insert into NetFlow_Router (ROUTER_ID, ROUTER_IP, FLOW_TYPE) values (1, '192.0.2.1', 0)",
				"insert into RawMetaTable values (100, -1, '" + raw + "', 1)",
				NFTableQueryInfo.getInstance().getRouterNFTable(NFTableDef.IPV4_ROUTER).getCreateTableQuery("PSQL").replace(base, raw),
				"insert into " + raw + " (UID, SRC_ADDR_ID, DST_ADDR_ID, OCTETS) values (1, '192.0.2.5', '198.51.100.7', 1500)");

		// The engine is called in this JVM with seven arguments: the source and target URLs, the
		// target's migration conf and table templates, the two homes, and "RawData".
		NFAOPMPGSQLDataMigration.main(new String[] {Installs.url("src") + "?user=postgres", Installs.url("dst") + "?user=postgres",
				dst + "/conf/netflow/nfaOpmdatamigration.conf", dst + "/conf/netflow/nfaOpmcreateTbl.properties", src.toString(), dst.toString(), "RawData"});

		assertEquals(raw, value("dst", "select LOOKUP_TABLENAME from RawMetaTable"));
		assertEquals("192.0.2.5:1500", value("dst", "select host(SRC_ADDR_ID) || ':' || OCTETS from " + raw));
	}

	@Test
	void snmpCredentialsOfTheSourceMergeAfterAMigration() throws Exception
	{
		Path src = Installs.make("src", null);
		Path dst = Installs.make("dst", null);
		String tag = "source-crypt-tag";
		// both installs keep their credential secrets under one key (the target's own are read with the source's)
		String key = PersistenceInitializer.getCredentialKey();
		Path copied = dst.resolve("NFAFiles/DataMigration");
		// The copied source folder gets a customer-config.xml carrying the tag and its encrypted
		// form under the shared key.
		Installs.write(copied.resolve("netflow/customer-config.xml"), "<configurations><configuration name=\"CryptTag\" value=\"" + tag
				+ "\"/><configuration name=\"ECTag\" value=\"" + CryptoUtil.encrypt(key, 2, tag) + "\"/></configurations>");
		// SQL that encrypts a community string with the credential key, in the same form the
		// assertions later decrypt.
		String enc = "pgp_sym_encrypt('%s', '" + key + "', 'cipher-algo=aes256')";
		// In the source, one credential serves devices 10 and 11, which map to routers 1 and 2.
		sql("src", "insert into CredentialManager values (1, 'routers', 'the edge''s', 'SNMP v1/v2')",
				"insert into SnmpCredentialDetails values (1, " + String.format(enc, "ro-community") + ", " + String.format(enc, "rw-community") + ", 1, 161, 5, 1)",
				"insert into ManagedObject values (10, '192.0.2.1', 'edge1'), (11, '192.0.2.2', 'edge2')", "insert into SNMPCredentialMap values (10, 1), (11, 1)",
				"insert into OPMToNFAMapping values (10, 1), (11, 2)");
		// edge1 keeps the target's own credential, its router's SNMP settings taken from it
		sql("dst", "insert into CredentialManager values (1, 'routers', 'the target''s own', 'SNMP v1/v2')",
				"insert into SnmpCredentialDetails values (1, " + String.format(enc, "own-ro") + ", " + String.format(enc, "own-rw") + ", 1, 1161, 5, 1)",
				"insert into ManagedObject values (20, '192.0.2.1', 'edge1'), (21, '192.0.2.2', 'edge2')", "insert into SNMPCredentialMap values (20, 1)",
				"insert into NetFlow_Router (ROUTER_ID, ROUTER_IP, ROUTER_DISPLAYNAME) values (1, '192.0.2.1', 'edge1')", "insert into Snmp_Connection values (1, 'public', 161)",
				"insert into System_Properties values (1, 'DATAMIGRATION', 'CONFIGURATION_MIGRATED', 'true'), (2, 'DATAMIGRATION', 'NFA_PATH', '"
						+ Installs.url("src") + "?user=postgres'), (3, 'DATAMIGRATION', 'NFA_LOC', '" + copied + "')");
		// the server: its home is the target install, its database the target's
		String home = System.getProperty("server.home");
		// The previous values are saved so that the finally block can restore them for later tests
		// in this JVM.
		String db = System.getProperty("database.url");
		System.setProperty("server.home", dst.toString());
		System.setProperty("database.url", Installs.url("dst"));
		try {
			// Completion is shown by the SNMP_DATA_MIGRATED row, so the loop below polls for it
			// for up to 60 seconds.
			new NFAOPMPGSQLDataMigration().handleSNMPforMigratedDetails();
			long end = System.currentTimeMillis() + 60000;
			while (value("dst", "select PARAMVALUE from System_Properties where PARAMETER = 'SNMP_DATA_MIGRATED'") == null) {
				assertTrue(System.currentTimeMillis() < end, "no SNMP_DATA_MIGRATED");
				Thread.sleep(200);
			}
		} finally {
			System.setProperty("server.home", home);
			// System.setProperty rejects null, so a property that was unset before is cleared
			// instead.
			if (db == null) {
				System.clearProperty("database.url");
			} else {
				System.setProperty("database.url", db);
			}
		}
		// The source credential is added as id 2 with "_Netflow" appended to its name; the
		// target's own credential stays as id 1.
		assertEquals("routers,routers_Netflow", value("dst", "select CREDENTIALNAME from CredentialManager order by CREDENTIALID"));
		assertEquals("1:own-ro:own-rw,2:ro-community:rw-community", value("dst", "select CREDENTIALID || ':' || pgp_sym_decrypt(READCOMMUNITY, '" + key
				+ "') || ':' || pgp_sym_decrypt(WRITECOMMUNITY, '" + key + "') from SnmpCredentialDetails order by 1"));
		// Router 1's SNMP settings are taken from the target's own credential, including its port
		// 1161.
		assertEquals("own-ro:own-rw:1161", value("dst", "select COMMUNITY || ':' || WRITECOMMUNITY || ':' || SNMP_PORT from Snmp_Connection"));
		// Source devices 10 and 11 correspond to target devices 20 and 21, which have the same
		// addresses and names. Only 21, which had no credential, gets the copied one.
		assertEquals("20:1,21:2", value("dst", "select MOID || ':' || CREDENTIALID from SNMPCredentialMap order by 1"));
		assertEquals("20:1,21:2", value("dst", "select MOID || ':' || ROUTERID from OPMToNFAMapping order by 1"));
	}

	@Test
	void sharedFolderIsFetchedOverSmb1() throws Exception
	{
		Path src = Installs.make("src", null);
		Path dst = Installs.make("dst", null);
		sql("src", "insert into NetFlow_Router (ROUTER_ID, ROUTER_IP, ROUTER_DISPLAYNAME) values (1, '192.0.2.1', 'edge1')");
		Installs.write(src.resolve("data/flows/f.txt"), "flows");
		Installs.write(src.resolve("conf/netflow/waas.properties"), "daily=1700000000000\n");
		try (Samba samba = new Samba(src)) {
			String copied = dst.resolve("NFAFiles/DataMigration").toString();
			// the answers as the wizard hands them: shared folder, configuration only
			NFAOPMDataIntegration.productInfo = ("3," + copied + ",127.0.0.1:" + samba.port + ",smb://" + samba.path() + ",,root," + Samba.PASSWORD + ",1").split(",");
			// The flag is static, so it is reset in finally to keep other tests from seeing it.
			NFAOPMDataIntegration.console = true;
			try {
				NFAOPMDataIntegration tool = new NFAOPMDataIntegration(dst.toString());
				// The build check must pass on the fetched files before the migration runs.
				assertTrue(NFAOPMDataIntegration.isValidBuildNumber(NFAOPMDataIntegration.nfaPath, NFAOPMDataIntegration.opmPath));
				tool.handledataMigration(NFAOPMDataIntegration.CONF_ONLY);
			} finally {
				NFAOPMDataIntegration.console = false;
			}
		}
		// The share's files were fetched into the copy folder and moved into the target, including
		// the source's waas.properties and data files.
		assertTrue(exists(dst, "NFAFiles/DataMigration/netflow/customer-config.xml"));
		assertEquals("flows", new String(Files.readAllBytes(dst.resolve("data/flows/f.txt"))));
		assertTrue(new String(Files.readAllBytes(dst.resolve("conf/netflow/waas.properties"))).contains("daily=1700000000000"));
		assertEquals("edge1", value("dst", "select ROUTER_DISPLAYNAME from NetFlow_Router"));
		assertEquals("true", value("dst", "select PARAMVALUE from System_Properties where PARAMETER = 'CONFIGURATION_MIGRATED'"));
	}
}
