/*
 * loadAggregatedAlertList builds three maps keyed by profile id from the database.
 * updateTrafficForDevices adds each finished ten-minute bucket to per-interface sums.
 * checkPeriods, reached through reInitAggregatedAlertFilterThread, compares the sums with the
 * criteria once a period is over, raises at most one event per profile, zeroes the sums and moves
 * the period start. updateAllAggregatedAlertInDB writes the starts and sums back. Every method
 * that touches the maps is synchronized on the one shared instance.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Aggregated alerts: an enabled profile (AggregatedAlertProfile, STATE 0) sums the traffic of its
 * interfaces (AggregatedAlertDeviceMap) over each period of TIME_PERIOD minutes from
 * PROFILE_START_TIME; when a period ends, an event is raised if the sum reaches the VALUE (octets)
 * of one of its criteria (AggregatedAlertCriteriaMap, TRAFFIC_TYPE 0 in, 1 out, 2 both). The sums
 * of the running periods are kept in AggregatedAlertDeviceTrafficMap over a restart.
 */
public class AggregatedAlertFilter
{
	private static final Logger NFLOGGER = Logger.getLogger("com.adventnet.netflow");
	private static AggregatedAlertFilter filter = null;
	/**
	 * Profile id to {start of the running period, period ms, severity}.
	 */
	private final ConcurrentHashMap<Long, long[]> profiles = new ConcurrentHashMap<Long, long[]>();
	private final HashMap<Long, String> profileNames = new HashMap<Long, String>();
	/**
	 * Profile id to interface id to {in, out} octets of the running period.
	 */
	private final HashMap<Long, HashMap<Long, long[]>> traffic = new HashMap<Long, HashMap<Long, long[]>>();
	/**
	 * Profile id to its criteria {traffic type, value}.
	 */
	private final HashMap<Long, ArrayList<long[]>> criteria = new HashMap<Long, ArrayList<long[]>>();

	public static synchronized AggregatedAlertFilter getInstance()
	{
		if (filter == null) {
			filter = new AggregatedAlertFilter();
		}
		return filter;
	}

	/**
	 * Reads the enabled profiles, with the sums stored for their running periods when withTraffic.
	 */
	public synchronized void loadAggregatedAlertList(boolean withTraffic)
	{
		// Clearing first makes a reload drop profiles that were disabled or removed since; if the
		// queries then fail, the maps stay empty.
		profiles.clear();
		profileNames.clear();
		traffic.clear();
		criteria.clear();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			try (ResultSet rs = st.executeQuery("select PROFILE_ID, PROFILE_NAME, PROFILE_START_TIME, TIME_PERIOD, SEVERITY from AggregatedAlertProfile where STATE = 0")) {
				while (rs.next()) {
					// TIME_PERIOD minutes become milliseconds, e.g. 60 gives 3600000.
					profiles.put(rs.getLong(1), new long[] {rs.getLong(3), rs.getLong(4) * 60000L, rs.getLong(5)});
					profileNames.put(rs.getLong(1), rs.getString(2));
					traffic.put(rs.getLong(1), new HashMap<Long, long[]>());
					criteria.put(rs.getLong(1), new ArrayList<long[]>());
				}
			}
			// The left join gives one row per mapped interface even when no sums are stored;
			// getLong then reads SQL null as 0.
			try (ResultSet rs = st.executeQuery("select m.PROFILE_ID, m.DEVICE_ID, t.IN_TRAFFIC, t.OUT_TRAFFIC from AggregatedAlertDeviceMap m left join AggregatedAlertDeviceTrafficMap t on t.DEVICE_MAP_ID = m.DEVICE_MAP_ID")) {
				while (rs.next()) {
					// Interfaces of profiles not loaded as enabled are skipped; their criteria are
					// skipped the same way below.
					if (traffic.containsKey(rs.getLong(1))) {
						// new long[2] starts both sums at zero when the stored sums are not
						// wanted.
						traffic.get(rs.getLong(1)).put(rs.getLong(2), withTraffic ? new long[] {rs.getLong(3), rs.getLong(4)} : new long[2]);
					}
				}
			}
			try (ResultSet rs = st.executeQuery("select PROFILE_ID, TRAFFIC_TYPE, VALUE from AggregatedAlertCriteriaMap")) {
				while (rs.next()) {
					if (criteria.containsKey(rs.getLong(1))) {
						criteria.get(rs.getLong(1)).add(new long[] {rs.getLong(2), rs.getLong(3)});
					}
				}
			}
		} catch (Exception e) {
			NFLOGGER.log(Level.SEVERE, "Unable to load the aggregated alert profiles", e);
		}
	}

	/**
	 * Adds the traffic of the interfaces of each profile in the ten-minute bucket (LinkTops by
	 * interface id) to its running period. Only a bucket no longer filled (isOld 1) is counted; a
	 * newer one is counted when it is handed in again as old.
	 */
	public synchronized void updateTrafficForDevices(ConcurrentHashMap bucket, long time, long isOld)
	{
		// A bucket that is still being filled is ignored, so each bucket's traffic is counted
		// once, when it arrives as old.
		if (bucket == null || isOld != 1) {
			return;
		}
		for (Map.Entry<Long, HashMap<Long, long[]>> prof : traffic.entrySet()) {
			// Buckets from before the running period's start are not counted.
			if (time < profiles.get(prof.getKey())[0]) {
				continue;
			}
			for (Map.Entry<Long, long[]> dev : prof.getValue().entrySet()) {
				LinkTops lt = (LinkTops) bucket.get(dev.getKey());
				// Adds the ten one-minute slots, src1min_traff into slot 0 and dst1min_traff into
				// slot 1; an interface with no entry in the bucket adds nothing.
				for (int i = 0; lt != null && i < 10; i++) {
					dev.getValue()[0] += lt.src1min_traff[i];
					dev.getValue()[1] += lt.dst1min_traff[i];
				}
			}
		}
	}

	/**
	 * Raises the alerts of the profiles whose period ended by tenMinStart and starts their next
	 * period.
	 */
	public static void reInitAggregatedAlertFilterThread(long tenMinStart)
	{
		getInstance().checkPeriods(tenMinStart);
	}

	private synchronized void checkPeriods(long now)
	{
		for (Map.Entry<Long, long[]> prof : profiles.entrySet()) {
			long[] p = prof.getValue();
			// A zero or negative period is never checked, which also keeps the division below from
			// dividing by zero. A period is due once now reaches start plus length, e.g. start 0,
			// length 3600000, now 3600000.
			if (p[1] <= 0 || now < p[0] + p[1]) {
				continue;
			}
			long[] sum = new long[2];
			for (long[] dev : traffic.get(prof.getKey()).values()) {
				sum[0] += dev[0];
				sum[1] += dev[1];
				// Sums are zeroed even when no criterion is met, so every period starts from zero.
				dev[0] = dev[1] = 0;
			}
			for (long[] crit : criteria.get(prof.getKey())) {
				// Type 2 adds in and out together; types 0 and 1 index the sum directly.
				long octets = crit[0] == 2 ? sum[0] + sum[1] : sum[(int) crit[0]];
				if (octets >= crit[1]) {
					String msg = profileNames.get(prof.getKey()) + ": " + octets + " octets in " + (p[1] / 60000L) + " minutes reach the threshold of " + crit[1] + " octets"; //No I18N
					OpManagerServerUtil.generateEvent(String.valueOf(prof.getKey()), (int) p[2], prof.getKey() + "_AggregatedAlert", "Aggregated Alert", msg, "NFA_AGGREGATED_ALERT", profileNames.get(prof.getKey()), "NFA_TRAFFIC", now); //No I18N
					// Only the first criterion reached raises an event, so a profile gets at most
					// one event per period.
					break;
				}
			}
			// Moves the start forward by whole periods to the last boundary at or before now, so
			// missed periods are skipped: start 0, period 3600000 and now 7500000 give 7500000 /
			// 3600000 = 2, so the start becomes 7200000.
			p[0] += (now - p[0]) / p[1] * p[1];
		}
	}

	/**
	 * Stores the running periods and their sums; false when that failed.
	 */
	public synchronized boolean updateAllAggregatedAlertInDB()
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection();
				PreparedStatement prof = conn.prepareStatement("update AggregatedAlertProfile set PROFILE_START_TIME = ? where PROFILE_ID = ?");
				PreparedStatement del = conn.prepareStatement("delete from AggregatedAlertDeviceTrafficMap where DEVICE_MAP_ID in (select DEVICE_MAP_ID from AggregatedAlertDeviceMap where PROFILE_ID = ?)");
				PreparedStatement ins = conn.prepareStatement("insert into AggregatedAlertDeviceTrafficMap (DEVICE_MAP_ID, IN_TRAFFIC, OUT_TRAFFIC) select DEVICE_MAP_ID, ?, ? from AggregatedAlertDeviceMap where PROFILE_ID = ? and DEVICE_ID = ?")) {
			for (Map.Entry<Long, long[]> p : profiles.entrySet()) {
				prof.setLong(1, p.getValue()[0]);
				prof.setLong(2, p.getKey());
				prof.executeUpdate();
				del.setLong(1, p.getKey());
				// Delete followed by insert replaces the stored sums of all the profile's
				// interfaces. The insert finds DEVICE_MAP_ID by profile and interface, so an
				// interface that is no longer mapped inserts nothing.
				del.executeUpdate();
				for (Map.Entry<Long, long[]> dev : traffic.get(p.getKey()).entrySet()) {
					ins.setLong(1, dev.getValue()[0]);
					ins.setLong(2, dev.getValue()[1]);
					ins.setLong(3, p.getKey());
					ins.setLong(4, dev.getKey());
					ins.executeUpdate();
				}
			}
			return true;
		} catch (Exception e) {
			NFLOGGER.log(Level.SEVERE, "Unable to store the aggregated alert traffic", e);
			return false;
		}
	}
}
