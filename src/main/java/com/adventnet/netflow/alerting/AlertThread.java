/*
 * Each run takes the per-profile, per-interface byte counts from AlertGroupManager, reads the
 * thresholds of those profiles joined to their profile names, and compares every interface's bytes
 * with every threshold of its profile. All events of one run share one timestamp.
 */
package com.adventnet.netflow.alerting;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.netflow.flow.util.AlertGroupManager;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * Run each minute: takes the traffic AlertGroupManager gathered in the minute and raises an event
 * for each profile and interface whose bytes exceed a threshold (VALUE) of the profile.
 */
public class AlertThread extends TimerTask {

    Logger nfLogger = Logger.getLogger("com.adventnet.netflow");

    public void run() {
        try {
            AlertGroupManager agm = AlertGroupManager.getSingletonInstance();
            HashMap<Long, HashMap<Long, long[]>> traffic = agm.takeTraffic();
            // No traffic means no query, so the IN criteria never gets an empty set.
            if (traffic.isEmpty()) {
                return;
            }
            SelectQuery sqry = new SelectQueryImpl(new Table("AlertThreshold"));
            sqry.addSelectColumn(new Column("AlertThreshold", "*"));
            sqry.addSelectColumn(new Column("AlertProfile", "PROFILE_ID"));
            sqry.addSelectColumn(new Column("AlertProfile", "PROFILE_NAME"));
            String[] pivot = {"PROFILE_ID"};
            sqry.addJoin(new Join("AlertThreshold", "AlertProfile", pivot, pivot, Join.INNER_JOIN));
            // Only thresholds of profiles that had traffic are read, so traffic.get below finds an
            // entry for each row.
            sqry.setCriteria(new Criteria(new Column("AlertThreshold", "PROFILE_ID"), traffic.keySet(), QueryConstants.IN));
            DataObject sqrydo = NetFlowPersistenceRemote.getPersistence().get(sqry);
            long time = System.currentTimeMillis();
            Iterator i = sqrydo.getRows("AlertThreshold");
            while (i.hasNext()) {
                Row thres = (Row) i.next();
                Long profileId = (Long) thres.get("PROFILE_ID");
                long value = (Long) thres.get("VALUE");
                // The profile row comes from the same joined result, not a second query.
                Row profile = sqrydo.getRow("AlertProfile", new Criteria(new Column("AlertProfile", "PROFILE_ID"), profileId, QueryConstants.EQUAL));
                String name = (String) profile.get("PROFILE_NAME");
                // A profile with several thresholds checks each interface against each, so one
                // interface can raise several events.
                for (Map.Entry<Long, long[]> e : traffic.get(profileId).entrySet()) {
                    // Index 0 of each interface's array is its byte count.
                    long bytes = e.getValue()[0];
                    // Strictly greater: bytes equal to the threshold raise nothing.
                    if (bytes > value) {
                        // Example: interface 42, not an access point, profile 7 and threshold 3
                        // give the category 42_10_7_3_0_-1.
                        Long ifId = e.getKey();
                        // 10 for interfaces, 13 for access points
                        String category = ifId + "_" + (agm.accessPoints.contains(ifId) ? 13L : 10L) + "_"
                                + profileId + "_" + thres.get("THRESHOLD_ID") + "_0_-1"; //No I18N
                        String msg = name + ": " + bytes + " bytes in a minute exceed the threshold of " + value + " bytes"; //No I18N
                        OpManagerServerUtil.generateEvent(String.valueOf(ifId), (Integer) thres.get("SEVERITY"), category, name, msg,
                                "NFA_THRESHOLD_VIOLATION", String.valueOf(ifId), "NFA_TRAFFIC", time); //No I18N
                    }
                }
            }
        } catch (Exception ex) {
            // Catching everything keeps the TimerTask from throwing, which would end the Timer's
            // thread and every later run.
            nfLogger.severe("Exception in AlertThread " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
