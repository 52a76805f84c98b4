/*
 * A singleton whose startThread launches at most one daemon thread running run. Each pass opens
 * one connection and, for every meta table NFTableQueryInfo lists, counts its rows and those with
 * END_INDEX -1. It logs the counts and then sleeps ten minutes. The first failure or interrupt
 * ends the thread, and because thread stays set, startThread never starts another.
 */
package com.adventnet.netflow.la.util.dm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.meta.NFMetaTable;
import com.adventnet.netflow.meta.NFTableQueryInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * While data management is debugged, logs every ten minutes how many raw tables each meta table
 * lists, and how many of them are still open.
 */
public class DMDebuggerThread implements Runnable
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
	private static DMDebuggerThread debuggerThread = null;
	private Thread thread = null;

	public static synchronized DMDebuggerThread getInstance()
	{
		if (debuggerThread == null) {
			debuggerThread = new DMDebuggerThread();
		}
		return debuggerThread;
	}

	public synchronized void startThread()
	{
		if (thread == null) {
			thread = new Thread(this, "DM-Debugger");
			// Daemon, so the thread does not keep the JVM running at shutdown.
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void run()
	{
		while (true) {
			try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
				for (NFMetaTable meta : NFTableQueryInfo.getInstance().getMetaTableList()) {
					// count over a CASE with no ELSE counts only the rows where END_INDEX = -1,
					// since every other row yields null.
					try (ResultSet rs = st.executeQuery("select count(*), count(case when END_INDEX = -1 then 1 end) from " + meta.getMetaTableName())) {
						rs.next();
						nfLogger.info("DM debug: " + meta.getMetaTableName() + " lists " + rs.getLong(1) + " tables, " + rs.getLong(2) + " open");
					}
				}
				// 600000 ms is ten minutes. The connection and statement are closed when the try
				// block ends, which is after the sleep.
				Thread.sleep(600000L);
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				nfLogger.warning("DM debug: " + e);
				return;
			}
		}
	}
}
