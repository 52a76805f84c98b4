/*
 * One daemon thread does the work, created by startTuningThread and ended by stopTuningThread
 * through the static tuner field; each loop sleeps the interval, then runs ANALYZE only when
 * NetFlowUtil.dbType is 0.
 */
package com.adventnet.netflow.tuning;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.flow.util.NetFlowUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * Tunes the product database while the service runs: every six hours, on PostgreSQL, its
 * planner statistics are brought up to date (ANALYZE) for the tables the flows keep growing.
 */
public class TunerThread implements Runnable
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
	/**
	 * 6 × 3,600,000 ms = 21,600,000 ms.
	 */
	private static final long INTERVAL = 6 * 3600000L;
	private static Thread tuner = null;

	public static synchronized boolean startTuningThread()
	{
		if (tuner != null) {
			return false;
		}
		tuner = new Thread(new TunerThread(), "Tuning-Thread");
		tuner.setDaemon(true);
		tuner.start();
		return true;
	}

	/**
	 * Interrupting wakes the sleep and ends run; clearing tuner lets a later start create a new
	 * thread. If interrupted during ANALYZE, the loop ends at its next sleep.
	 */
	public static synchronized boolean stopTuningThread()
	{
		if (tuner == null) {
			return false;
		}
		tuner.interrupt();
		tuner = null;
		return true;
	}

	public void run()
	{
		try {
			while (true) {
				// The sleep comes first, so nothing is analyzed when the thread starts; a failed
				// ANALYZE is logged and the loop goes on.
				Thread.sleep(INTERVAL);
				if (NetFlowUtil.dbType == 0) {
					try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
						st.execute("ANALYZE");
						nfLogger.info("Tuning: database statistics updated");
					} catch (Exception e) {
						nfLogger.warning("Tuning: " + e);
					}
				}
			}
		} catch (InterruptedException e) {
			nfLogger.info("Tuning thread stopped");
		}
	}
}
