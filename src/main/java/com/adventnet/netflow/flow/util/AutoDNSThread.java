/*
 * Runs one background thread that, while enabled, reads the newest source and destination
 * addresses from the conversation tables and asks DNSResolver for each address's name, keeping the
 * results in the static resolvedMap. getInstance builds the single named thread, and
 * resumeAutoDNSThread starts it on the first call and later wakes it from its hourly wait on
 * syncObj. getLatestAutoDNSList looks up the current Conversation10Min tables in NFA_MetaTable and
 * joins several of them into a temporary UNION ALL view. It reads only rows above the static
 * high-water marks srcresolvedID and dstresolvedID, moves those marks forward and then drops the
 * view. Addresses travel as longs and are turned into dotted quads by convertAddr just before they
 * are resolved.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.utils.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.logging.Logger;

/**
 * The following thread gets the latest conversation addresses every hour (or when resumed) and invokes dnsThread to resolve
 * their DNS names.
 */
public class AutoDNSThread extends Thread {

    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");

    /**
     * Set once start() has run; Thread.start may only be called once, so later resume calls notify
     * the waiting thread instead of starting it again.
     */
    private boolean threadStarted = false;
    /**
     * Checked at the top of every pass; when false, the loop skips the work and only waits.
     */
    private boolean runAutoDNS = false;
    /**
     * Monitor for both the hourly timed wait in run and the early wake-up in resumeAutoDNSThread.
     */
    private Object syncObj = new Object();
    private static AutoDNSThread autoDNSThread = null;
    private DNSResolver dnsThread = DNSResolver.getInstance();
    /**
     * High-water marks holding the largest conversation row ID already read for destination and
     * source addresses; the queries only fetch rows above them, and resetResolvedID sets both back
     * to 0.
     */
    public static long dstresolvedID = 0;
    public static long srcresolvedID = 0;
    public static double incBy = 1.5;
    /**
     * Maps each address (as a long) to the name returned by DNSResolver during the latest pass; it
     * is cleared at the start of every enabled pass.
     */
    public static LinkedHashMap resolvedMap = new LinkedHashMap();
    public static long counter = 0;
    /**
     * Read once when the class loads, so later changes to the system property are not seen.
     */
    private static String dbType = System.getProperty("dbType"); //NO I18N

    /**
     * The first call starts the thread; later calls notify syncObj, which ends the current hourly
     * wait early so a pass runs at once if runAutoDNS is true. A notify sent while the thread is
     * busy in a pass wakes nothing.
     */
    public void resumeAutoDNSThread() {
        nfLogger.finer("Auto dns thread starting = " + threadStarted);
        if (!threadStarted) {
            start();
            threadStarted = true;
        } else {
            synchronized (syncObj) {
                syncObj.notify();
            }
        }
    }

    /**
     * Synchronized so concurrent callers share one instance; the thread is named here but started
     * only by resumeAutoDNSThread.
     */
    public static synchronized AutoDNSThread getInstance() {
        nfLogger.finer("Call comes here = " + autoDNSThread);
        if (autoDNSThread == null) {
            autoDNSThread = new AutoDNSThread();
            autoDNSThread.setName("AutoDNSThread");
        }
        return autoDNSThread;
    }

    public void setAutoDNSStatus(boolean status) {
        runAutoDNS = status;
    }

    public boolean getAutoDNSStatus() {
        return runAutoDNS;
    }

    public boolean getAutoThreadstatus() {
        return threadStarted;
    }

    /**
     * Each loop turn runs one pass if enabled and then, in finally, waits on syncObj, so a pass
     * that throws still waits before the next try.
     */
    public void run() {
        while (true) {
            long refer = 0;
            try {
                nfLogger.finer("auto dns option ed val = " + runAutoDNS);
                if (runAutoDNS) {
                    long ipaddrCount = 0;
                    // counter is reset for each pass and compared with the resolver's DNS memory
                    // limit in the loop condition below.
                    counter = 0;
                    long dnsMemory = dnsThread.getDNSMemory();
                    LinkedHashMap autoDNSMap = getLatestAutoDNSList();
                    long size = autoDNSMap.size(); //Number of ip addresses
                    resolvedMap.clear();
                    if (size > 0) {
                        Iterator itr = autoDNSMap.keySet().iterator();
                        while (itr.hasNext() && (counter <= dnsMemory )) {
                            ipaddrCount++;
                            // Keys were stored as Long objects by getLatestAutoDNSList, so this
                            // cast unboxes them.
                            long ipaddress = (long) itr.next();
                            String ipAddr = convertAddr(ipaddress);
                            String dnsNames = dnsThread.getDNSName(ipAddr, true, true);
                            resolvedMap.put(ipaddress, dnsNames);
                        }  
                    }
                    long resolvedCount = resolvedMap.size();  
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    synchronized (syncObj) {
                        // 60 * 60000 ms = 3,600,000 ms, one hour; a notify from
                        // resumeAutoDNSThread ends the wait sooner, and an interrupt is printed
                        // and the loop goes on.
                        syncObj.wait(60 * 60000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }    
            }
        }
    }

    /*Get latest source and destination addresses from the Conversation10Min tables, 
     IPV6 addresses are skipped*/
    public LinkedHashMap getLatestAutoDNSList() {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        LinkedHashMap autoDNSMap = new LinkedHashMap();
        String convTblName = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            // Upper bound on rows each of the two queries returns.
            long memSize = dnsThread.getDNSMemory();
            // Yields a single real table name, a temporary view name or null; null means no table
            // was found, so an empty map is returned.
            convTblName = getTableName(conn, stmt);
            if (convTblName == null) {
                return autoDNSMap;
            }
            String srcQuery = null;
            String dstQuery = null;
            // The dbType system property is read once at class load. Postgres and mysql return the
            // raw address id and cap rows with LIMIT; other databases use TOP and convert through
            // NetFlowUtil.INET_NTOA. Each query returns at most memSize rows, so up to 2 * memSize
            // addresses.
            if (dbType.equals("postgres") || dbType.equals("mysql")) {
                srcQuery = "select max(ID) as ID, src_addr_id  from " + convTblName + " where ID> ? group by src_addr_id order by ID desc limit " + memSize;
                dstQuery = "select max(ID) as ID, dst_addr_id  from " + convTblName + " where ID> ? group by dst_addr_id order by ID desc limit " + memSize;
            } else {
                srcQuery = "select TOP " + memSize + " max(ID) as ID, " + NetFlowUtil.INET_NTOA + "(src_addr_id)  from " + convTblName + " where ID> ? group by src_addr_id order by ID desc";
                dstQuery = "select TOP " + memSize + " max(ID) as ID, " + NetFlowUtil.INET_NTOA + "(dst_addr_id)  from " + convTblName + " where ID> ? group by dst_addr_id order by ID desc";
            }
            nfLogger.finer("Auto dns option enabled = " + autoDNSMap);
            stmt = conn.prepareStatement(srcQuery);
            // Only rows newer than the last pass are read. For example, with srcresolvedID 500 and
            // rows 498 to 520, only IDs 501 to 520 are grouped, and after the loop the mark
            // becomes 520.
            stmt.setLong(1, srcresolvedID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String id1 = rs.getString(1);
                long srcid = Long.parseLong(id1);
                if (srcid > srcresolvedID) {
                    srcresolvedID = srcid;
                }
                String SrcIp = rs.getString(2);
                // When NetFlowUtil.dbType is 2 the second column is parsed straight as a long;
                // otherwise values containing ':' (IPv6) are skipped and the rest go through
                // Util.to_string before parsing.
                if (NetFlowUtil.dbType == 2) {
                    // The map serves as an ordered set: values stay null, and an address seen as
                    // both source and destination is kept once.
                    autoDNSMap.put(Long.parseLong(SrcIp), null);
                } else {
                    if (SrcIp.indexOf(":") == -1) {
                        long srcIP = Long.parseLong(Util.to_string(SrcIp));
                        autoDNSMap.put(srcIP, null);
                    }

                }
            }
            stmt.close();
            stmt = conn.prepareStatement(dstQuery);
            stmt.setLong(1, dstresolvedID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String id2 = rs.getString(1);
                long dstid = Long.parseLong(id2);
                if (dstid > dstresolvedID) {
                    dstresolvedID = dstid;
                }
                String DstIp = rs.getString(2);
                if (NetFlowUtil.dbType == 2) {
                    autoDNSMap.put(Long.parseLong(DstIp), null);
                } else {
                    if (DstIp.indexOf(":") == -1) {
                        long dstIP = Long.parseLong(Util.to_string(DstIp));
                        autoDNSMap.put(dstIP, null);
                    }
                }
            }
            nfLogger.finer("Source query in autoDNSThread is = " + srcQuery);
            nfLogger.finer("Destination query in autoDNSThread is = " + dstQuery);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (convTblName != null) {
                    // Runs in finally so the view is dropped even after an error; dropTempView
                    // leaves names that do not start with "tempTable" alone, so a single real
                    // table is never dropped.
                    dropTempView(conn, convTblName, stmt);
                }
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
        return autoDNSMap;
    }

    /**
     * Collects LOOKUP_TABLENAME values for Conversation10Min rows with END_INDEX -1, ordered by
     * DATASPACE; the LinkedHashMap keeps that order and drops duplicates. Returns createTempView's
     * result, or null on any exception.
     */
    private String getTableName(Connection con, PreparedStatement stmt) {
        ResultSet rs = null;
        LinkedHashMap<String, String> tabls = new LinkedHashMap<String, String>();
        try {
            String qry = "select LOOKUP_TABLENAME from NFA_MetaTable where TABLE_NAME= ? and END_INDEX= ? order by DATASPACE";
            stmt = con.prepareStatement(qry);
            stmt.setString(1, "Conversation10Min");
            stmt.setLong(2, -1L);
            rs = stmt.executeQuery();
            while (rs.next()) {
                tabls.put(rs.getString("LOOKUP_TABLENAME"), "");
            }
            return createTempView(con, tabls, stmt);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * One table is returned as is, with no view created. For more than one, a view named
     * "tempTable_" plus a random 0–999 number and System.nanoTime() is created, so that concurrent
     * or repeated runs are unlikely to clash. Returns null if creation fails.
     */
    public String createTempView(Connection conn, LinkedHashMap tableNames, PreparedStatement stmt) {
        if (tableNames == null || tableNames.isEmpty()) {
            return null;
        } else if (tableNames.size() == 1) {
            return (String) tableNames.keySet().iterator().next();
        }
        String tempTable = "tempTable_" + new Random().nextInt(1000) + "_" + System.nanoTime(); //NO I18N
        try {
            stmt = conn.prepareStatement(createTempRawandInsertTables(conn, tempTable, tableNames, stmt));
            stmt.execute();
            return tempTable;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * First drops any view already using the name, with syntax chosen by dbType, then builds the
     * CREATE VIEW text. The loop appends size-1 tables, each followed by UNION ALL, and the last
     * one is appended after it. For tables A, B and C, cntr 3 adds A and cntr 2 adds B, then C
     * ends the text. Whatever text was built is returned, even after an exception.
     */
    public String createTempRawandInsertTables(Connection conn, String newTblName, LinkedHashMap tabls, PreparedStatement stmt) {
        StringBuilder createTbl = new StringBuilder();
        Iterator rawtbls = tabls.keySet().iterator();
        try {
            String dropQuery = "IF  EXISTS (SELECT * FROM sysobjects WHERE name = '" + newTblName + "' AND type = 'V') DROP VIEW " + newTblName;
            if (dbType.equals("mysql") || dbType.equals("postgres")) {
                dropQuery = "DROP VIEW IF EXISTS " + newTblName;
            }
            stmt = conn.prepareStatement(dropQuery);
            stmt.execute();
            createTbl.append(" CREATE VIEW " + newTblName + " AS ");
            for (int cntr = tabls.size(); rawtbls.hasNext() && cntr > 1; cntr--) {
                createTbl.append(" SELECT * FROM "); //NO I18N
                createTbl.append(rawtbls.next());
                createTbl.append(" UNION ALL ");
            }
            createTbl.append(" SELECT * FROM " + rawtbls.next());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return createTbl.toString();
    }

    public void dropTempTable(Connection conn, String tempTable, PreparedStatement stmt) {
        try {            
            // This chooses syntax by the dbType property, as used when the view was created.
            String qry = (dbType.equals("mysql") || dbType.equals("postgres")) ? "drop view if exists " + tempTable : "IF  EXISTS (SELECT * FROM sysobjects WHERE name = '" + tempTable + "' AND type = 'V') drop view " + tempTable; //NO I18N
            stmt = conn.prepareStatement(qry);
            stmt.execute();
        } catch (Exception ee) {
            // A failed drop is only logged at info level and not rethrown.
            nfLogger.info("Failed to Dropped Temp table =" + tempTable);
        }       
    } 

    /**
     * Only names starting with "tempTable" are treated as views made by createTempView; null,
     * empty or real table names are ignored.
     */
    public void dropTempView(Connection conn, String tempTable, PreparedStatement stmt) {
        if (tempTable == null || tempTable.length() == 0) {
            return;
        } else if (tempTable.startsWith("tempTable")) {
            nfLogger.info("Drop view "+tempTable);
            dropTempTable(conn, tempTable, stmt);
        }
    }

    /**
     * After a reset, the next pass reads from ID 0 again, so up to memSize of the newest groups
     * per query are fetched once more.
     */
    public void resetResolvedID() {
        srcresolvedID = 0;
        dstresolvedID = 0;
    }

    /**
     * Returns the same static map the thread clears and refills on each pass.
     */
    public static LinkedHashMap getresolvedMap() {
        return resolvedMap;
    }

    /**
     * Takes the low 32 bits as four bytes, most significant first; higher bits are masked away.
     * For example, 3232235777 (0xC0A80101) gives 192.168.1.1.
     */
    public String convertAddr(long address) {
        long[] addr = new long[4];
        for (int i = 0; i < 4; ++i) {
            addr[i] = ((address >> 8 * (3 - i)) & 0xFF);
        }
        return new String(addr[0] + "." + addr[1] + "." + addr[2] + "." + addr[3]); //NO I18N
    }
}
