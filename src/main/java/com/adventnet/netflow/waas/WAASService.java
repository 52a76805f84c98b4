/*
 * Drives WAAS polling from a daemon Timer. getInstance builds the singleton and seeds the three
 * last-poll times from the properties file, and callWAASService starts a task every five minutes.
 * Each round reads the Central Managers and refreshes each one's time-zone entry in
 * WAASReportUtil.timezoneMap. It then calls WAASRequestParams.makeCall once per frequency due. The
 * public static times are the shared state that decides which frequencies a round includes.
 */
package com.adventnet.netflow.waas;

import com.adventnet.netflow.waas.requests.WAASRequestParams;
import com.adventnet.netflow.waas.util.WAASQueryUtil;
import com.adventnet.netflow.waas.util.WAASReportUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Polls the WAAS Central Managers stored in WAASCentralManager: every 5 minutes for the last
 * hour, and when an hour or a day has passed since the last such poll, for the last day or the
 * last month. The last poll times come from conf/netflow/waas.properties at the first use, so a
 * restart goes on from them.
 */
public class WAASService {
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow.waas");
	private static WAASService waasService = null;
	/**
	 * Epoch milliseconds of the last polls, read from the file keys 5Min, hourly and daily; 0 when
	 * unknown, which puts every frequency into the first round.
	 */
	public static long last5MinUpdateTime = 0;
	public static long last1HourUpdateTime = 0;
	public static long lastDailyUpdateTime = 0;
	private Timer waasTimer = null;

	public static synchronized WAASService getInstance() {
		if (waasService == null) {
			waasService = new WAASService();
			Properties updateProp = new Properties();
			// The file lies under the server.home system property; a missing file leaves all three
			// times at 0.
			File updateFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "netflow" + File.separator + "waas.properties");
			if (updateFile.exists()) {
				try (FileInputStream in = new FileInputStream(updateFile)) {
					updateProp.load(in);
				} catch (Exception ee) {
					// An unreadable file is logged and the defaults of 0 apply.
					nfLogger.log(Level.WARNING, "could not read " + updateFile, ee);
				}
			}
			last5MinUpdateTime = Long.parseLong(updateProp.getProperty("5Min", "0"));
			last1HourUpdateTime = Long.parseLong(updateProp.getProperty("hourly", "0"));
			lastDailyUpdateTime = Long.parseLong(updateProp.getProperty("daily", "0"));
		}
		return waasService;
	}

	/**
	 * Starts the polling thread; its first round runs at once. Later calls do nothing.
	 */
	public synchronized void callWAASService() {
		if (waasTimer != null) {
			return;
		}
		// A daemon thread; schedule with delay 0 and a five-minute period runs rounds at a fixed
		// delay, so a long round pushes the next one back.
		waasTimer = new Timer("WAAS Poll Thread", true);
		waasTimer.schedule(new TimerTask() {
			public void run() {
				try {
					pollCentralManagers();
				} catch (RuntimeException e) {
					nfLogger.log(Level.WARNING, "error while polling the WAAS Central Managers", e);
				}
			}
		}, 0, 5 * 60 * 1000L);
	}

	private void pollCentralManagers() {
		long now = System.currentTimeMillis();
		ArrayList freqList = new ArrayList();
		freqList.add("5Min");
		// E.g. a last hourly poll 61 minutes ago adds hourly to 5Min; with a time of 0 the
		// difference is always past the threshold.
		if (now - last1HourUpdateTime >= 60 * 60 * 1000L) {
			freqList.add("hourly");
		}
		if (now - lastDailyUpdateTime >= 24 * 60 * 60 * 1000L) {
			freqList.add("daily");
		}
		// An empty table or a failed query yields no rows, and the round then polls nothing.
		ArrayList cmList = WAASQueryUtil.getInstance().getCentralManagers();
		for (int i = 0; i < cmList.size(); i++) {
			HashMap cm = (HashMap) cmList.get(i);
			String cmIP = (String) cm.get("CM_IP");
			// the hours the Central Manager's time zone is ahead of UTC, which its times are given in
			ArrayList timezone = new ArrayList();
			timezone.add(WAASQueryUtil.getInstance().getTimeZone(cmIP));
			// The list holds the zone id and then the offset in hours as a Long. getOffset(now)
			// includes daylight saving, integer division truncates a zone 5.5 hours ahead to 5,
			// and an unknown id gives GMT, offset 0.
			timezone.add(TimeZone.getTimeZone((String) timezone.get(0)).getOffset(now) / (60 * 60 * 1000L));
			WAASReportUtil.timezoneMap.put(cmIP, timezone);
			for (int j = 0; j < freqList.size(); j++) {
				nfLogger.log(Level.INFO, "polling the WAAS Central Manager " + cmIP + " for " + freqList.get(j));
				// One call per frequency, in the order 5Min, hourly, daily; String.valueOf turns a
				// null PORT into "null".
				WAASRequestParams.getInstance().makeCall((String) cm.get("USERNAME"), (String) cm.get("PASSWORD"), cmIP, String.valueOf(cm.get("PORT")),
						(String) cm.get("PROTOCOL"), (String) freqList.get(j));
			}
		}
	}
}
