/*
 * Runs QoS policy discovery against an SnmpAgent replaying a recorded walk and checks what
 * GetAllQos writes to the QoS tables. It then feeds QosWriter staged statistics lines and checks
 * the per-direction tables it creates. startAgent sets up the database and publishes the agent's
 * port in netflow.snmp.agent. It also seeds router 1 with an SNMP connection whose community is
 * 'old', which the tests rely on. discover() registers a Router in NetFlowUtil's router hash and
 * in ridVsmip before collecting, and rows() reads single-column results.
 */
package com.adventnet.netflow.qos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.Router;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.SnmpAgent;

class QosTest
{
	private static SnmpAgent agent;

	@BeforeAll
	static void startAgent() throws Exception
	{
		TestDatabase.setUp();
		agent = new SnmpAgent(new File(System.getProperty("server.home"), "stubs/snmp/qos-router.walk"), "public");
		// start(0) lets the agent pick a free port, which the property publishes as host:port.
		System.setProperty("netflow.snmp.agent", "127.0.0.1:" + agent.start(0));
		rows("insert into NetFlow_Router values (1, '192.0.2.1', 1, 1, null)", "insert into Snmp_Connection values (1, 'old', 161)", "insert into Router_Snmp_Map values (1, 1)");
	}

	@AfterAll
	static void stopAgent() throws Exception
	{
		agent.stop();
		System.clearProperty("netflow.snmp.agent");
	}

	/**
	 * Runs each statement in turn on one connection and collects column 1 of every row of those
	 * that return a result set. Updates add nothing, so a mix of inserts and a query returns only
	 * the query's rows.
	 */
	static List<String> rows(String... sqls) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			for (String sql : sqls) {
				if (st.execute(sql)) {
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

	private static GetAllQos discover(long id, String ip, String community) throws Exception
	{
		Router router = new Router();
		router.id = id;
		router.ipAddress = ip;
		router.community = "public";
		router.snmpTimeout = 1;
		// Maps ifIndexes 3 and 5 to interface ids 101 and 102; the stored policies carry these
		// ids, as the expected rows show.
		router.ifHash.put(3L, 101L);
		router.ifHash.put(5L, 102L);
		NetFlowUtil.getInstance().getRouterHash().put(ip, router);
		NetFlowExtendedUtil.ridVsmip.put(id, ip);
		// The router is queried on port 161 with the community under test; the Router object
		// itself always carries public.
		GetAllQos qos = new GetAllQos(router, community, 161);
		long end = System.currentTimeMillis() + 30000;
		// Holding qos's monitor is required for wait. wait(500) releases it, and the loop rechecks
		// completed every half second, treating 1 as still running, for at most 30 seconds.
		synchronized (qos) {
			qos.collectData();
			while (qos.completed == 1 && System.currentTimeMillis() < end) {
				qos.wait(500);
			}
		}
		return qos;
	}

	@Test
	void discoversAndStoresTheRoutersPolicies() throws Exception
	{
		// completed 0 marks a discovery that finished with answers; the wrong-community test
		// expects 3.
		assertEquals(0, discover(1, "192.0.2.1", "public").completed);
		// Each row gives policy, direction, interface id, class and match statement. Direction 1
		// goes with WAN-IN on interface 101 and direction 2 with WAN-OUT on 102.
		assertEquals(List.of("WAN-IN 1 101 VOICE: Match ip dscp ef", "WAN-IN 1 101 class-default: Match any", "WAN-OUT 2 102 DATA: Match protocol http",
				"WAN-OUT 2 102 VOICE: Match ip dscp ef", "WAN-OUT 2 102 class-default: Match any"),
				rows("select POLICY_NAME || ' ' || POLICY_DIRECTION || ' ' || INTERFACE_ID || ' ' || CLASS_NAME || ': ' || MATCH_STMT from QosIdGen g join QosConfigPolicyDetails p on p.POLICY_ID = g.POLICY_ID"
						+ " join QosClassDetails c on c.POLICY_ID = p.POLICY_ID join QosMatchStmtDetails m on m.CLASS_ID = c.CLASS_ID order by 1"));
		// The DATA class of WAN-OUT holds the child policy SHAPE-CHILD. Its classes and match
		// statements are stored like a top-level policy's and found through QosIdGen by the
		// child's id.
		assertEquals(List.of("SHAPE-CHILD under DATA on 102: BULK: Match access-group 101"),
				rows("select CHILDPOLICY_NAME || ' under ' || c.CLASS_NAME || ' on ' || INTERFACE_ID || ': ' || k.CLASS_NAME || ': ' || MATCH_STMT from QosChildPolicyDetails h join QosClassDetails c on c.CLASS_ID = h.CLASS_ID"
						+ " join QosIdGen g on g.POLICY_ID = h.CHILDPOLICY_ID join QosClassDetails k on k.POLICY_ID = h.CHILDPOLICY_ID join QosMatchStmtDetails m on m.CLASS_ID = k.CLASS_ID"));
		// After discovery the router's SNMP_SUPPORTED and QOS_STATUS are 0, and the seeded
		// community 'old' has been replaced by public.
		assertEquals(List.of("0 0 public"), rows("select SNMP_SUPPORTED || ' ' || QOS_STATUS || ' ' || COMMUNITY from NetFlow_Router, Snmp_Connection where ROUTER_ID = 1 and SNMP_ID = 1"));
	}

	@Test
	void aWrongCommunityGetsNoAnswerAndStoresNothing() throws Exception
	{
		// Router 2 was never seeded in the database, so only the cached Router and the absence of
		// QosIdGen rows show the outcome.
		GetAllQos qos = discover(2, "192.0.2.2", "private");
		assertEquals(3, qos.completed);
		assertFalse(NetFlowUtil.getInstance().getRouterHash().get("192.0.2.2").snmpSupported);
		assertEquals(List.of("0"), rows("select count(*) from QosIdGen where ROUTER_ID = 2"));
	}

	@Test
	void loadsQosStatisticsIntoNewInAndOutTables() throws Exception
	{
		System.setProperty("dbType", "postgres");
		File tmp = new File(System.getProperty("server.home"), "tmp");
		tmp.mkdirs();
		// Staging files left by an earlier run are deleted so the load holds only these three
		// lines and the length check below is meaningful.
		new File(tmp, "inqosdata.txt").delete();
		new File(tmp, "outqosdata.txt").delete();
		QosWriter writer = QosWriter.getWriterInstance();
		// As the queries below read, the second number ends up as PRE_POLICY_BYTE, the timestamp
		// as COLLECTION_TIME and the last field as PARENT_POLICY_NAME.
		writer.saveInData("101,WAN-IN,VOICE,10,1500,1,100,0,300,2024-05-01 10:00:00,VOICE,WAN-IN");
		writer.saveOutData("102,WAN-OUT,DATA,20,3000,2,200,0,300,2024-05-01 10:00:00,DATA,WAN-OUT");
		writer.saveOutData("102,WAN-OUT,BULK,5,700,0,0,0,300,2024-05-01 10:00:00,DATA,SHAPE-CHILD");
		writer.updateDB();
		// updateDB records one QOS_MetaTable row per direction, with END_INDEX -1 and a lookup
		// table named IN_ or OUT_QOS_data_ plus fourteen digits. The later queries take that name
		// from the row's third word.
		List<String> meta = rows("select POLICY_DIRECTION || ' ' || END_INDEX || ' ' || LOOKUP_TABLENAME from QOS_MetaTable order by 1");
		assertEquals(2, meta.size());
		assertTrue(meta.get(0).matches("1 -1 IN_QOS_data_\\d{14}"), meta.get(0));
		assertTrue(meta.get(1).matches("2 -1 OUT_QOS_data_\\d{14}"), meta.get(1));
		assertEquals(List.of("101 1500 2024-05-01 10:00:00"), rows("select INTERFACE_ID || ' ' || PRE_POLICY_BYTE || ' ' || COLLECTION_TIME from " + meta.get(0).split(" ")[2]));
		assertEquals(List.of("WAN-OUT", "SHAPE-CHILD"), rows("select PARENT_POLICY_NAME from " + meta.get(1).split(" ")[2]));
		// the staging file was loaded and begins anew
		assertEquals(0, new File(tmp, "inqosdata.txt").length());
	}
}
