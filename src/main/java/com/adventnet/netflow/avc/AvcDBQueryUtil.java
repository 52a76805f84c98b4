/*
 * Checks whether interfaces belong to AVC routers and reads lookup table names from a meta table
 * for a time window. Both tasks start from the cached interface-to-router map in NetFlowCacheMgr.
 * The AVC check takes a value from the router details and passes it to NetFlowUtil.isAVCRouters,
 * while the meta-table queries bind router ids as DEVICE_ID parameters. Business views are first
 * expanded into member device ids through BussDeviceMap. All SQL runs through MediaServerUtil, and
 * the static block creates the single instance eagerly.
 */
package com.adventnet.netflow.avc;

import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.medianet.MediaNetQueryGenerator;
import com.adventnet.netflow.medianet.MediaServerUtil;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class AvcDBQueryUtil {

    private static final Logger NF_LOGGER = Logger.getLogger("com.adventnet.netflow");

    private AvcDBQueryUtil() {
    }
    /**
     * Set by the static initializer, so getInstance never returns null.
     */
    private static AvcDBQueryUtil avcqryUtil = null;

    static {
        avcqryUtil = new AvcDBQueryUtil();
    }

    public static AvcDBQueryUtil getInstance() {
        return avcqryUtil;
    }

    public Vector executeQueryForSingleColumn(String query, LinkedList whereCri) {
        return MediaServerUtil.getInstance().executeQueryForSingleColumn(query, whereCri);
    }

    /**
     * Any exception from the drop is swallowed and reported only as false.
     */
    public boolean dropTable(String tName) {
        String dropQry = "";
        dropQry = MediaNetQueryGenerator.getInstance().getMediaNetDropQuery(tName);
        try {
            MediaServerUtil.getInstance().executeUpdate(dropQry);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Vector getBusinessViewListVector(Vector interfaces) {
        Vector retVect = new Vector();
        // Each element must be a numeric string, which is parsed as the BUSS_ID bind value;
        // results from all views are concatenated in order, with duplicates kept.
        for (int i = 0; i < interfaces.size(); i++) {
            String intQuery = "select DEVICE_ID from BussDeviceMap where BUSS_ID = ?";
            LinkedList whereCri = new LinkedList();
            whereCri.add(Long.parseLong((String) interfaces.get(i)));
            Vector infVect = executeQueryForSingleColumn(intQuery, whereCri);
            for (int k = 0; k < infVect.size(); k++) {
                retVect.add((String) infVect.get(k));
            }
        }
        return retVect;
    }

    /**
     * When isBus is true, interfaceIndex is treated as a business view id and expanded to its
     * member devices before the check.
     */
    public boolean isAvcRouter(String interfaceIndex, boolean isBus) {
        if (!isBus) {
            return isAvcRouter(interfaceIndex);
        } else {
            Vector ifVect = new Vector();
            ifVect.add(interfaceIndex);
            return isAvcRouter(this.getBusinessViewListVector(ifVect));
        }
    }

    public boolean isAvcRouter(Vector intrfc) {
        try {
            // Returns true at the first interface whose router passes isAVCRouters; interfaces
            // missing from the cache are skipped, and any exception gives false.
            ConcurrentHashMap intrfc_Hash = NetFlowCacheMgr.getSingletonInstance().getInterfaceHash();
            // Passes true to getRouterDetails, unlike the single-interface overload, which calls
            // the no-argument form.
            Hashtable routerDetails = NetFlowUtil.getInstance().getRouterDetails(true);
            for (int i = 0; i < intrfc.size(); i++) {
                if (intrfc_Hash.containsKey(Long.valueOf((String) intrfc.get(i)))) {
                    Long rId = (Long) intrfc_Hash.get(Long.valueOf((String) intrfc.get(i)));
                    Vector routerDetailVect = (Vector) routerDetails.get(rId);
                    // Index 0 of the router detail vector is the value passed to isAVCRouters.
                    String routerip = (String) routerDetailVect.get(0);
                    if (NetFlowUtil.isAVCRouters(routerip)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public boolean isAvcRouter(String intrfc) {
        ConcurrentHashMap intrfc_Hash = NetFlowCacheMgr.getSingletonInstance().getInterfaceHash();
        try {
            // A non-numeric index throws NumberFormatException, which the catch turns into false,
            // the same as a router missing from the details table.
            if (!intrfc_Hash.containsKey(new Long(intrfc))) {
                return false;
            }
            Long rId = (Long) intrfc_Hash.get(new Long(intrfc));
            if (rId == null) {
                return false;
            }
            Hashtable routerDetails = NetFlowUtil.getInstance().getRouterDetails();
            Vector routerDetailVect = (Vector) routerDetails.get(rId);
            String routerip = (String) routerDetailVect.get(0);
            if (!NetFlowUtil.isAVCRouters(routerip)) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public LinkedHashMap getTablesFromMetaTable(Vector intrfc, long stime, long etime, String metatbl) {
        LinkedHashMap tabls = null;
        if (intrfc != null) {
            StringBuilder qry = new StringBuilder("SELECT LOOKUP_TABLENAME, DEVICE_ID from ");
            qry.append(metatbl).append(" where (");
            ConcurrentHashMap intrfc_Hash = NetFlowCacheMgr.getSingletonInstance().getInterfaceHash();
            // A set, so several interfaces on one router produce a single DEVICE_ID term.
            HashSet RoutID = new HashSet();
            for (int i = 0; i < intrfc.size(); i++) {
                if (intrfc_Hash.containsKey(Long.valueOf((String) intrfc.get(i)))) {
                    RoutID.add(intrfc_Hash.get(Long.valueOf((String) intrfc.get(i))));
                }
            }
            LinkedList whereCri = new LinkedList();
            int cntr = RoutID.size();
            Iterator routers = RoutID.iterator();
            // Adds every router but the last with a trailing OR; with 3 routers the loop runs
            // twice and the final term closes the group: "( DEVICE_ID= ? OR  DEVICE_ID= ? OR
            // DEVICE_ID= ? )".
            for (; routers.hasNext() && (cntr > 1); cntr--) {
                whereCri.add((Long) routers.next());
                qry.append(" DEVICE_ID= ? OR ");
            }
            // At least one interface must map to a router; with an empty set this next() throws
            // NoSuchElementException.
            whereCri.add((Long) routers.next());
            // Keeps tables whose START_INDEX is at or before etime and whose END_INDEX is -1 or at
            // or after stime; the times are written into the SQL text, while device ids stay bound
            // parameters.
            qry.append(" DEVICE_ID= ? ) and ").append("(START_INDEX <=  ").append(etime);
            qry.append(") and ").append("(END_INDEX = -1 OR END_INDEX >= ").append(stime).append(" ) order by START_INDEX, END_INDEX");
            NF_LOGGER.finer(" Table Query from  MetaTable Interface Grp:" + metatbl + " Query :" + qry.toString());
            tabls = MediaServerUtil.getInstance().executeQueryForMetaTable(qry.toString(), whereCri);
        }
        return tabls;
    }

    public LinkedHashMap getTablesFromMetaTable(String intrfc, long stime, long etime, String metatbl) {
        LinkedHashMap tabls = null;
        if (intrfc != null) {
            StringBuilder qry = new StringBuilder("SELECT LOOKUP_TABLENAME, DEVICE_ID from ");
            qry.append(metatbl).append(" where (");
            // The router id must be in the cache; Long.valueOf below unboxes it, so a null id
            // throws NullPointerException.
            Long routerID = NetFlowCacheMgr.getSingletonInstance().getRouterID(new Long(intrfc));
            qry.append(" DEVICE_ID = ? ) ").append(" and ").append("(START_INDEX <= ").append(etime).append(" ) and ");
            qry.append("(END_INDEX = -1 OR END_INDEX >= ").append(stime);
            qry.append(") order by START_INDEX, END_INDEX");
            NF_LOGGER.finer(" Table Query from  MetaTable:" + metatbl + " Query :" + qry.toString());
            LinkedList whereCri = new LinkedList();
            whereCri.add(Long.valueOf(routerID));
            tabls = MediaServerUtil.getInstance().executeQueryForMetaTable(qry.toString(), whereCri);
        }
        return tabls;
    }
}
