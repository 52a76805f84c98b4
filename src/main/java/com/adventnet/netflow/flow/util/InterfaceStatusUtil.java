/*
 * Detects interfaces and wireless access points that have gone quiet, and raises link-down,
 * link-up, no-flows and flows-resumed events for them. One shared instance is set up from system
 * properties and from the AlertThreshold and AlertProfile tables. Each run walks every router
 * known to NetFlowUtil and asks NetFlowUtil to rescan stale interfaces on SNMP-capable routers,
 * then records pending alerts in two hashtables; processInterfaceStatus fills the same tables from
 * status results supplied outside run. When the static doSend flag is set, downalertMail turns
 * pending entries into events through updateLinkDownAlert and generateOpmEvent. getInstance must
 * run before any static accessor, because each accessor goes through the shared instance.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.netflow.meta.NFAI18NUtil;
import com.adventnet.netflow.utils.InterfaceBean;
import com.adventnet.netflow.utils.RouterBean;
import com.adventnet.netflow.utils.RouterInterfaceBean;
import com.adventnet.nfaee.cs.NFAEEMigration;
import com.adventnet.nfaee.util.CriticalDataSender;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.opmanager.server.util.DeviceSynchHandler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * A Runnable whose run method performs one full check pass. The shared instance keeps the
 * configuration and the pending alert tables from one pass to the next.
 */
public class InterfaceStatusUtil implements Runnable {

    /**
     * Period in milliseconds returned by getInterval. Defaults to three minutes, and getInstance
     * only accepts an override of at least one minute.
     */
    private long interval = 3 * 60 * 1000l;
    /**
     * Stored as one minute less than the configured link-down minutes, so the default of 120000
     * reads back as 3 through getLinkDownInterval. An interface must be out of contact at least
     * this long before a link-down alert is queued.
     */
    private long linkDownInterval = 2 * 60 * 1000l;
    /**
     * Same stored form as linkDownInterval, used for the no-flows threshold. The default of 120000
     * reads back as 3 minutes.
     */
    private long noFlowInterval = 2 * 60 * 1000l;
    /**
     * An interface whose last contact is at least this many milliseconds old counts as stale. Only
     * stale interfaces are rescanned or have their status changed by run.
     */
    private long contactTimeInterval = 2 * 60 * 1000l;
    /**
     * -1 means unset; getInstance replaces this field and the retries field below only with
     * non-negative system property values.
     */
    public long snmpLinkDownTimeout = -1;
    public long snmpLinkDownRetries = -1;
    /**
     * Taken from the AlertThreshold row with THRESHOLD_ID -1, and left at -1 if that row is
     * absent.
     */
    private long notificationTemplateID = -1;
    /**
     * Name of the AlertProfile with PROFILE_ID -1, read during initialisation.
     */
    private String profileName = "";
    /**
     * Keyed by interface ID: "true" means a link-down alert is pending, "false" that it was sent,
     * and "upmail" that a link-up alert is pending.
     */
    private Hashtable linkdownHash = new Hashtable();
    /**
     * Keyed by interface ID: "true" means a no-flows alert is pending, "false" that it was sent,
     * and "flows" that a flows-resumed alert is pending.
     */
    private Hashtable noFlowsHash = new Hashtable();
    /**
     * Set whenever either table gains an entry that needs sending. run checks it once at the end
     * of a pass and clears it.
     */
    public static boolean doSend = false;
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");

    private static InterfaceStatusUtil interfaceStatusUtil = null;

    public long getInterval() {
        return interval;
    }

    private InterfaceStatusUtil() {
    }

    /**
     * Creates the shared instance on the first call, applies the system property overrides, then
     * loads the database values. A non-numeric property throws NumberFormatException, which is
     * logged. Overrides read before it stay applied, but the later ones and the database load are
     * skipped, and the instance is still returned.
     */
    public static InterfaceStatusUtil getInstance() {
        if (interfaceStatusUtil == null) {
            interfaceStatusUtil = new InterfaceStatusUtil();
            try {
                // Example: a value of 30000 is below 60000 and is ignored, so the three-minute
                // default stays.
                long interval = Long.parseLong(System.getProperty("LINKDOWN_NOFLOW_INTERVAL", "180000"));
                if (interval >= 60000l) {
                    interfaceStatusUtil.interval = interval;
                }
                long contactTimeInterval = Long.parseLong(System.getProperty("LINKDOWN_NOFLOW_TIME_INTERVAL", "120000"));
                if (contactTimeInterval >= 60000l) {
                    interfaceStatusUtil.contactTimeInterval = contactTimeInterval;
                }
                long snmpLinkDownTimeout = Long.parseLong(System.getProperty("LINKDOWN_NOFLOW_SNMP_TIMEOUT", "-1"));
                if (snmpLinkDownTimeout >= 0) {
                    interfaceStatusUtil.snmpLinkDownTimeout = snmpLinkDownTimeout;
                }
                long snmpLinkDownRetries = Long.parseLong(System.getProperty("LINKDOWN_NOFLOW_SNMP_RETRIES", "-1"));
                if (snmpLinkDownRetries >= 0) {
                    interfaceStatusUtil.snmpLinkDownRetries = snmpLinkDownRetries;
                }
                // Runs only after the instance is assigned, because the static getters and setters
                // it calls all dereference that instance.
                loadLinkDownNoFlowsTimeFromDB();
            } catch (Exception e) {
                nfLogger.severe("Unable to initialize the Link_down No_flow properties. Check whether given values are correct.");
                e.printStackTrace();
            }
        }
        return interfaceStatusUtil;
    }

    /**
     * Reads the link-down and no-flows thresholds, the notification template and the profile name,
     * falling back to the current in-memory values for anything the database does not supply.
     * Exceptions are printed and swallowed.
     */
    public static void loadLinkDownNoFlowsTimeFromDB() {
        try {
            // Defaults are read in minutes, the same unit as TIME_PERIOD, so they can be passed
            // straight back through setLinkDownNoFlowsTime unchanged.
            long linkDownTimeInterval = getLinkDownInterval();
            long noFlowTimeInterval = getNoFlowsInterval();
            long notificationTemplateID = getNotificationTemplateID();
            String profileName = getLinkDownProfileName();

            SelectQueryImpl sq = new SelectQueryImpl(new Table("AlertThreshold"));
            sq.addSelectColumn(new Column("AlertThreshold", "THRESHOLD_ID"));
            sq.addSelectColumn(new Column("AlertThreshold", "TIME_PERIOD"));
            sq.addSelectColumn(new Column("AlertThreshold", "NOTIFICATION_TEMPLATE_ID"));
            // Row -1 holds the link-down threshold and its notification template; row -2 holds the
            // no-flows threshold.
            sq.setCriteria(new Criteria(new Column("AlertThreshold", "THRESHOLD_ID"), new long[]{-1, -2}, QueryConstants.IN));
            DataObject dObj = DataAccess.get(sq);
            if (dObj != null) {
                Row alrtRow = dObj.getRow("AlertThreshold", new Criteria(new Column("AlertThreshold", "THRESHOLD_ID"), -1, QueryConstants.EQUAL));
                if (alrtRow != null) {
                    // TIME_PERIOD is treated as minutes, and setLinkDownNoFlowsTime ignores values
                    // outside 3 to 30.
                    linkDownTimeInterval = (Long) alrtRow.get("TIME_PERIOD");
                    notificationTemplateID = (Long) alrtRow.get("NOTIFICATION_TEMPLATE_ID");
                }
                alrtRow = dObj.getRow("AlertThreshold", new Criteria(new Column("AlertThreshold", "THRESHOLD_ID"), -2, QueryConstants.EQUAL));
                if (alrtRow != null) {
                    noFlowTimeInterval = (Long) alrtRow.get("TIME_PERIOD");
                }
            }

            sq = new SelectQueryImpl(new Table("AlertProfile"));
            sq.addSelectColumn(new Column("AlertProfile", "*"));
            sq.setCriteria(new Criteria(new Column("AlertProfile", "PROFILE_ID"), -1, QueryConstants.EQUAL));
            dObj = DataAccess.get(sq);
            if (dObj != null) {
                Row row = dObj.getRow("AlertProfile");
                profileName = (String) row.get("PROFILE_NAME");
            }
            // The setters run last, so a failure in either query leaves every stored value
            // untouched.
            setLinkDownNoFlowsTime(linkDownTimeInterval, noFlowTimeInterval);
            setNotificationTemplateID(notificationTemplateID);
            setLinkDownProfileName(profileName);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Converts minutes to the stored form, milliseconds minus one minute, and ignores values
     * outside 3 to 30. Example: arguments 5 and 40 store 240000 as the link-down interval and keep
     * the previous no-flows interval.
     */
    public static void setLinkDownNoFlowsTime(long linkDownTimeInterval, long noFlowTimeInterval) {
        nfLogger.finer("Setting link_down and no_flows interval in Memory:" + linkDownTimeInterval + " - " + noFlowTimeInterval);
        if (linkDownTimeInterval >= 3 && linkDownTimeInterval <= 30) {
            interfaceStatusUtil.linkDownInterval = (linkDownTimeInterval - 1) * 60 * 1000l;
        }
        if (noFlowTimeInterval >= 3 && noFlowTimeInterval <= 30) {
            interfaceStatusUtil.noFlowInterval = (noFlowTimeInterval - 1) * 60 * 1000l;
        }
    }

    /**
     * Inverse of the stored form: 240000 / 60000 + 1 returns 5 minutes. This figure is also put
     * into the link-down alert text.
     */
    public static long getLinkDownInterval() {
        nfLogger.finer("Getting link_down interval from Memory:" + interfaceStatusUtil.linkDownInterval);
        return (interfaceStatusUtil.linkDownInterval / 60000) + 1;
    }

    /**
     * Same conversion for the no-flows threshold; the default of 120000 returns 3.
     */
    public static long getNoFlowsInterval() {
        nfLogger.finer("Getting no_flows interval from Memory:" + interfaceStatusUtil.noFlowInterval);
        return (interfaceStatusUtil.noFlowInterval / 60000) + 1;
    }

    public static void setNotificationTemplateID(long notificationTemplateID) {
        interfaceStatusUtil.notificationTemplateID = notificationTemplateID;
    }

    public static long getNotificationTemplateID() {
        return interfaceStatusUtil.notificationTemplateID;
    }

    public static void setLinkDownProfileName(String profileName) {
        interfaceStatusUtil.profileName = profileName;
    }

    public static String getLinkDownProfileName() {
        return interfaceStatusUtil.profileName;
    }

    /**
     * One check pass. For each router it first asks NetFlowUtil to rescan stale interfaces when
     * the router supports SNMP. It then re-evaluates the state and status of every interface to
     * queue down, up, no-flows and resumed alerts. Pending alerts are sent at most once, at the
     * end of the pass. Exceptions are printed and end the pass early.
     */
    public void run() {
        try {
            NetFlowUtil nfUtil = NetFlowUtil.getInstance();
            ConcurrentHashMap<String, Router> routerHash = nfUtil.getRouterHash();
            // A single timestamp serves every staleness comparison in the pass, so all interfaces
            // are judged against the same instant.
            long currentTime = System.currentTimeMillis();
            nfLogger.info("Starting LINK_DOWN NO_FLOWS check " + currentTime);
            // When running as an internal collector, the router map is replaced by the one
            // NFAEEMigration derives from it.
            if (NFAEEMigration.getInstance().isInternalColl()) {
                routerHash = NFAEEMigration.getInstance().getInterCollRouterHash(routerHash);
            }
            Enumeration e = routerHash.elements();
            Enumeration idHash;
            while (e.hasMoreElements()) {
                Router router = (Router) e.nextElement();
                // Only SNMP-capable routers get this rescan step; the status loop further down
                // covers every router.
                if (router.snmpSupported) {
                    ArrayList ifindexArr = new ArrayList();
                    // WLC routers are keyed by access point name strings in apHash, other routers
                    // by interface index in ifHash. Both tables map to the interface ID used for
                    // the state and contact lookups.
                    idHash = (router.isWLCrouter) ? router.apHash.keys() : router.ifHash.keys();
                    while (idHash.hasMoreElements()) {
                        Long interfaceIndex = null;
                        String wlcIndex = null;
                        Long ifID = null;
                        if (!router.isWLCrouter) {
                            interfaceIndex = (Long) idHash.nextElement();
                            // Non-positive indexes are skipped here and in the status loop.
                            if (interfaceIndex <= 0) {
                                continue;
                            }
                            ifID = (Long) router.ifHash.get(interfaceIndex);
                        } else {
                            wlcIndex = (String) idHash.nextElement();
                            ifID = (Long) router.apHash.get(wlcIndex);
                        }
                        // A candidate needs state 0 and a last contact at least
                        // contactTimeInterval old. With the default of 120000, an interface last
                        // seen 150000 ms before currentTime qualifies.
                        if ((nfUtil.getInterfaceState(ifID) == 0) && nfUtil.getInterfaceLastContactTime(ifID) <= (currentTime - this.contactTimeInterval)) {
                            if (!router.isWLCrouter) {
                                ifindexArr.add(interfaceIndex);
                            } else {
                                ifindexArr.add(wlcIndex);
                            }
                        }
                    }
                    // Called even when the list is empty.
                    if (!router.isWLCrouter) {
                        nfUtil.scanInterfaceStatusInfo(router, ifindexArr, currentTime);
                    } else {
                        nfUtil.scanAPStatusInfo(router, ifindexArr, currentTime);
                    }
                }
                // Second loop, over every interface of the router whether or not SNMP is
                // supported, deciding which alerts to queue or clear.
                idHash = (router.isWLCrouter) ? router.apHash.keys() : router.ifHash.keys();
                while (idHash.hasMoreElements()) {
                    long res = -1;
                    Long interfaceIndex = null;
                    String wlcIndex = null;
                    Long ifID = null;
                    if (!router.isWLCrouter) {
                        interfaceIndex = (Long) idHash.nextElement();
                        if (interfaceIndex <= 0) {
                            continue;
                        }
                        ifID = (Long) router.ifHash.get(interfaceIndex);
                    } else {
                        wlcIndex = (String) idHash.nextElement();
                        ifID = (Long) router.apHash.get(wlcIndex);
                    }
                    long lastContactTime = nfUtil.getInterfaceLastContactTime(ifID);
                    long manage_state = nfUtil.getInterfaceState(ifID);
                    long manage_status = nfUtil.getInterfaceStatus(ifID);
                    if ((manage_state == 0) && (lastContactTime <= (currentTime - this.contactTimeInterval))) {
                        // Stale interfaces on routers without SNMP get status 3. On SNMP routers
                        // res stays -1, so this loop writes no status, unless linkDownEnable is
                        // set.
                        if (router.snmpSupported == false) {
                            res = 3;
                        }
                        // The linkDownEnable system property forces status 2 for every stale
                        // interface, overriding 3.
                        if("true".equalsIgnoreCase(System.getProperty("linkDownEnable")))
                            res = 2;
                        // A link-down alert is queued only once per interface, because an existing
                        // entry, sent or not, blocks re-queuing. It also needs contact to be older
                        // than linkDownInterval; with the default of 120000, a contact 150000 ms
                        // old qualifies.
                        if ((NetFlowUtil.link_down_alert == 0) && (res == 2) && (!linkdownHash.containsKey(ifID)) && (lastContactTime <= (currentTime - this.linkDownInterval))) {
                            linkdownHash.put(ifID, "true");
                            doSend = true;
                        }
                        // A status decided here is written back and then re-read, so the checks
                        // below see the new value.
                        if (res != -1) {
                            if (router.isWLCrouter) {
                                nfUtil.updateAPStatus(ifID, res, lastContactTime);
                            } else {
                                nfUtil.updateInterfaceStatus(ifID, res, lastContactTime);
                            }
                            manage_status = nfUtil.getInterfaceStatus(ifID);

                        }
                    }
                    // Status 0 means recovery. An interface with any link-down entry gets upmail;
                    // otherwise one with a no-flows entry gets flows. Because link-down is checked
                    // first, at most one recovery alert is queued per interface in a pass.
                    if (manage_status == 0) {
                        if ((NetFlowUtil.link_down_alert == 0) && (linkdownHash.containsKey(ifID)) && (manage_state == 0)) {
                            linkdownHash.put(ifID, "upmail");
                            doSend = true;
                        } else if ((NetFlowUtil.link_down_alert == 0) && (NetFlowUtil.no_flows_alert == 0) && (noFlowsHash.containsKey(ifID)) && (manage_state == 0)) {
                            noFlowsHash.put(ifID, "flows");
                            doSend = true;
                        }
                    } else if (((manage_status == 1) || (manage_status == 3)) && (NetFlowUtil.link_down_alert == 0) && (NetFlowUtil.no_flows_alert == 0) && (!noFlowsHash.containsKey(ifID)) && (manage_state == 0) && (lastContactTime <= (currentTime - this.noFlowInterval))) {
                        noFlowsHash.put(ifID, "true");
                        doSend = true;
                    }

                    // An interface whose state is no longer 0 drops both entries without any
                    // recovery alert being sent.
                    if (manage_state != 0) {
                        if (linkdownHash.containsKey(ifID)) {
                            linkdownHash.remove(ifID);
                        }
                        if (noFlowsHash.containsKey(ifID)) {
                            noFlowsHash.remove(ifID);
                        }
                    }
                }
            }
            // doSend is static and is also set by processInterfaceStatus, so alerts queued from
            // SNMP responses between runs go out here. The flag is reset before sending, so a
            // response that comes while this run sends is sent by the next run.
            if ((NetFlowUtil.link_down_alert == 0) && doSend) {
                doSend = false;
                nfLogger.finer("link_down no_flows thread going to send mail time - " + currentTime);
                nfLogger.finer("linkdownHash - " + linkdownHash);
                nfLogger.finer("noFlowsHash - " + noFlowsHash);
                // Passes the instance's own tables, so the changes downalertMail makes alter the
                // live state that later passes read.
                downalertMail(linkdownHash, noFlowsHash);

            }
            nfLogger.info("Ending LINK_DOWN NO_FLOWS check " + currentTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the interface path, so the result is stored as interface status rather than access
     * point status.
     */
    public void processInterfaceStatus(long res, long ifID, long currentTime) {
        processInterfaceStatus(res, ifID, currentTime, false);
    }

    /**
     * Queues alerts from a status result supplied outside run, then stores that result. Code 2
     * queues link-down after linkDownInterval; code 1 or 3 queues no-flows after noFlowInterval.
     * Unlike run, it does not check interface state. Example: res 3, a last contact 200000 ms
     * before currentTime and the default no-flows threshold add a "true" entry if none exists.
     */
    public void processInterfaceStatus(long res, long ifID, long currentTime, boolean isWLC) {
        long lastContactTime = NetFlowUtil.getInstance().getInterfaceLastContactTime(ifID);
        nfLogger.finer("asynchronous SNMP response reveived as " + res + " from " + ifID + " for " + currentTime);
        // An entry that is already present, pending or sent, is left alone.
        if ((NetFlowUtil.link_down_alert == 0) && (res == 2) && (!interfaceStatusUtil.linkdownHash.containsKey(ifID)) && (lastContactTime <= (currentTime - this.linkDownInterval))) {
            interfaceStatusUtil.linkdownHash.put(ifID, "true");
            doSend = true;
        }
        if ((NetFlowUtil.link_down_alert == 0) && (NetFlowUtil.no_flows_alert == 0) && (!interfaceStatusUtil.noFlowsHash.containsKey(ifID)) && (res == 3 || res == 1) && (lastContactTime <= (currentTime - this.noFlowInterval))) {
            interfaceStatusUtil.noFlowsHash.put(ifID, "true");
            doSend = true;
        }
        // The status is stored after the alert checks, whether or not an alert was queued.
        if (!isWLC) {
            NetFlowUtil.getInstance().updateInterfaceStatus(ifID, res, lastContactTime);
        } else {
            NetFlowUtil.getInstance().updateAPStatus(ifID, res, lastContactTime);
        }

    }

    /*
     * 
     * Generate Alerts and Linkdown alert is sent based on flag 
     * 
     */
    public void downalertMail(Hashtable downHash, Hashtable noFlowsHash) {
        // Sends queued alerts. The device list of profile -1 limits which interfaces may raise
        // down or no-flows alerts. An empty list lets every interface alert, and this includes a
        // list left empty when the query fails before reading any row.
        Vector vect = new Vector();
        try {
            String tempTable = "AlertProfileToDevice";
            SelectQuery ss = new SelectQueryImpl(new Table(tempTable));
            ss.addSelectColumn(new Column(tempTable, "*"));
            ss.setCriteria(new Criteria(new Column(tempTable, "PROFILE_ID"), -1, QueryConstants.EQUAL));
            DataObject queryDataObj = NetFlowPersistenceRemote.getPersistence().get(ss);
            Iterator iter = queryDataObj.getRows(tempTable);
            while (iter.hasNext()) {
                Row record = (Row) iter.next();
                Long intID = (Long) record.get("DEVICE_ID");
                vect.add(intID);
            }
            String tempTable1 = "AlertProfile";
            SelectQuery sq = new SelectQueryImpl(new Table(tempTable1));
            sq.addSelectColumn(new Column(tempTable1, "PROFILE_ID"));
            sq.addSelectColumn(new Column(tempTable1, "PROFILE_NAME"));
            sq.addSelectColumn(new Column(tempTable1, "PROFILE_DESC"));
            sq.addSelectColumn(new Column(tempTable1, "STATE"));
        } catch (Exception e) {
            System.out.println("catch of interface status util");
            e.printStackTrace();
        }

        // Link-down loop: an eligible "true" entry is sent and becomes "false" so it is not sent
        // again. An ineligible "true" entry stays pending, "upmail" is sent and removed, and
        // "false" entries are kept without sending.
        Enumeration enu = downHash.keys();
        while (enu.hasMoreElements()) {
            Long interfaceId = (Long) enu.nextElement();
            boolean isInterface = true;
            // IDs listed as access points by AlertGroupManager are reported as access points
            // rather than interfaces.
            if(AlertGroupManager.getSingletonInstance().accessPoints.contains(interfaceId)) {
                isInterface = false;
            }
            String value = (String) downHash.get(interfaceId);
            if ((vect.contains(interfaceId) || vect.isEmpty()) && "true".equalsIgnoreCase(value)) {
                // Writes to the field, which is the same table as downHash when the caller is run.
                linkdownHash.put(interfaceId, "false");
                // Dropping the no-flows entry stops an interface just reported as down from also
                // being reported for no flows in this send.
                if (noFlowsHash.containsKey(interfaceId)) {
                    noFlowsHash.remove(interfaceId);
                }
                Timestamp genTime = new Timestamp(System.currentTimeMillis());
                updateLinkDownAlert(genTime, interfaceId, -1l, "linkdown", isInterface);
            }
            // Link-up is sent whether or not the interface is on the device list.
            if (value.equalsIgnoreCase("upmail")) {
                linkdownHash.remove(interfaceId);
                Timestamp genTime = new Timestamp(System.currentTimeMillis());
                updateLinkDownAlert(genTime, interfaceId, -1l, "linkup", isInterface);
            }
        }

        // Enumerated after the link-down loop, so entries that loop removed are not seen here.
        Enumeration enu1 = noFlowsHash.keys();
        while (enu1.hasMoreElements()) {
            Long interfaceId = (Long) enu1.nextElement();
            boolean isInterface = true;
            if(AlertGroupManager.getSingletonInstance().accessPoints.contains(interfaceId)) {
                isInterface = false;
            }
            String value = (String) noFlowsHash.get(interfaceId);
            // Same rules as the link-down loop: "true" becomes "false" when sent and "flows" is
            // removed after sending. Sending a no-flows alert also drops any link-down entry for
            // that interface.
            if ((vect.contains(interfaceId) || vect.isEmpty()) && (value == "true" || value.equalsIgnoreCase("true"))) {
                noFlowsHash.put(interfaceId, "false");
                if (linkdownHash.containsKey(interfaceId)) {
                    linkdownHash.remove(interfaceId);
                }
                Timestamp genTime = new Timestamp(System.currentTimeMillis());
                updateLinkDownAlert(genTime, interfaceId, -1l, "noflows", isInterface);
            }
            if (value.equalsIgnoreCase("flows")) {
                noFlowsHash.remove(interfaceId);
                Timestamp genTime = new Timestamp(System.currentTimeMillis());
                updateLinkDownAlert(genTime, interfaceId, -1l, "flows", isInterface);
            }
        }



    }

    /**
     * On a collector server, forwards the alert to the central server as a LINK_DOWN_ALERT map and
     * then raises the local event as well. The local event uses the caller's collector ID only on
     * a server that is neither a collector nor an internal collector; otherwise it uses this
     * collector's own ID. Failures are printed and swallowed, including a failed interface lookup
     * inside generateOpmEvent.
     */
    public static void updateLinkDownAlert(Timestamp genTime, Long interfaceId, Long collectorID, String linkCase, boolean isInterface) {

        try {
            // Send alerts to Central server - for Distributed Deployment
            if (NFAEEUtil.getInstance().isCollectorServer()) {
                HashMap eventRow = new HashMap();
                // Profile -1 and threshold -1 are the same IDs the link-down configuration is
                // loaded from.
                eventRow.put("PROFILE_ID", -1l);
                eventRow.put("DEVICE_ID", interfaceId);
                eventRow.put("START_TIME", genTime);
                eventRow.put("END_TIME", genTime);
                eventRow.put("SEVERITY", 63l);
                eventRow.put("THRESHOLD_ID", -1l);
                eventRow.put("COLLECTOR_ID", new Long(NFAEEConstants.collDetails.getCollID()));
                eventRow.put("LINKDOWN_ACTION", "true");
                eventRow.put("LINK_CASE", linkCase);
                eventRow.put("ISINTERFACE", isInterface);
                CriticalDataSender.getInstance().informServer(eventRow, "LINK_DOWN_ALERT", false);
            }
            if (!NFAEEUtil.getInstance().isCollectorServer() && !NFAEEMigration.getInstance().isInternalColl()) {
                generateOpmEvent(genTime, interfaceId, -1l, collectorID, linkCase, isInterface);
            } else {
                generateOpmEvent(genTime, interfaceId, -1l, new Long(NFAEEConstants.collDetails.getCollID()), linkCase, isInterface);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Looks up the router and the interface and queues the router for device sync when
     * switchRouterMap lacks its IP. It then raises an event whose severity and text depend on
     * linkCase: linkdown is critical, noflows gets attention, and linkup or any other case, such
     * as flows, is clear. Example category for interface 42, profile -1 and collector 7:
     * 42_10_-1_-1_0_7.
     */
    private static void generateOpmEvent(Timestamp genTime, Long interfaceId, Long profileId, Long collectorID, String linkCase, boolean isInterface) {

        RouterInterfaceBean riBean = getRouterDetails(interfaceId);
        RouterBean rBean = riBean.getRouterBean();
        InterfaceBean iBean = (InterfaceBean) riBean.getInterfaceVector().get(0);
        if (!OpManagerDBUtil.switchRouterMap.containsKey(rBean.getRouterIP())) {
            DeviceSynchHandler.getInstance().addDeviceInQueue(rBean.getRouterIP(), "NFA", Long.valueOf(rBean.getRouterID())); //No I18N
        }
        // 10 for interfaces, 13 for access points
        String category = interfaceId + "_" + (isInterface ? 10L : 13L) + "_"
                + profileId + "_" + profileId + "_0" + "_" + collectorID; //No I18N

        // The text starts with the interface and router display names, and the case-specific text
        // is appended to it.
        String msg = NFAI18NUtil.getInstance().getString("Interface") + " " + iBean.getIntefaceDisp() + "[" + rBean.getRouterDisp() + "] ";
        long severity = OpManagerUtil.getInstance().getClearSeverity();
        switch (linkCase) {
            case "linkdown":
                // The threshold in minutes, as read back from the stored value, is inserted into
                // the message.
                msg += NFAI18NUtil.getInstance().getNbaString("LDAlertmail.infm1", new Object[]{getInstance().getLinkDownInterval()});
                severity = OpManagerUtil.getInstance().getCriticalSeverity();
                break;
            case "linkup":
                msg += NFAI18NUtil.getInstance().getString("LDAlertmail.infm2");
                severity = OpManagerUtil.getInstance().getClearSeverity();
                break;
            case "noflows":
                msg += NFAI18NUtil.getInstance().getNbaString("LDAlertmail.infm3", new Object[]{getInstance().getNoFlowsInterval()});
                severity = OpManagerUtil.getInstance().getAttentionSeverity();
                break;
            default:
                msg += NFAI18NUtil.getInstance().getString("LDAlertmail.infm4");
                severity = OpManagerUtil.getInstance().getClearSeverity();
                break;
        }
        // The event source is the interface ID, and its time comes from genTime.
        OpManagerServerUtil.generateEvent(String.valueOf(interfaceId), (int) severity, category, "Link Down Alert", msg, "NFA_THRESHOLD_VIOLATION", rBean.getRouterDisp(),//No I18N
                "NFA_TRAFFIC", genTime.getTime());  //No I18N
    }

    /**
     * Inner-joins the router table with the one matching interface row and builds a bean holding
     * one router and one interface. Only the first row of each table is used. Returns null when
     * nothing matches or the query fails.
     */
    private static RouterInterfaceBean getRouterDetails(Long interfaceId) {
        String routerTable = "NetFlow_Router";
        String interfaceTable = "NetFlow_Interface";
        SelectQuery s = new SelectQueryImpl(new Table(routerTable));
        s.addJoin(new Join(routerTable, routerTable, interfaceTable, interfaceTable,
                new Criteria(new Column(routerTable, "ROUTER_ID"), new Column(interfaceTable, "ROUTER_ID"), QueryConstants.EQUAL).and(new Column(interfaceTable, "INTERFACE_ID"), interfaceId, QueryConstants.EQUAL), Join.INNER_JOIN));
        s.addSelectColumn(new Column(routerTable, "ROUTER_ID"));
        s.addSelectColumn(new Column(routerTable, "ROUTER_DISPLAYNAME"));
        s.addSelectColumn(new Column(routerTable, "ROUTER_IP"));
        s.addSelectColumn(new Column(interfaceTable, "INTERFACE_ID"));
        s.addSelectColumn(new Column(interfaceTable, "LINK_NAME"));
        s.addSelectColumn(new Column(interfaceTable, "INTERFACE_INDEX"));
        s.addSelectColumn(new Column(interfaceTable, "STATE"));
        s.addSelectColumn(new Column(interfaceTable, "SPEED"));

        try {
            DataObject queryDataObj = NetFlowPersistenceRemote.getPersistence().get(s);
            if (queryDataObj == null || queryDataObj.isEmpty()) {
                return null;
            }
            Row routerRow;
            RouterBean rBean = null;
            InterfaceBean iBean = null;
            Iterator iter = queryDataObj.getRows(routerTable);
            if (iter.hasNext()) {
                routerRow = (Row) iter.next();
                Long routerID = (Long) routerRow.get("ROUTER_ID"); //No I18N
                String routerName = (String) routerRow.get("ROUTER_DISPLAYNAME");  //No I18N
                String routerIP = (String) routerRow.get("ROUTER_IP");  //No I18N
                rBean = new RouterBean(routerID, routerIP, routerName);
            }
            iter = queryDataObj.getRows(interfaceTable);
            if (iter.hasNext()) {
                routerRow = (Row) iter.next();
                Long intID = (Long) routerRow.get("INTERFACE_ID");  //No I18N
                String intName = (String) routerRow.get("LINK_NAME");  //No I18N
                Long intIndex = (Long) routerRow.get("INTERFACE_INDEX");  //No I18N
                Long intState = (Long) routerRow.get("STATE");  //No I18N
                Long speed = (Long) routerRow.get("SPEED");  //No I18N 
                iBean = new InterfaceBean(intID, intName, intIndex, intState, speed);

            }
            // If one table returned no rows, its bean stays null and is still wrapped and
            // returned.
            RouterInterfaceBean riBean = new RouterInterfaceBean(rBean);
            Vector inter = new Vector();
            inter.add(iBean);
            riBean.setInterfaceVector(inter);
            return riBean;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
