/*
 * Runs raw-data retention on a daemon Timer. startDM schedules the shared dmProcessor hourly at a
 * fixed rate, the first run after one hour, and getDMProcessorRef lets another caller run the same
 * pass directly. Each pass reads the retention hours and walks the meta tables of
 * NFTableQueryInfo. It drops each expired lookup table and then deletes that table's meta row.
 */
package com.adventnet.netflow.utils.dm;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.meta.NFMetaTable;
import com.adventnet.netflow.meta.NFTableQueryInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data management: every hour its processor drops the raw tables whose time ended longer ago
 * than the raw retention (NetFlow_Properties RAW_CLEANUP_HOURS), with their meta-table rows.
 */
public class DMScheduler
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
	private static DMScheduler dmScheduler = null;
	/**
	 * One hour in milliseconds, used both as the first delay and as the period.
	 */
	private static final long INTERVAL = 3600000L;
	private Timer timer = null;

	private final Runnable dmProcessor = new Runnable() {
		public void run()
		{
			dropExpiredRawTables();
		}
	};

	public static synchronized DMScheduler getInstance()
	{
		if (dmScheduler == null) {
			dmScheduler = new DMScheduler();
		}
		return dmScheduler;
	}

	public synchronized void startDM()
	{
		// A second call keeps the running timer, so the pass is never scheduled twice.
		if (timer != null) {
			return;
		}
		// The Timer is a daemon, so it does not keep the JVM alive at exit.
		timer = new Timer("DM-Scheduler", true);
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run()
			{
				dmProcessor.run();
			}
		}, INTERVAL, INTERVAL);
	}

	/**
	 * The processor the scheduler runs; the cruncher runs it too, at the start.
	 */
	public Runnable getDMProcessorRef()
	{
		return dmProcessor;
	}

	private void dropExpiredRawTables()
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			long hours;
			try (ResultSet rs = st.executeQuery("select RAW_CLEANUP_HOURS from NetFlow_Properties")) {
				// No row, or a NULL setting, means nothing is dropped in this pass.
				if (!rs.next() || rs.getObject(1) == null) {
					return;
				}
				hours = rs.getLong(1);
			}
			// E.g. 48 hours selects tables whose END_INDEX, compared as epoch milliseconds, lies
			// more than 48 hours before now.
			long before = System.currentTimeMillis() - hours * 3600000L;
			for (NFMetaTable meta : NFTableQueryInfo.getInstance().getMetaTableList()) {
				ArrayList<String> expired = new ArrayList<String>();
				// Rows with END_INDEX -1 are never dropped. Names are gathered first, so this
				// result set is closed before the meta table is changed.
				try (PreparedStatement ps = conn.prepareStatement("select LOOKUP_TABLENAME from " + meta.getMetaTableName() + " where END_INDEX <> -1 and END_INDEX < ?")) {
					ps.setLong(1, before);
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							expired.add(rs.getString(1));
						}
					}
				}
				for (String table : expired) {
					// The table is dropped before its meta row is deleted, so a failed drop ends
					// the pass with the row still there for the next pass. IF EXISTS lets a table
					// that is already gone still lose its row.
					st.execute("DROP TABLE IF EXISTS " + table);
					try (PreparedStatement ps = conn.prepareStatement("delete from " + meta.getMetaTableName() + " where LOOKUP_TABLENAME = ?")) {
						ps.setString(1, table);
						ps.executeUpdate();
					}
					nfLogger.info("DM: dropped the expired raw table " + table);
				}
			}
		} catch (Exception e) {
			// A failure stops only the rest of this pass; the timer still runs the next one.
			nfLogger.log(Level.SEVERE, "DM: raw retention failed", e);
		}
	}
}
