/*
 * Loads DPI raw data files from the DPI data directory into per-agent raw tables, using the column
 * store when CstoreUtil.isCstoreDPI() is true and the Vectorwise engine otherwise. A background
 * thread started through setDPIDisableEnable first rebuilds the in-memory DPIRawDataInfo entries
 * from DPI_MetaTable rows whose END_INDEX is -1. It then keeps listing the directory, loading each
 * file into its agent's current table and deleting it. After enough loads, updateAndCreateNew
 * counts the table's rows and, past the split limit, closes that table in DPI_MetaTable and opens
 * a new time-stamped one. LCKOBJ guards the enabled flag and the running thread, and is the
 * monitor for every timed wait.
 */
package com.adventnet.dpi.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.dpi.util.DPIUtil;
import com.adventnet.dpi.utils.DPIRawDataInfo;
import com.adventnet.netflow.cstore.CstoreDPIUtil;
import com.adventnet.netflow.cstore.CstoreUtil;
import com.adventnet.netflow.flow.util.NFAProperties;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.vectorwise.VWEngine;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * One shared instance serves as the Runnable for every loader thread, so all threads see the same
 * runningTrd and maxRowCnt fields.
 */
public class DPIDataDumper implements Runnable {
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
    
    private DPIDataDumper() {}
    
    public static DPIDataDumper dpiDump = null;
    private long agentID = 1;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static DPIDataDumper getInstance() {
        if (dpiDump == null) {
            synchronized (DPIDataDumper.class) {
                dpiDump = new DPIDataDumper();
            }
        }
        return dpiDump;
    }
    public static long retainDPIHrs = 1;
    public static long trialUserCount = 2;
    public static long countPerNFA = 10;
    /**
     * Monitor for the loader's timed waits; setDPIDisableEnable changes runningTrd and dpiEnabled
     * while holding it and calls notifyAll on it.
     */
    private static final Object LCKOBJ = new Object();

    /**
     * Runs init once, waits up to 3 seconds or until notified, then loops until disabled or
     * replaced by a newer thread.
     */
    public void run() {
        try {
            init();
            synchronized (LCKOBJ) {
                LCKOBJ.wait(3000);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        while (true) {
            try {
                // The directory is listed again on every pass, so files that arrive during a pass
                // are loaded on the next one.
                ArrayList<String> dumpList = getDPIRawFiles();
                if (dumpList != null) {
                    long lstcount = dumpList.size();
                    if (lstcount > 0) {
                        for (int count = 0; count < lstcount; count++) {
                            File toDump = new File(dumpList.get(count));
                            // The agent ID comes from the file name. Files whose agent has no
                            // DPIRawDataInfo entry are deleted unloaded, so they do not pile up.
                            long agentID = DPIUtil.getInstance().parseFileName(dumpList.get(count));
                            if(DPIRawDataInfo.getDPIRawDetails(agentID)== null){
                               nfLogger.info("Going to delete File without dumping- "+toDump.getName()+"==engineID==="+agentID);
                               toDump.delete();
                               continue;
                            }
                            // Only files with a "txt" extension, in any case, are loaded; any
                            // other file is deleted.
                            if(!"txt".equalsIgnoreCase(DPIUtil.getInstance().getFileExtension(toDump.getName()))){
                               nfLogger.info("Going to delete File without dumping due to invalid file - "+toDump.getName()+"==engineID==="+agentID);
                               toDump.delete();
                               continue;
                            }
                            if (!toDump.isDirectory()) {
                                dumpToDB(toDump, agentID);
                                // The flag and the running thread are rechecked after every file,
                                // so disabling stops the loop between files. Files not yet loaded remain for the next
                                // run.
                                if (!dpiEnabled || runningTrd != Thread.currentThread()) {
                                    synchronized (LCKOBJ) {
                                        if (!dpiEnabled || runningTrd != Thread.currentThread()) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // An empty directory makes the thread wait up to 60 seconds; a call to
                        // setDPIDisableEnable wakes it at once through notifyAll.
                        synchronized (LCKOBJ) {
                            LCKOBJ.wait(60000);
                        }
                    }
                }
                // The unsynchronized test is cheap. It is repeated under LCKOBJ so the exit
                // decision uses the values written by setDPIDisableEnable.
                if (!dpiEnabled || runningTrd != Thread.currentThread()) {
                    synchronized (LCKOBJ) {
                        if (!dpiEnabled || runningTrd != Thread.currentThread()) {
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * The thread that currently owns the loop. Older threads compare themselves against it to
     * learn that they have been replaced.
     */
    private Thread runningTrd = null;

    /**
     * A thread is started only on the change from disabled to enabled. On disable, the running
     * thread ends when it next sees the flag, and a thread that a later enable replaced ends the
     * same way. notifyAll wakes it from any wait so it sees the flag at once.
     */
    public void setDPIDisableEnable(boolean enDis) {
        synchronized (LCKOBJ) {
            if (!dpiEnabled && enDis) {
                // The new thread runs the shared instance, not a fresh one.
                runningTrd = new Thread(getInstance());
                runningTrd.start();
            } else if (dpiEnabled && !enDis) {
                runningTrd = null;
            }
            dpiEnabled = enDis;
            LCKOBJ.notifyAll();
        }
    }
    /**
     * Read by the loop on every pass and written only under LCKOBJ in setDPIDisableEnable.
     */
    public static boolean dpiEnabled = false;

    /**
     * Expects a DPIRawDataInfo entry for agentID, which run checks before calling. createRawTable
     * sets the new name on that same existing entry, and if that still leaves no name the file is
     * not loaded.
     */
    public void dumpToDB(File toDump, long agentID) {
        DPIRawDataInfo dpiRaw = DPIRawDataInfo.getDPIRawDetails(agentID);
        String tabName = dpiRaw.getTableName();
        if (tabName == null) {
            createRawTable(agentID);
            tabName = DPIRawDataInfo.getDPIRawDetails(agentID).getTableName();
            if (tabName == null) {
                throw new IllegalStateException("DPI raw table not available for agent " + agentID);
            }
        }
        if (CstoreUtil.isCstoreDPI()) {
            CstoreDPIUtil.getInstance().loadDataToCstore(toDump, tabName);
        } else {
            VWEngine.getInstance().executeVWLoad(toDump, tabName, null, true, false);
        }
        // The file is deleted only after the load returns, so a load that throws leaves it for a
        // retry.
        toDump.delete();
        // The counter counts loaded files, not rows. A fresh table starts at 0, so the 11th load
        // triggers a size check; entries rebuilt by init start at 10, so their first load does.
        dpiRaw.incRowCount();
        if (dpiRaw.getRowCount() > 10) {
            updateAndCreateNew(agentID);
        }
    }

    /**
     * Reads the table's row count and its earliest and latest FLOW_END_TIME, then either splits to
     * a new table or resets the file counter by how full the table is.
     */
    private void updateAndCreateNew(long agentID) {
        String tabName = DPIRawDataInfo.getDPIRawDetails(agentID).getTableName();
        if (tabName == null) {
            createRawTable(agentID);
            tabName = DPIRawDataInfo.getDPIRawDetails(agentID).getTableName();
        }
        String sql = null;
        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement updateSt = null;
        ResultSet rs = null;
        try {
            con = CstoreUtil.isCstoreDPI() ? RelationalAPI.getInstance().getConnection() : VWEngine.getInstance().getVWConnection();
            String qry = "select count(*), max(FLOW_END_TIME),min(FLOW_END_TIME) from " + tabName;
            stmt = con.prepareStatement(qry);
            rs = stmt.executeQuery();
            while (rs.next()) {
                long splitCnt = getMaxRowsCount();
                long count = rs.getLong(1);
                // With an empty table nothing changes and the counter stays above 10, so the next
                // load checks again.
                if (count > 0) {
                    long maxTime = System.currentTimeMillis();
                    maxTime = rs.getTimestamp(2).getTime();
                    long minTime = rs.getTimestamp(3).getTime();
                    long startTime = DPIRawDataInfo.getDPIRawDetails(agentID).getStartTime();
                    // If the table holds flows older than its recorded start, the DPI_MetaTable
                    // row's START_INDEX is moved back to the earliest FLOW_END_TIME.
                    if (startTime > minTime) {
                        updateSt = con.prepareStatement(getUpdateMetaTableTimeQuery("DPI_MetaTable", "START_INDEX"));
                        updateSt.setLong(1, minTime);
                        updateSt.setString(2, tabName);
                        updateSt.executeUpdate();
                        updateSt.close();
                        startTime = minTime;
                    }
                    // Split: END_INDEX is set to the latest flow time, which closes the old table
                    // because init only reloads rows whose END_INDEX is -1. A new table and its
                    // open meta row follow, the write lock moves to it, and the entry restarts at
                    // count 0.
                    if (count > splitCnt) { // If Row count > split count
                        long ctTime = System.currentTimeMillis();
                        updateSt = con.prepareStatement(getUpdateMetaTableTimeQuery("DPI_MetaTable", "END_INDEX"));
                        updateSt.setLong(1, maxTime);
                        updateSt.setString(2, tabName);
                        updateSt.executeUpdate();
                        updateSt.close();
                        String newTbl = getTableName(ctTime,agentID);
                        updateSt = con.prepareStatement(CstoreUtil.isCstoreDPI() ? CstoreDPIUtil.getInstance().createDPIQry(newTbl) : createDPIQry(newTbl));//create new table
                        updateSt.executeUpdate();
                        updateSt.close();
                        updateSt = con.prepareStatement(getMetaTableInsertQuery(agentID,"DPI_MetaTable", newTbl, ctTime, "DPI"));
                        updateSt.executeUpdate();
                        NetFlowUtil.removeLock(tabName); //remove write lock
                        NetFlowUtil.addLock(newTbl); //add write lock
                        DPIRawDataInfo.getDPIRawDetails(agentID).setTableName(newTbl);
                        DPIRawDataInfo.getDPIRawDetails(agentID).setStartTime(ctTime);
                        DPIRawDataInfo.getDPIRawDetails(agentID).setRowCount(0);
                    } else {
                        // The closer the table is to the limit, the sooner it is checked again.
                        // With a limit of 1,000,000 and 800,000 rows, 200,000/50,000 = 4 and the
                        // counter becomes 6, so the 5th load rechecks. When 500,000 or more rows
                        // of room remain, the counter becomes 0 and 11 loads pass before the next
                        // check.
                        long rowcount = (splitCnt - count) / 50000;
                        rowcount = (rowcount > 10) ? 0 : (10 - rowcount);
                        DPIRawDataInfo.getDPIRawDetails(agentID).setRowCount(rowcount);
                    }
                }
            }
        } catch (Exception ex) {
            // When a split fails, the counter keeps its value above 10, so the next load tries
            // again.
            nfLogger.severe("Exception while splitting table :: \n" + sql + " - " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (updateSt != null) {
                    updateSt.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Cached split limit; 0 means it has not been read yet.
     */
    long maxRowCnt = 0;

    /**
     * The default is 100,000,000 for the column store or VWEngine.maxRowCount for Vectorwise. The
     * CstoreDPIRawSplit or VectorwiseRawSplit property overrides it. An unparsable value keeps the
     * default, and a value of 0 or below causes a new read on each call.
     */
    private long getMaxRowsCount() {
        if (maxRowCnt > 0) {
            return maxRowCnt;
        }
        maxRowCnt = CstoreUtil.isCstoreDPI() ? 100000000 : VWEngine.maxRowCount;
        try {
            String propValue = NFAProperties.getInstance().getProperty(CstoreUtil.isCstoreDPI() ? "CstoreDPIRawSplit" : "VectorwiseRawSplit");
            if (propValue != null) {
                maxRowCnt = Long.parseLong(propValue);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return maxRowCnt;
    }

    /**
     * Builds an update that writes time into colName only where it is still -1 for the named
     * lookup table.
     */
    private String getUpdateTableTimeQuery(String tableName, String metaTable, long time, String colName) {
        StringBuilder query = new StringBuilder();
        query.append(" update ").append(metaTable).append( " set " + colName + "=").append(time).append(" where " + colName + "=-1 and LOOKUP_TABLENAME='").append(tableName + "'");
            return query.toString();
    }

       /**
        * Parameter 1 is the new value and parameter 2 is the table name; the same text serves for
        * START_INDEX and END_INDEX.
        */
       private String getUpdateMetaTableTimeQuery(String metaTable,String colName) {
        StringBuilder qry = new StringBuilder();
        qry.append(" update ").append(metaTable).append(" set "+colName+"=?").append(" where LOOKUP_TABLENAME=?");
            return qry.toString();
    }

    /**
     * The values are positional: time, -1, table name, agent ID and type. The -1 is the open
     * marker that init's END_INDEX=-1 filter selects.
     */
    private String getMetaTableInsertQuery(long agtID,String metaTbl, String tblName, long time, String type) {
        StringBuilder qry = new StringBuilder();
        qry.append(" insert into ").append(metaTbl);
        qry.append(" values ( ");
        qry.append(time + ",-1,'" + tblName + "'," + agtID + ",'" +type+"')");
        return qry.toString();
    }

    /**
     * Vectorwise table schema; the column-store path gets its DDL from CstoreDPIUtil instead.
     */
    private String createDPIQry(String tblName) {
        return "create table " + tblName + " (SRC_ADDR_ID INET NOT NULL ,DST_ADDR_ID INET NOT NULL , PROT_ID INTEGER NOT NULL default '0', SPORT INTEGER NOT NULL default '0', DST_PORT INTEGER NOT NULL default '0', LESS_PORT INTEGER NOT NULL default '0', OCTETS BIGINT NOT NULL default '0', PACKETS INTEGER NOT NULL default '0', FLOW_START_TIME timestamp NOT NULL, FLOW_END_TIME timestamp NOT NULL, AVG_NRT BIGINT NOT NULL default '0', AVG_ART BIGINT NOT NULL default '0',CONNECTIONS INTEGER NOT NULL default '0', HOST_NAME VARCHAR(500) NOT NULL default 'Others', QOS INTEGER NOT NULL default '-1',TTL INTEGER NOT NULL default '-1', SYN_SKIP INTEGER NOT NULL default '-1', CONV_KEY VARCHAR(30) NOT NULL default 'Others') with structure=vectorwise";
    }

    /**
     * For agent 5 the name is "DPI_Raw_5_" followed by the yyyyMMddHHmmss time. parseName reads
     * the agent back as the third "_" piece. Two tables for one agent created within the same
     * second would get the same name.
     */
    public String getTableName(long time,long agentID) {
        String tblName = "DPI_Raw";
                return new StringBuilder(tblName).append(String.valueOf("_" + agentID + "_")).append(getDateFormatString(new Timestamp(time))).toString();
    }

    /**
     * Rebuilds an entry for each open DPI table recorded in DPI_MetaTable, taking the start time
     * from START_INDEX and setting the counter to 10. It also takes the write lock on each such
     * table.
     */
    private void init() {
        String sql = null;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            con = CstoreUtil.isCstoreDPI() ? RelationalAPI.getInstance().getConnection() : VWEngine.getInstance().getVWConnection();
            stmt = con.createStatement();
            String qry = "select START_INDEX,LOOKUP_TABLENAME from DPI_MetaTable where  END_INDEX=-1 and TYPE='DPI'";
            rs = stmt.executeQuery("select START_INDEX,LOOKUP_TABLENAME from DPI_MetaTable where  END_INDEX=-1 and TYPE='DPI'");
            long ctTime = System.currentTimeMillis();
            while (rs.next()) {
                String tableName = rs.getString(2);
                long agentID = parseName(tableName);
                // With the probe ID change flag set, an ID below the probe base is offset by it:
                // with base 1000, a stored ID of 5 becomes 1005.
                if (NetFlowExtendedUtil.isOPMEE_Probe_NFAIDChange) {
                    long probeIntfID = NetFlowExtendedUtil.getInstance().getProbeInterfaceBaseID();
                    if (agentID < probeIntfID) {
                        agentID = probeIntfID + agentID;                    
                    }
                 }
                DPIRawDataInfo dpiRaw = new DPIRawDataInfo(agentID, tableName, rs.getLong(1), 10);
                DPIRawDataInfo.addDPIRawDetails(dpiRaw);
                NetFlowUtil.addLock(tableName);
            }
        } catch (Exception ex) {
            nfLogger.severe("Exception DPI :: \n" + sql + " - " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A new formatter is made on every call, and it formats in the JVM's default time zone.
     */
    private String getDateFormatString(Timestamp tt) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        return df.format(tt);
    }

    /**
     * Creates a table and its open meta row, then registers a new entry for the agent or resets
     * the existing one. Errors are only printed, which leaves the entry without a table name for
     * dumpToDB to detect.
     */
    public void createRawTable(long agentID) {
        String sql = null;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        long ctTime = System.currentTimeMillis();
        try {
            con = CstoreUtil.isCstoreDPI() ? RelationalAPI.getInstance().getConnection() : VWEngine.getInstance().getVWConnection();
            stmt = con.createStatement();
            String newTbl = getTableName(ctTime,agentID);
            stmt.executeUpdate(CstoreUtil.isCstoreDPI() ? CstoreDPIUtil.getInstance().createDPIQry(newTbl) : createDPIQry(newTbl));//create new table
            stmt.executeUpdate(getMetaTableInsertQuery(agentID,"DPI_MetaTable", newTbl, ctTime, "DPI"));
            if(DPIRawDataInfo.getDPIRawDetails(agentID)==null)
            {
                DPIRawDataInfo dpiRaw = new DPIRawDataInfo(agentID, newTbl, ctTime,0);
                DPIRawDataInfo.addDPIRawDetails(dpiRaw);
            }
            else {
            DPIRawDataInfo.getDPIRawDetails(agentID).setTableName(newTbl);
            DPIRawDataInfo.getDPIRawDetails(agentID).setStartTime(ctTime);
            DPIRawDataInfo.getDPIRawDetails(agentID).setRowCount(0);
            
            }
            nfLogger.info("table name   " + newTbl + " startTime" + ctTime);
            // Starts the loader when no thread is recorded. setDPIDisableEnable starts one only if
            // DPI is currently disabled.
            if (runningTrd == null) {
                setDPIDisableEnable(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the third "_"-separated piece, the agent ID in names built by getTableName.
     */
    private long parseName(String name) {
        String[] s = name.split("_");
        nfLogger.info("name   "+name +" agentID="+s[2]);
        return Long.parseLong(s[2]);
    }
    
    /**
     * Returns full paths of the regular files in the DPI data directory. A missing directory gives
     * an empty list, which makes run wait.
     */
    private ArrayList<String> getDPIRawFiles(){
        File folder = new File(FileConstants.DPI_DATA_DIR);
        ArrayList<String> fileList = new ArrayList<>();
        if(!folder.exists()){
           return fileList;
        }
        File[] listOfFiles = folder.listFiles();
        for (int i = 0; i < listOfFiles.length; i++) {
            if (listOfFiles[i].isFile()) {
                nfLogger.info("Files to Dump - " + listOfFiles[i].getName());
                fileList.add(listOfFiles[i].toString());
            }
        }
        return fileList;
    }
}
