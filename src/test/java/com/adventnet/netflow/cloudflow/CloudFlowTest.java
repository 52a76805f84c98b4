/*
 * Drives CloudFlowUtil and CloudFlowCollector against AwsStandIn, a local server whose address is
 * put in the aws.endpoint property. The tests run in @Order because they share state: the database
 * rows, the CloudFlowUtil caches of interfaces and VPCs, and the test licence allowance. The first
 * test adds two ap-south-1 interfaces. The third writes flow-log lines to CloudWatch and waits for
 * them in TRHandler's counters and in the raw-data writer's file. The last stops, restarts and
 * deletes what the first created, adding a second account in between. The collector's pollers keep
 * running after each test, so later tests read counters they fill in the background.
 */
package com.adventnet.netflow.cloudflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.cloudflow.vpc.beans.AwsCredentialsBean;
import com.adventnet.netflow.cloudflow.vpc.collectors.CloudFlowCollector;
import com.adventnet.netflow.cloudflow.vpc.utils.AWSConnection;
import com.adventnet.netflow.cloudflow.vpc.utils.AWSRegion;
import com.adventnet.netflow.cloudflow.vpc.utils.CloudFlowUtil;
import com.adventnet.netflow.flow.util.LinkTops;
import com.adventnet.netflow.flow.util.NFRawDataWriter;
import com.adventnet.netflow.flow.util.NetFlowWriter;
import com.adventnet.netflow.flow.util.TRHandler;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cloudwatchlogs.model.InputLogEvent;
import standin.aws.AwsStandIn;

/**
 * The cloud-flow jobs against the AWS stand-in: interfaces registered behind the licence, IAM
 * roles, flow-log lines polled into counters and raw rows, credentials and interfaces managed.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CloudFlowTest
{
	/**
	 * The raw-data writer's temp files are read from the tmp directory under this path.
	 */
	private static final String HOME = System.getProperty("server.home");
	private static final String A1 = "eni-0a1f00000000000a1";
	private static final String A2 = "eni-0a1f00000000000a2";
	private static final String E1 = "eni-0e5a00000000000e1";
	private static final String ROLE = "arn:aws:iam::111122223333:role/flowlogsDeliveryRole";
	/**
	 * This matches credential row 1 inserted in setup, and its last argument matches that row's
	 * polling interval of 1.
	 */
	private static final AwsCredentialsBean LAB = new AwsCredentialsBean("lab", null, "AKIALAB", "lab-secret", 1);
	private static AwsStandIn aws;

	@BeforeAll
	static void standIn() throws Exception
	{
		TestDatabase.setUp();
		new File(HOME, "tmp").mkdirs();
		// Port 0 lets the OS choose a free port. The endpoint property must be set before any AWS
		// client is built through AWSConnection.
		aws = new AwsStandIn(0, HOME + "/stubs/data/aws.txt");
		System.setProperty("aws.endpoint", "http://127.0.0.1:" + aws.getPort());
		// Rows 1 and 2 are the two accounts used here; row 2 is only used by the last test.
		sql("INSERT INTO AWS_Credentials VALUES (1, 'lab', 'AKIALAB', 'lab-secret', 1), (2, 'other', 'AKIAOTHER', 'other-secret', 1)");
	}

	@AfterAll
	static void licence()
	{
		// the pollers run on to the end of the run, so the stand-in stays up
		LicenseFrameWorkAPI.getInstance().resetForTest();
	}

	/**
	 * Runs one statement on its own connection. For a query, each row comes back as its columns
	 * joined by '|', where a SQL NULL appears as "null". Statements that return no result set give
	 * an empty list.
	 */
	private static List<String> sql(String statement) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			if (st.execute(statement)) {
				try (ResultSet rs = st.getResultSet()) {
					while (rs.next()) {
						StringBuilder row = new StringBuilder();
						for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
							row.append(i == 1 ? "" : "|").append(rs.getString(i));
						}
						rows.add(row.toString());
					}
				}
			}
		}
		return rows;
	}

	/**
	 * Builds the region-to-interface-ids map that addNetworkInterfaceToDB takes as its selection.
	 */
	private static HashMap chosen(String region, String... enis)
	{
		HashMap selected = new HashMap();
		selected.put(region, new ArrayList<String>(Arrays.asList(enis)));
		return selected;
	}

	@Test
	@Order(1)
	void flowLogsAreEnabledForChosenInterfacesOnlyWithinTheLicence() throws Exception
	{
		CloudFlowUtil util = CloudFlowUtil.getInstance();
		// Without licence room the call returns a message key and caches no interface.
		assertEquals("interface.licenselimit", util.addNetworkInterfaceToDB(1, LAB, chosen("ap-south-1", A1, A2), 1, ROLE));
		assertTrue(util.getIntfIDList().isEmpty());

		// The second argument is the value the later start and stop checks vary.
		LicenseFrameWorkAPI.getInstance().setAllowedModuleCountForTest(10, 3);
		assertEquals("export.vpcflow.success", util.addNetworkInterfaceToDB(1, LAB, chosen("ap-south-1", A1, A2), 1, ROLE));
		// The second interface has no instance, so its INSTANCE_ID reads "null", and its
		// INTF_STATUS is 1. The last column is a boolean test that the stored flow-log id starts
		// with fl-.
		assertEquals(List.of(A1 + "|10.20.1.11|vpc-0b2e000000000000b|subnet-0c3d00000000000c1|i-0d4c00000000000d1|0|0|10007|1|1|t",
				A2 + "|10.20.2.12|vpc-0b2e000000000000b|subnet-0c3d00000000000c2|null|1|0|10007|1|1|t"),
				sql("SELECT INTERFACE_AWS_ID, INTERFACE_IP, VPC_AWS_ID, SUBNET_AWS_ID, INSTANCE_ID, INTF_STATUS, STATE, REGION_ID, CRED_ID, AGGREGATION_INTERVAL,"
						+ " FLOWLOG_ID LIKE 'fl-%' FROM NetFlow_NetworkInterface i JOIN NetFlow_VPC v ON v.VPC_ID = i.VPC_ID JOIN NetFlow_Subnet s ON s.SUBNET_ID = i.SUBNET_ID ORDER BY 1"));
		assertEquals(List.of("NFA1"), sql("SELECT DATASPACE FROM AWSRegion WHERE REGION_NAME = 'ap-south-1'"));
		assertEquals(Set.of(A1, A2), util.getIntfIDList().keySet());
		assertEquals(Set.of("vpc-0b2e000000000000b"), util.getVPCList().keySet());
		assertEquals(2, util.getInterfaceList().size());
		// The map is keyed by Long, so the lookup needs the L suffix.
		assertEquals(2, ((List) util.getRegionVsIntfList().get(10007L)).size());
	}

	@Test
	@Order(2)
	void iamRolesAreListed()
	{
		assertEquals(List.of(Map.of("name", "flowlogsDeliveryRole", "ID", ROLE),
				Map.of("name", "ec2ReadOnlyRole", "ID", "arn:aws:iam::111122223333:role/service-role/ec2ReadOnlyRole")),
				CloudFlowUtil.getInstance().listIamRoles(Region.AP_SOUTH_1, LAB));
	}

	@Test
	@Order(3)
	void polledFlowLogLinesBecomeCountedFlowsAndRawRows() throws Exception
	{
		// In the last ten seconds of a minute, this sleeps to one second past the next minute, so
		// the window computed below cannot change before the collector runs. For example, at 55 s
		// it sleeps 61000 - 55000 = 6000 ms.
		if (System.currentTimeMillis() % 60000 > 50000) {
			Thread.sleep(61000 - System.currentTimeMillis() % 60000);
		}
		// the one-minute poller's first window is the last whole minute
		long minute = System.currentTimeMillis() / 60000 * 60000 - 60000;
		// The four %s/%d slots are the destination address, the byte count, the log status and the
		// direction. The window's start and end times are written in seconds.
		String line = A1 + " vpc-0b2e000000000000b subnet-0c3d00000000000c1 10.20.1.11 443 %s 51000 2 6 %d 4 ap-south-1 " + minute / 1000 + " "
				+ (minute / 1000 + 60) + " ACCEPT %s IPv4 i-0d4c00000000000d1 %s";
		List<InputLogEvent> events = new ArrayList<InputLogEvent>();
		// There are four messages: a NODATA line of 5000 bytes, a line cut to four fields, an OK
		// ingress line of 1200 bytes and an OK egress line of 800 bytes to a public address. The
		// assertions expect only the last two to count.
		for (String message : new String[] {String.format(line, "10.20.2.12", 5000, "NODATA", "ingress"), A1 + " vpc-0b2e000000000000b 10.20.1.11 443",
				String.format(line, "10.20.2.12", 1200, "OK", "ingress"), String.format(line, "52.95.110.1", 800, "OK", "egress")}) {
			// Event times fall ten seconds into the window and rise with the list index, so the
			// events stay in order.
			events.add(InputLogEvent.builder().timestamp(minute + 10000 + events.size()).message(message).build());
		}
		AWSConnection.getInstance().getCloudWatchBuilder().credentialsProvider(LAB.getCredentialsProvider()).region(Region.AP_SOUTH_1).build()
				.putLogEvents(r -> r.logGroupName("NETFLOWLOGGROUP").logStreamName(A1 + "-all").logEvents(events));

		// One pass of the collector, run on this thread.
		CloudFlowCollector.getInstance().run();
		Long ifID = CloudFlowUtil.getInstance().getIntfIDList().get(A1);
		// Each ten-minute bucket holds ten one-minute slots. Because an hour is a multiple of ten
		// minutes, a window starting at 12:07 lands in slot 7.
		int slot = (int) (minute / 60000 % 10);
		LinkTops tops = null;
		// Waits up to 100 × 100 ms. The bucket key is the window floored to ten minutes, so a
		// 12:07 window is looked up under 12:00.
		for (int i = 0; i < 100 && (tops == null || tops.dst1min_traff[slot] == 0); i++) {
			Thread.sleep(100);
			ConcurrentHashMap interval = TRHandler.getHandlerInstance().getTopHash(minute / 600000 * 600000);
			tops = interval == null ? null : (LinkTops) interval.get(ifID);
		}
		// The ingress line counts as source traffic: 1200 bytes and 4 packets. The NODATA line's
		// 5000 bytes are absent.
		assertEquals(1200, tops.src1min_traff[slot]);
		assertEquals(4, tops.src1min_pkts[slot]);
		assertEquals(800, tops.dst1min_traff[slot]);

		NFRawDataWriter writer = (NFRawDataWriter) NetFlowWriter.getTableWriterInstance("ap-south-1");
		// Flushes the rows held for ap-south-1 into its temp file. Only the two OK lines are
		// expected there, in arrival order.
		writer.writeToFile();
		List<String> rows = Files.readAllLines(new File(HOME, "tmp/" + writer.getTempFileName()).toPath());
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).contains("10.20.2.12") && rows.get(1).contains("52.95.110.1"), rows.toString());
	}

	@Test
	@Order(4)
	void credentialsAndInterfacesAreManaged() throws Exception
	{
		CloudFlowUtil util = CloudFlowUtil.getInstance();
		assertEquals(1, util.getPollingInterval(1));
		assertTrue(util.updatePollingInterval(1, 10));
		assertEquals(10, util.getPollingInterval(1));
		// The cached credential bean, keyed by Long, carries the new interval too.
		assertEquals(10, util.getAwsCredLists().get(1L).getPollingTime());
		// true while no credential holds the keys
		assertFalse(util.isAWSAccExists("AKIALAB", "lab-secret"));
		assertTrue(util.isAWSAccExists("AKIALAB", "other-secret"));

		long a1 = util.getIntfIDList().get(A1);
		// The null argument is passed as it stands. Stopping stores STATE 2 and COLLECTOR_STATUS
		// 1.
		assertTrue(util.startOrStopFlow(a1, false, null));
		assertEquals(List.of("2|1"), sql("SELECT STATE, COLLECTOR_STATUS FROM NetFlow_NetworkInterface WHERE INTERFACE_ID = " + a1));
		assertEquals(2, util.getInterfaceState(a1));
		// With the allowance lowered to 1, restarting is refused; raising it back to 3 lets the
		// restart succeed.
		LicenseFrameWorkAPI.getInstance().setAllowedModuleCountForTest(10, 1);
		assertFalse(util.startOrStopFlow(a1, true, null));
		LicenseFrameWorkAPI.getInstance().setAllowedModuleCountForTest(10, 3);
		assertTrue(util.startOrStopFlow(a1, true, null));
		assertEquals(List.of("0|0"), sql("SELECT STATE, COLLECTOR_STATUS FROM NetFlow_NetworkInterface WHERE INTERFACE_ID = " + a1));

		// Index 0 holds the account's interface ids and index 2 its credential id.
		ArrayList list = util.getInterfaceList(1);
		assertEquals(Set.of(A1, A2), new HashSet((List) list.get(0)));
		assertEquals(1L, list.get(2));
		assertEquals(10007, AWSRegion.getRegionID("ap-south-1"));
		assertEquals("ap-south-1", AWSRegion.getInstance().getRegionName(10007));
		assertEquals(Region.AP_SOUTH_1, AWSRegion.getRegion("ap-south-1"));
		assertEquals(List.of("ap-south-1"), AWSRegion.getInstance().getSelectedRegionNames());
		// a region list left empty (a failed first load) is read again
		AWSRegion.getInstance().getRegionList().clear();
		assertEquals("ap-south-1", AWSRegion.getInstance().getRegionName(10007));

		// the account whose interfaces the one-minute poller reaches first is deleted while it runs
		AwsCredentialsBean other = new AwsCredentialsBean("other", null, "AKIAOTHER", "other-secret", 1);
		// This adds credential 2's us-east-1 interface, so one account's rows survive the deletion
		// below.
		assertEquals("export.vpcflow.success", util.addNetworkInterfaceToDB(2, other, chosen("us-east-1", E1), 1, ROLE));
		assertTrue(util.getVPCList().containsKey("vpc-0f6b000000000000f"));
		// Deleting credential 1 drops its interface, VPC and bean from the caches. The cross join
		// returns one row only if each of the four tables is left with exactly one row.
		assertTrue(util.deleteAWSCred(1));
		assertFalse(util.getIntfIDList().containsKey(A1));
		assertFalse(util.getVPCList().containsKey("vpc-0b2e000000000000b"));
		assertNull(util.getNWInterfaceBeanObj(a1));
		assertEquals(List.of("vpc-0f6b000000000000f|subnet-0a7c00000000000a1|" + E1 + "|2"),
				sql("SELECT VPC_AWS_ID, SUBNET_AWS_ID, INTERFACE_AWS_ID, c.CRED_ID FROM NetFlow_VPC, NetFlow_Subnet, NetFlow_NetworkInterface, AWS_Credentials c"));

		// the other account's line of this minute is polled at the next
		if (System.currentTimeMillis() % 60000 > 50000) {
			Thread.sleep(61000 - System.currentTimeMillis() % 60000);
		}
		// This time the window is the current minute, because the line is expected to be polled at
		// the next minute.
		long minute = System.currentTimeMillis() / 60000 * 60000;
		int slot = (int) (minute / 60000 % 10);
		String line = E1 + " vpc-0f6b000000000000f subnet-0a7c00000000000a1 172.31.5.21 443 10.20.2.12 51000 2 6 700 3 us-east-1 " + minute / 1000 + " "
				+ (minute / 1000 + 60) + " ACCEPT OK IPv4 i-0b8d00000000000b1 ingress";
		AWSConnection.getInstance().getCloudWatchBuilder().credentialsProvider(other.getCredentialsProvider()).region(Region.US_EAST_1).build()
				.putLogEvents(r -> r.logGroupName("NETFLOWLOGGROUP").logStreamName(E1 + "-all")
						.logEvents(InputLogEvent.builder().timestamp(System.currentTimeMillis()).message(line).build()));
		LinkTops tops = null;
		// Waits up to 800 × 100 ms, longer than a one-minute poll cycle.
		for (int i = 0; i < 800 && (tops == null || tops.src1min_traff[slot] == 0); i++) {
			Thread.sleep(100);
			ConcurrentHashMap interval = TRHandler.getHandlerInstance().getTopHash(minute / 600000 * 600000);
			tops = interval == null ? null : (LinkTops) interval.get(util.getIntfIDList().get(E1));
		}
		// A missing counter reads as 0, so a failure reports a value instead of a
		// NullPointerException.
		assertEquals(700, tops == null ? 0 : tops.src1min_traff[slot]);
		NFRawDataWriter writer = (NFRawDataWriter) NetFlowWriter.getTableWriterInstance("us-east-1");
		writer.writeToFile();
		// The us-east-1 temp file should hold the row of the line's source address.
		assertTrue(Files.readString(new File(HOME, "tmp/" + writer.getTempFileName()).toPath()).contains("172.31.5.21"));
	}
}
