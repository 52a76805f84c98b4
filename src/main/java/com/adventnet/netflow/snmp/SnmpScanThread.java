/*
 * init starts the worker thread at most once, then on every call reads all credential ids and
 * queues one job per matching router, so calling it again requeues every such router.
 */
package com.adventnet.netflow.snmp;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the SNMP worker (DefaultSNMPProcess) and hands it each router whose SNMP does not work
 * yet (SNMP_SUPPORTED other than 0), to be tried with the SNMP credentials the host holds.
 */
public class SnmpScanThread
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
	private static DefaultSNMPProcess worker = null;

	public static synchronized void init()
	{
		if (worker == null) {
			worker = new DefaultSNMPProcess();
			worker.setName("SNMP-Process");
			worker.setDaemon(true);
			worker.start();
		}
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			// Credential ids are read as text in ascending order, and the same array goes into
			// every job.
			ArrayList<String> credIDs = new ArrayList<String>();
			try (ResultSet rs = st.executeQuery("select CREDENTIALID from CredentialManager order by CREDENTIALID")) {
				while (rs.next()) {
					credIDs.add(rs.getString(1));
				}
			}
			// The IS NULL test is needed because in SQL NULL <> 0 is not true, so routers never
			// checked would otherwise be left out.
			try (ResultSet rs = st.executeQuery("select ROUTER_ID, ROUTER_IP from NetFlow_Router where SNMP_SUPPORTED is null or SNMP_SUPPORTED <> 0")) {
				while (rs.next()) {
					// Job layout: credential ids as String[], router id as Long, router address as
					// String.
					ArrayList job = new ArrayList();
					job.add(credIDs.toArray(new String[0]));
					job.add(rs.getLong(1));
					job.add(rs.getString(2));
					DefaultSNMPProcess.addToQueue(job);
				}
			}
		} catch (Exception e) {
			nfLogger.log(Level.SEVERE, "SNMP scan failed", e);
		}
	}
}
