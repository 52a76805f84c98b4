/*
 * Exercises the DefaultSNMPProcess worker thread through its static queue, against an SnmpAgent
 * that answers only the community public. The first job lists two stored SNMP credentials for
 * router 11. It must end with the answering one assigned: community and port in Snmp_Connection, a
 * SNMPCredentialMap row for managed object 511, and an audit entry under the user put in
 * APIThreadLocal. The second part queues bulk checks of single credentials by name and reads each
 * outcome from conMap under the key given.
 */
package com.adventnet.netflow.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import standin.SnmpAgent;

class DefaultSNMPProcessTest
{
	/**
	 * Runs the statements on one connection and returns column 1 of every row the queries give, in
	 * order.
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

	/**
	 * Rechecks the condition every 100 ms and fails the test once 30 seconds pass without it
	 * holding.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

	@Test
	void assignsTheFirstCredentialThatAnswersAndChecksCredentialsInBulk() throws Exception
	{
		TestDatabase.setUp();
		SnmpAgent agent = new SnmpAgent(new File(System.getProperty("server.home"), "stubs/snmp/qos-router.walk"), "public");
		System.setProperty("netflow.snmp.agent", "127.0.0.1:" + agent.start(0));
		String key = PersistenceInitializer.getCredentialKey();
		// Credential 21 'wrong' holds community private and credential 22 'right' holds public.
		// Both are encrypted with PersistenceInitializer's credential key, and only public gets an
		// answer.
		rows("insert into NetFlow_Router values (11, '192.0.2.11', null, null, null)", "insert into Snmp_Connection values (11, 'old', 161)", "insert into Router_Snmp_Map values (11, 11)",
				"insert into ManagedObject values (511, '192.0.2.11', 'edge')", "insert into CredentialManager values (21, 'wrong', null, 'SNMP v1/v2'), (22, 'right', null, 'SNMP v1/v2')",
				"insert into SnmpCredentialDetails values (21, pgp_sym_encrypt('private', '" + key + "'), null, 1, 161, 1, 0), (22, pgp_sym_encrypt('public', '" + key + "'), null, 1, 161, 1, 0)");
		NetFlowExtendedUtil.ridVsmip.put(11L, "192.0.2.11");
		NetFlowUtil.ipVsId.put("192.0.2.11", 11L);
		Properties user = new Properties();
		user.setProperty("USERNAME", "admin");
		user.setProperty("clientAddress", "127.0.0.1");
		// Set on the test thread before the worker is created; the expected audit user admin shows
		// it reaches the worker's work.
		APIThreadLocal.set(user);
		final DefaultSNMPProcess worker = new DefaultSNMPProcess();
		// Daemon, so a worker still waiting on the queue does not keep the JVM alive.
		worker.setDaemon(true);
		try {
			// An assignment job: credential ids tried in order, then router id and router address.
			DefaultSNMPProcess.addToQueue(new ArrayList(Arrays.asList(new String[] {"21", "22"}, 11L, "192.0.2.11")));
			worker.start();
			// the audit comes last
			waitFor(() -> !rows("select AUDIT_ID from NFA_Audit").isEmpty());
			assertEquals(List.of("webclient.audit.nfa.setSNMP 511 admin right"), rows("select OPERATION || ' ' || MO_ID || ' ' || USERNAME || ' ' || ARGUMENTS from NFA_Audit"));
			assertEquals(List.of("public 161"), rows("select COMMUNITY || ' ' || SNMP_PORT from Snmp_Connection where SNMP_ID = 11"));
			assertEquals(List.of("511 22"), rows("select MOID || ' ' || CREDENTIALID from SNMPCredentialMap"));

			// bulk check of one router: a credential that answers, then one that gets no answer
			for (Object[] job : new Object[][] {{"right", 31L}, {"wrong", 32L}}) {
				// Each bulk job is queued only once the worker is parked waiting, so the two
				// checks run one after the other.
				waitFor(() -> worker.getState() == Thread.State.WAITING);
				// A bulk job: credential name, router address, then the key its result is stored
				// under in conMap.
				DefaultSNMPProcess.addToQueue(new ArrayList(Arrays.asList(job[0], "192.0.2.11", null, job[1], null)));
			}
			// The unanswered check ends by timing out, so the wait is on its key.
			waitFor(() -> DefaultSNMPProcess.conMap.containsKey(32L));
			// A result is the address, then success or failure with its message, then a trailing
			// comma.
			assertEquals("192.0.2.11-success,", DefaultSNMPProcess.conMap.get(31L));
			assertEquals("192.0.2.11-failure-Request timed out,", DefaultSNMPProcess.conMap.get(32L));
		} finally {
			agent.stop();
			System.clearProperty("netflow.snmp.agent");
		}
	}
}
