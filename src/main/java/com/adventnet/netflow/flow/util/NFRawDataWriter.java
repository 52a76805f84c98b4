/*
 * Buffers raw flow rows per device, writes them to rotating temp files, and on each load pass
 * hands finished files to a RawDataLoader. The loader bulk-loads them into per-device raw tables
 * whose time spans are tracked as rows in a meta table. An instance built with the no-argument
 * constructor acts as the manager: it holds the map from router IP or region name to per-device
 * instances, the meta table, the dumper and the loader, and it creates, closes and splits tables.
 * Per-device instances own a temp file, two swappable RawStrBuilder buffers and three [min time,
 * max time, row count] arrays. Rows enter through save and reach the file through writeToFile;
 * updateDB creates missing tables and then runs loadAllFiles, which reads and changes the
 * per-device instances' fields directly.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.nba.util.NbaUtil;
import com.adventnet.netflow.cloudflow.vpc.utils.AWSRegion;
import com.adventnet.netflow.cloudflow.vpc.utils.CloudFlowUtil;
import com.adventnet.netflow.cstore.CstoreUtil;
import com.adventnet.netflow.flow.collector.VWServiceUtil;
import com.adventnet.netflow.meta.NFColumnDef;
import com.adventnet.netflow.meta.NFMetaTable;
import com.adventnet.netflow.meta.NFTableDef;
import com.adventnet.netflow.meta.NFTableQueryInfo;
import com.adventnet.netflow.utils.RawStrBuilder;
import com.adventnet.netflow.vectorwise.VWEngine;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * NFRawDataWriter buffers NetFlow raw data per router, writes it into temp files
 * and queues those files for loading into the router's raw tables. <p>
 * RawStrBuilder Objects are used to swap user buffers, acts as local buffers.
 */

public class NFRawDataWriter implements NFDataWriter {

    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow.RawWriter");

    /**
     * Database type from the dbType system property; getCreateTableQuery compares it with postgres
     * and mssql and falls back to the MySQL statement for any other value.
     */
    private static String dbType = "";
    private static VWEngine vwEngine = null;
    /**
     * Temp file directory, server.home followed by tmp and a trailing separator, so a file name
     * can be appended to it directly.
     */
    private static String tmpFileLoc = "";
    /**
     * Meta table column names for a raw table's time span; queries here treat END_INDEX = -1 as
     * the device's still-open table.
     */
    private static final String END_INDEX = "END_INDEX";
    private static final String START_INDEX = "START_INDEX";

    /**
     * Rows a writer buffers before save queues it for writing. The static block below sets it
     * during class loading, before any instance exists, so the buffer capacities below already use
     * the final value.
     */
    private static long rawBufferRowCount = 0;

    /**
     * Buffer that save appends into; swapBuilder exchanges it with tempBuilder so rows keep
     * arriving while the other buffer is written. Initial capacity is 300 characters per buffered
     * row, e.g. 500 rows give 150000.
     */
    private RawStrBuilder custStrBldLocal = new RawStrBuilder(rawBufferRowCount * 300);
    private RawStrBuilder tempBuilder = new RawStrBuilder(rawBufferRowCount * 300);
    /**
     * True while this writer is not waiting on FileDump's queue; save clears it when it queues the
     * writer and swapBuilder sets it again, so further rows into a full buffer do not queue the
     * writer again.
     */
    private boolean isReset = true;
    /**
     * Shared dumper whose dataqueue, fileLock and fileCond save uses to hand off writers with full
     * buffers.
     */
    private FileDump filedmp = FileDump.getInstance();
    /**
     * Set by setWLCwriter; this manager then handles only routers whose isWLCRouter matches this
     * flag, and every router loop below skips the rest.
     */
    private boolean isWLCwriter = false;

    // common members
    private ConcurrentHashMap routerMap = null;
    /**
     * Set while raw storage is off, so the next pass with storage back on gives every previously
     * loaded writer a fresh table.
     */
    private boolean createNewTbl = Boolean.FALSE;
    /**
     * True once at least one raw table is known; while false, updateAndCreateNew treats the pass
     * as first start-up.
     */
    private boolean hasTables = Boolean.FALSE;
    /**
     * Set by dumptoDB when a writer has no table yet, so the next updateAndCreateNew pass creates
     * one; that pass clears it.
     */
    private boolean newDevices = Boolean.FALSE;
    /**
     * Cached split threshold from getMaxRowsCount; zero means not read yet, and
     * resetRawSplitRowCount sets it back to zero.
     */
    private long maxcount = 0;

    /**
     * Dumper task; task number 0 marks this manager as the one serving the raw meta table.
     */
    private NFDumperTask dumper = null;
    private NFMetaTable nfmetTbl = null;
    /**
     * Held by updateDB for a whole create-and-load pass and exposed through getNFDataWriterLock so
     * other callers can exclude a pass.
     */
    private Lock nfDataWriterReinitLock = new ReentrantLock();

    /**
     * Receives finished files through addRawFileToLoadQueue; isSplitTable also asks it whether a
     * device still has files queued.
     */
    private RawDataLoader rawDataLoader = null;

    // instance specific members
    // Temp file/BufferedWriter info
    private String routerIP = null;
    /**
     * Name of the open temp file inside tmpFileLoc; null between closing one file and opening the
     * next.
     */
    private String currFileName = null;
    // table info
    private String currTblName = null;
    /**
     * Time of this writer's last load pass; zero means never loaded, and the resume and
     * storage-off phases skip such writers.
     */
    private long lastLoadTime = 0;

    /**
     * Alternates between 1 and 0 each time a temp file is opened, so names end _1, _0, _1 and the
     * new file never takes the name of the one just closed.
     */
    private long fileCount = 0l;
    private FileWriter fWriter = null;
    private PrintWriter pWriter = null;
    private NFTableDef tblDef = null;
    /**
     * appenLock guards the append buffer and flowCount, flowWriterLock the temp file writers and
     * file details. flowWriterLock is reentrant, which closeTempFileWriters relies on when it
     * calls writeToFile and initTempFile while holding it.
     */
    private final Lock appenLock = new ReentrantLock();
    private final Lock flowWriterLock = new ReentrantLock();

    /**
     * Lazily built formatter for the yyyyMMddHHmmss suffix of table names, shared by all
     * instances.
     */
    private static SimpleDateFormat df = null;

    /**
     * Rows in the append buffer since the last swap; swapBuilder adds it to the file row count and
     * resets it to zero.
     */
    public long flowCount = 0;
    /**
     * True after any write into the open temp file; dumptoDB skips a file when this is false and
     * no rows are buffered.
     */
    private boolean isDataAvl = Boolean.FALSE;
    /**
     * Serializes newWriterInstance so the lookup and the insert of a new writer happen together.
     */
    private Lock writerInstLock = new ReentrantLock();
    private Lock delRouTempFilesLock = new ReentrantLock();

    /**
     * Each array is [min flow time, max flow time, row count]: currFileDetArr for the file being
     * written, tempCurrFileDetArr for the file last closed and being loaded. closeTempFileWriters
     * swaps these two.
     */
    private long[] currFileDetArr = null;
    private long[] tempCurrFileDetArr = null;
    /**
     * Details of the device's open raw table, built from the files loaded into it.
     */
    private long[] currTblDetArr = null;
    /**
     * Time the current table was created or last split, used by the 30-minute rule in
     * isSplitTable.
     */
    private long tblPrevSplitTime = System.currentTimeMillis();
    /**
     * True until the first write into a new temp file, so that write sets the file's span instead
     * of widening leftover values.
     */
    private boolean isFirstRowForCurrTmpFile = true;
    /**
     * True while the current table has had no file loaded; splitTable then never splits, and
     * dumptoDB sets the table details from the first file.
     */
    private boolean isFirstTmpFileForCurrTable = true;


    static {
        // Threshold from the NFA_RawBufferRowCount property, defaulting to 500 when
        // FrameworkUtil.isNetFlow is set and 100 otherwise; a non-numeric value throws here and
        // class loading fails.
        rawBufferRowCount = Long.parseLong(System.getProperty("NFA_RawBufferRowCount", (FrameworkUtil.isNetFlow ? "500" : "100")));
        dbType = System.getProperty("dbType");
        vwEngine = VWEngine.getInstance();
        tmpFileLoc = System.getProperty("server.home") + File.separator + "tmp" + File.separator;
        nfLogger.info("NFRawDataWriter initilized with rawBufferRowCount : "+rawBufferRowCount);
    }
    /**
     * Manager constructor: only this constructor creates the router map, while the per-device
     * constructors leave it null.
     */
    public NFRawDataWriter() {
        if (routerMap == null) {
            routerMap = new ConcurrentHashMap();
        }
    }

    /**
     * Creates the writer with its temp file opened at once.
     */
    public NFDataWriter newWriterInstance(String rIP, NFTableDef tbldef) {
        return newWriterInstance(rIP, tbldef, true);
    }

    /**
     * Returns the device's writer, creating and registering one if absent, under writerInstLock so
     * the check and insert stay together. A new writer gets all three detail arrays set to [now,
     * now, 0]. For an existing writer, isInit opens a temp file only if none is open, because
     * initTempFile returns at once when a writer is already open.
     */
    public NFDataWriter newWriterInstance(String routerIP, NFTableDef tbldef, boolean isInit) {
        NFRawDataWriter nfw = null;
        writerInstLock.lock();
        try {
            nfw = (NFRawDataWriter) routerMap.get(routerIP);
            if (nfw == null) {
                routerMap.put(routerIP, new NFRawDataWriter(routerIP, tbldef, isInit));
                nfw = (NFRawDataWriter) routerMap.get(routerIP);
                nfw.initCurrFileAndTblDetArr();
                nfw.logCurrFileAndTblDetails("newWriterInstance");
            } else if (isInit) {
                nfw.initTempFile(routerIP);
            }
        }finally {
            writerInstLock.unlock();
        }
        return nfw;
    }

    /**
     * Returns null when no writer is registered under that name.
     */
    public NFDataWriter getWriterInstance(String routerIP) {
        return (NFDataWriter)routerMap.get(routerIP);
    }

    /**
     * Returns the live map itself, so callers see and make changes directly.
     */
    public ConcurrentHashMap getRouterList() {
        return routerMap;
    }

    public void setDumper(NFDumperTask ndt) {
        dumper = ndt;
    }

    public NFDumperTask getDumper() {
        return dumper;
    }

    public boolean hasNewDevices() {
        return newDevices;
    }

    public void setNewDevices(boolean isNew) {
        newDevices = isNew;
    }

    /**
     * Must be set before any method that reads the meta table name or the split settings.
     */
    public void setNFMetaTable(NFMetaTable nfmetTable) {
        nfmetTbl = nfmetTable;
    }

    public NFMetaTable getNFMetaTable() {
        return nfmetTbl;
    }

    /**
     * Delegates to the meta table, so setNFMetaTable must have been called.
     */
    public boolean hasSplitCheck() {
        return getNFMetaTable().isSplit();
    }

    public boolean hasTables() {
        return hasTables;
    }

    /**
     * For each writer whose temp file exists, closes that file (which writes buffered rows and
     * opens a fresh file), then deletes the old file by the name read before closing. Rows still
     * buffered therefore end up in the deleted file. An exception for one device is printed and
     * the loop moves on.
     */
    public void reInitTempFiles() {
        String rIP = null;
        NFRawDataWriter nfw = null;
        String fname = null;
        File tmpFile = null;
        boolean del = false;
        for (Enumeration e = routerMap.keys(); e.hasMoreElements();) {
            try {
                rIP = (String) e.nextElement();
                nfw = (NFRawDataWriter) routerMap.get(rIP);
                if (nfw == null) {
                    continue;
                }
                fname = nfw.getTempFileName();
                if (fname == null) {
                    continue;
                }
                tmpFile = new File(tmpFileLoc + fname);
                if (tmpFile.exists()) {
                    // The name was captured above, so the delete below removes the old file, not
                    // the fresh one just opened.
                    nfw.closeTempFileWriters(rIP);
                    del = tmpFile.delete();
                    nfLogger.finer(" reInitTempFiles tmp File Deleted " + fname + " DelMsg:" + del + " rIP:" + rIP);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Closes every writer's temp file and deletes it without opening a new one; the first
     * exception ends the whole loop.
     */
    public void deleteTempFiles() {
        try {
            for (Enumeration e = routerMap.elements(); e.hasMoreElements();) {
                NFRawDataWriter nfw = (NFRawDataWriter) e.nextElement();
                if (nfw == null) {
                    continue;
                }
                nfw.closeFlowWriters();
                File tmpFile = new File(tmpFileLoc + nfw.getTempFileName());
                if (tmpFile.exists()) {
                    tmpFile.delete();
                    tmpFile = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Needs setDumper to have been called first.
     */
    public boolean isRawMetaTable() {
        return getDumper().getTask() == 0;
    }

    /**
     * The raw meta table pass always runs; other meta tables run only once some writer is
     * registered.
     */
    private boolean isUpdateDB() {
        return isRawMetaTable() ? true : (routerMap.size() > 0);
    }

    public Lock getNFDataWriterLock() {
        return nfDataWriterReinitLock;
    }

    /**
     * Runs one pass: table creation and closing in updateAndCreateNew, then, while raw storage is
     * on, loading every device's temp file. Both steps run under the reinit lock.
     */
    public void updateDB() {
        if (!isUpdateDB()) {
            return;
        }
        try {
            getNFDataWriterLock().lock();
            updateAndCreateNew();
            if (NetFlowUtil.storeRawCheck) {
                nfLogger.info("Raw Dumper Thread invoked for :" + getNFMetaTable().getName());
                loadAllFiles();
            }
        } finally {
            getNFDataWriterLock().unlock();
        }
    }

    /**
     * Keeps the meta table in step with the storage setting in up to four phases on one statement.
     * First start-up closes all open rows; resuming after storage was off gives loaded writers new
     * tables; storage off closes each loaded writer's open row; new devices or first start-up
     * create tables for writers lacking one. Each phase then repeats its work for cloud regions.
     * Any exception ends the pass and is logged.
     */
    private void updateAndCreateNew() {
        String tblName = null;
        String sql = null;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        boolean isVWDB = VWServiceUtil.isVWDB();
        try {
            RelationalAPI rapi = RelationalAPI.getInstance();
            // Vectorwise connection when that database is in use, otherwise the default one from
            // RelationalAPI.
            con = isVWDB ? VWEngine.getInstance().getVWConnection() : rapi.getConnection();
            stmt = con.createStatement();
            // The open rows are closed with an end time of now minus NFDumperTask.THREE_MIN.
            if (NetFlowUtil.storeRawCheck && !hasTables()) { // First time: close all open (END_INDEX=-1) meta records
                long time = System.currentTimeMillis() - NFDumperTask.THREE_MIN;
                String upateMetaTblqry = null;
                nfLogger.info("Time to create new table for all routers:");
                upateMetaTblqry = getUpdateMetaTableTimeQuery(time, getNFMetaTable().getMetaTableName(), END_INDEX);
                nfLogger.info("RawWriter::: Raw startup first time, Update Query 1:" + upateMetaTblqry);
                stmt.executeUpdate(upateMetaTblqry);
            }
            ConcurrentHashMap<String, Router> routerHash = NetFlowUtil.getInstance().getRouterHash();
            // Resume phase: runs only after a storage-off pass has set createNewTbl.
            if (NetFlowUtil.storeRawCheck && createNewTbl) { // Resuming after raw storage was set to never (this will unset flag)
                nfLogger.info("RawWriter::: Resuimg from never, looping thru routers");
                NFRawDataWriter nfw = null;
                long time = System.currentTimeMillis();
                // Loops over all routers NetFlowUtil knows, and acts only on those that already
                // have a writer.
                for (Enumeration e = routerHash.keys(); e.hasMoreElements();) {
                    String routIP = (String) e.nextElement();
                    nfw = (NFRawDataWriter)getWriterInstance(routIP);
                    // Writers never loaded, with a last load time of 0, are skipped.
                    if (nfw == null || nfw.getLastLoadTime() == 0) {
                        continue;
                    }
                    Router rout = routerHash.get(routIP);
                    Long rID = rout.id;
                    // Skips routers whose WLC status differs from this manager's role.
                    if ((rout.isWLCRouter() && !isWLCwriter) || (!rout.isWLCRouter() && isWLCwriter)) {
                        continue;
                    }
                    // The new table is named base_deviceID_time with the current time. A null
                    // query, for example when a Vectorwise table of that name exists, skips
                    // creation and the meta row.
                    tblName = nfw.getTableName(rID, time);
                    String newTblQuery = nfw.getCreateTableQuery(tblName, isVWDB);
                    nfLogger.info("New Table Create Query 2:" + newTblQuery);
                    if (newTblQuery != null) {
                        // Marks the table as fresh, so the next load does not split it and instead
                        // sets its details from the first file.
                        nfw.isFirstTmpFileForCurrTable = true;
                        long updateCount = stmt.executeUpdate(newTblQuery);
                        // The meta row is inserted only when executeUpdate returns 0, the count
                        // JDBC reports for a statement such as CREATE TABLE that returns nothing.
                        if (updateCount == 0) {
                            String updatemetaQry = getMetaTableInsertQuery(rID, tblName, time);
                            nfLogger.info("Meta insert query 2:" + updatemetaQry);
                            stmt.executeUpdate(updatemetaQry);
                            nfw.setCurrTableName(tblName);
                            if (isVWDB) {
                                NetFlowUtil.addLock(tblName);
                            }
                            hasTables = Boolean.TRUE;
                        }
                    }
                } //End of Table Create for all routers
                // Regions are handled before createNewTbl is cleared, because the region method
                // checks that flag too.
                updateAndCreateNewForCloudDev(stmt);
                createNewTbl = Boolean.FALSE;
            } //End of Table Create for all routers activity
            // Storage-off phase: marks the manager to create fresh tables on resume and closes
            // each loaded writer's open meta row.
            if (!NetFlowUtil.storeRawCheck) { // If Raw table storage set to never
                nfLogger.info("RawWriter::: Raw was set to never");
                createNewTbl = Boolean.TRUE;
                String metaTblName = getNFMetaTable().getMetaTableName();
                String sqlQuery = null;
                long time = 0;
                long endIndexVal = 0;
                NFRawDataWriter nfw = null;
                for (Enumeration e = routerHash.keys(); e.hasMoreElements();) {
                    String routIP = (String) e.nextElement();
                    Router rout = routerHash.get(routIP);
                    if ((rout.isWLCRouter() && !isWLCwriter) || (!rout.isWLCRouter() && isWLCwriter)) {
                        continue;
                    }
                    nfw = (NFRawDataWriter)getWriterInstance(routIP);
                    if (nfw == null) {
                        continue;
                    }
                    time = nfw.getLastLoadTime();
                    if (time == 0) {
                        continue;
                    }
                    String currtablename = nfw.getCurrTableName();
                    // The end time is the current time when the table never received a file,
                    // otherwise the table's max flow time; e.g. a table whose loaded files reach
                    // 1000 is closed with END_INDEX 1000.
                    endIndexVal = (nfw.isFirstTmpFileForCurrTable ? System.currentTimeMillis() : nfw.currTblDetArr[1]);
                    sqlQuery = getUpdateTableTimeQuery(currtablename, metaTblName, endIndexVal, END_INDEX);
                    nfLogger.finest("Update meta query 3:" + sqlQuery);
                    stmt.executeUpdate(sqlQuery);
                }
                updateAndCreateNewForCloudDev(stmt);
            }
            // New-device phase, also taken on first start-up while no table exists.
            if (NetFlowUtil.storeRawCheck && (newDevices || !hasTables())) { // if new devices found
                nfLogger.info("RawWriter::: FirstTime:" + !hasTables() + " NewDevices:" + newDevices);
                Long rID = null;
                NFRawDataWriter nfw = null;
                Router rout = null;
                long time = System.currentTimeMillis();
                for (Enumeration e = routerHash.keys(); e.hasMoreElements();) {
                    String routIP = (String) e.nextElement();
                    rout = routerHash.get(routIP);
                    if (rout == null) {
                        continue;
                    }
                    if ((rout.isWLCRouter() && !isWLCwriter) || (!rout.isWLCRouter() && isWLCwriter)) {
                        continue;
                    }
                    nfw = (NFRawDataWriter)getWriterInstance(routIP);
                    // No writer yet for this router on first initialisation of the raw meta table
                    if (nfw == null && isRawMetaTable() && !hasTables()) { // initilize meta table
                        // The writer is created without opening a temp file.
                        nfw = getTableWriterInstance(routIP, Boolean.FALSE);
                        nfLogger.info("Writer for " + routIP + " Added successfully.");
                    }
                    // Only writers without a table get one, so devices that already hold a table
                    // keep it.
                    if (nfw != null && (nfw.getCurrTableName() == null)) { // writer has no raw table yet
                        rID = rout.id;
                        nfLogger.info("NF RawDump- routerID got=" + rID);
                        tblName = nfw.getTableName(rID, time);
                        String newTblQuery = nfw.getCreateTableQuery(tblName, isVWDB);
                        nfLogger.info("Create New Table Query 4:" + newTblQuery);
                        if (newTblQuery != null) {
                            nfw.isFirstTmpFileForCurrTable = true;
                            long updateCount = stmt.executeUpdate(newTblQuery);
                            if (updateCount == 0) {
                                String updatemetaQry = getMetaTableInsertQuery(rID, tblName, time);
                                nfLogger.info("Meta insert query 4:" + updatemetaQry);
                                stmt.executeUpdate(updatemetaQry);
                                nfw.setCurrTableName(tblName);
                                if (isVWDB) {
                                    NetFlowUtil.addLock(tblName);
                                }
                                hasTables = Boolean.TRUE;
                            }
                        }
                    }
                }
                updateAndCreateNewForCloudDev(stmt);
                // Cleared after regions are handled; dumptoDB sets it again for any writer still
                // without a table.
                newDevices = Boolean.FALSE;
            } // end of new device check

        } catch (Exception ex) {
            nfLogger.severe("Exception while splitting table :: \n" + sql + " - " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
                if (con != null) {
                    con.close();
                    con = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Repeats the three later phases of updateAndCreateNew for AWS regions, which are keyed by
     * region name in the router map and use AWSRegion.getRegionID as the device ID. The resume and
     * storage-off phases handle only regions present in CloudFlowUtil's region-to-interface map.
     * Region tables always get the non-Vectorwise create query and take no table lock. Errors are
     * logged here and not passed to the caller.
     */
    private void updateAndCreateNewForCloudDev(Statement stmt) {
        try {
            String tblName = null;
            HashMap<String, ArrayList> regionHash =  AWSRegion.getInstance().getRegionList();
            Iterator it = regionHash.entrySet().iterator();
            if (NetFlowUtil.storeRawCheck && createNewTbl) { // Resuming after raw storage was set to never (this will unset flag)
                nfLogger.info("RawWriter::: Resuimg from never, looping thru routers");
                NFRawDataWriter nfw = null;
                long time = System.currentTimeMillis();
                while (it.hasNext()) {
                    Map.Entry map = (Map.Entry) it.next();
                    String routIP =  (String) map.getKey();
                    nfw = (NFRawDataWriter)getWriterInstance(routIP);
                    if (nfw == null || nfw.getLastLoadTime() == 0) {
                        continue;
                    }
                    // Regions use their region ID as device ID in table names and meta rows.
                    long rID = AWSRegion.getRegionID(routIP);
                    if (!CloudFlowUtil.getInstance().getRegionVsIntfList().containsKey(rID)) {
                        continue;
                    }
                    tblName = nfw.getTableName(rID, time);
                    String newTblQuery = nfw.getCreateTableQuery(tblName, false);
                    nfLogger.info("New Table Create Query 2:" + newTblQuery);
                    if (newTblQuery != null) {
                        nfw.isFirstTmpFileForCurrTable = true;
                        long updateCount = stmt.executeUpdate(newTblQuery);
                        // Same rule as for routers: the meta row is inserted only for a 0 update
                        // count.
                        if (updateCount == 0) {
                            String updatemetaQry = getMetaTableInsertQuery(rID, tblName, time);
                            nfLogger.info("Meta insert query 2:" + updatemetaQry);
                            stmt.executeUpdate(updatemetaQry);
                            nfw.setCurrTableName(tblName);
                            hasTables = Boolean.TRUE;
                        }
                    }
                }
                createNewTbl = Boolean.FALSE;
            }
            if (!NetFlowUtil.storeRawCheck) { // If Raw table storage set to never
                nfLogger.info("RawWriter::: Raw was set to never");
                createNewTbl = Boolean.TRUE;
                String metaTblName = getNFMetaTable().getMetaTableName();
                String sqlQuery = null;
                long time = 0;
                long endIndexVal = 0;
                NFRawDataWriter nfw = null;
                while (it.hasNext()) {
                    Map.Entry map = (Map.Entry) it.next();
                    String routIP =  (String) map.getKey();
                    nfw = (NFRawDataWriter)getWriterInstance(routIP);
                    if (nfw == null) {
                        continue;
                    }
                    time = nfw.getLastLoadTime();
                    if (time == 0) {
                        continue;
                    }
                    long rID = AWSRegion.getRegionID(routIP);
                    if (!CloudFlowUtil.getInstance().getRegionVsIntfList().containsKey(rID)) {
                        continue;
                    }
                    String currtablename = nfw.getCurrTableName();
                    // Same end-time choice as for routers: now for a table without files, else the
                    // table's max flow time.
                    endIndexVal = (nfw.isFirstTmpFileForCurrTable ? System.currentTimeMillis() : nfw.currTblDetArr[1]);
                    sqlQuery = getUpdateTableTimeQuery(currtablename, metaTblName, endIndexVal, END_INDEX);
                    nfLogger.finest("Update meta query 3:" + sqlQuery);
                    stmt.executeUpdate(sqlQuery);
                }
            }
            if (NetFlowUtil.storeRawCheck && (newDevices || !hasTables())) { // if new devices found
                nfLogger.info("RawWriter::: FirstTime:" + !hasTables() + " NewDevices:" + newDevices);
                NFRawDataWriter nfw = null;
                long time = System.currentTimeMillis();
                while (it.hasNext()) {
                    Map.Entry map = (Map.Entry) it.next();
                    String routIP =  (String) map.getKey();
                    nfw = (NFRawDataWriter)getWriterInstance(routIP);
                    // No writer yet for this region on first initialisation of the raw meta table
                    if (nfw == null && isRawMetaTable() && !hasTables()) { // initilize meta table
                        nfw = getTableWriterInstance(routIP, Boolean.FALSE);
                        nfLogger.info("Writer for " + routIP + " Added successfully.");
                    }
                    if (nfw != null && (nfw.getCurrTableName() == null)) { // writer has no raw table yet
                        long rID = AWSRegion.getRegionID(routIP);
                        nfLogger.info("NF RawDump- regionsID got=" + rID);
                        tblName = nfw.getTableName(rID, time);
                        String newTblQuery = nfw.getCreateTableQuery(tblName, false);
                        nfLogger.info("Create New Table Query 4:" + newTblQuery);
                        if (newTblQuery != null) {
                            nfw.isFirstTmpFileForCurrTable = true;
                            long updateCount = stmt.executeUpdate(newTblQuery);
                            if (updateCount == 0) {
                                String updatemetaQry = getMetaTableInsertQuery(rID, tblName, time);
                                nfLogger.info("Meta insert query 4:" + updatemetaQry);
                                stmt.executeUpdate(updatemetaQry);
                                nfw.setCurrTableName(tblName);
                                hasTables = Boolean.TRUE;
                            }
                        }
                    }
                }
                newDevices = Boolean.FALSE;
            } // end of new device check

        } catch (Exception ex) {
            nfLogger.severe("Exception while splitting table  - "  + ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Picks the table definition by device kind: the CLOUD_FLOW definition for AWS region names,
     * otherwise the router definition for the device's flow type. It then creates or fetches the
     * writer through newWriterInstance.
     */
    public NFRawDataWriter getTableWriterInstance(String rIP, boolean initFile) {
        long flowtype = NetFlowUtil.getRouterFlowType(rIP);
        NFTableDef prevtbl =  AWSRegion.getAWSRegionNameList().contains(rIP) ?  NFTableQueryInfo.getInstance().getTableDef("CLOUD_FLOW") : NFTableQueryInfo.getInstance().getRouterNFTable(flowtype);
        NFRawDataWriter nfw = (NFRawDataWriter) newWriterInstance(rIP, prevtbl, initFile);
        return nfw;
    }

    /**
     * Makes sure every router matching this manager's WLC role, and every region with interfaces,
     * has a writer, without opening temp files; existing writers are left as they are.
     */
    public void initWriterInstance() {
        ConcurrentHashMap<String, Router> routerHash = NetFlowUtil.getInstance().getRouterHash();
        nfLogger.info("Writer MetaTable Initialise starts Here");
        for (Enumeration e = routerHash.keys(); e.hasMoreElements();) {
            String rIP = (String) e.nextElement();
            Router rout = routerHash.get(rIP);
            if (rout == null) {
                continue;
            }
            if ((rout.isWLCRouter() && !isWLCwriter) || (!rout.isWLCRouter() && isWLCwriter)) {
                continue;
            }
            NFRawDataWriter nfw = (NFRawDataWriter)getWriterInstance(rIP);
            if (nfw == null) {
                nfw = getTableWriterInstance(rIP, Boolean.FALSE);
                nfLogger.info("Writer Initialise for Router:" + rIP);
            }
        }
        HashMap<String, ArrayList> regionHash = AWSRegion.getInstance().getRegionList();
        Iterator it = regionHash.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry map = (Map.Entry) it.next();
            String routIP =  (String) map.getKey();
            if (!CloudFlowUtil.getInstance().getRegionVsIntfList().containsKey(AWSRegion.getRegionID(routIP))) {
                continue;
            }
            NFRawDataWriter nfw = (NFRawDataWriter)getWriterInstance(routIP);
            if (nfw == null) {
                nfw = getTableWriterInstance(routIP, Boolean.FALSE);
                nfLogger.info("Writer Initialise for Region:" + routIP);
            }
        }
    }

    /**
     * Selects every table name recorded for the device in the meta table, open or closed.
     */
    public String getLookupTableQuery(long rID) {
        StringBuilder qry = new StringBuilder();
        qry.append(" select LOOKUP_TABLENAME from ").append(getNFMetaTable().getMetaTableName());
        qry.append(" where DEVICE_ID=").append(rID);
        return qry.toString();
    }

    /**
     * Drops all raw tables of one device and deletes its meta rows, then gives the writer the new
     * table definition. When tables were dropped and this manager already has tables, the writer's
     * temp file is discarded and a new table with a meta row is created at once. Returns true only
     * when that table and row were made; any exception is printed and yields false.
     */
    public boolean dropAndCreateTable(String rIP, NFTableDef tbldef) {
        Connection con = null, defcon = null;
        PreparedStatement stmt = null, stmt1 = null, defstmt = null;
        ResultSet rs = null;
        boolean isupdated = Boolean.FALSE;
        boolean isVWDB = VWServiceUtil.isVWDB();
        try {
            RelationalAPI rapi = RelationalAPI.getInstance();
            // The device ID comes from the default connection, while drops and meta changes use
            // the raw data connection, which is Vectorwise when enabled.
            con = isVWDB ? VWEngine.getInstance().getVWConnection() : rapi.getConnection();
            defcon = rapi.getConnection();
            // Names found in CloudFlowUtil's region map are looked up in AWSRegion; any other name
            // is treated as a router IP.
            String query =  CloudFlowUtil.getInstance().getRegionVsIntfList().containsKey(AWSRegion.getRegionID(rIP)) ? "select REGION_ID from AWSRegion where REGION_NAME= ?" : "select ROUTER_ID from NetFlow_Router where ROUTER_IP= ?";
            defstmt = defcon.prepareStatement(query);
            defstmt.setString(1, rIP);
            rs = defstmt.executeQuery();
            long rID = 0;
            boolean isTablePresent = Boolean.FALSE;
            // On PostgreSQL each drop cascades to dependent objects.
            String drpstr = "postgres".equalsIgnoreCase(System.getProperty("dbType")) ? " cascade" : "";
            if (rs.next()) {
                rID = rs.getLong(1);
                rs.close();
                stmt = con.prepareStatement(getLookupTableQuery(rID));
                rs = stmt.executeQuery();
                while (rs.next()) {
                    String tableName = rs.getString("LOOKUP_TABLENAME");
                    // Each dropped table also loses its Vectorwise lock.
                    stmt1 = con.prepareStatement(" drop table " + tableName  + drpstr);
                    stmt1.executeUpdate();
                    isTablePresent = Boolean.TRUE;
                    if (isVWDB) {
                        NetFlowUtil.removeLock(tableName);
                    }
                }
                stmt.close();
                stmt = con.prepareStatement("delete from " + getNFMetaTable().getMetaTableName() + " where DEVICE_ID= ? ");
                stmt.setLong(1, rID);
                stmt.executeUpdate();
            }
            // Without a dropped table, or before any table exists, only the definition is swapped;
            // the table then comes from a later updateAndCreateNew pass.
            if (isTablePresent && hasTables()) { // Create a new table for the device
                NFRawDataWriter nfw = (NFRawDataWriter) getWriterInstance(rIP);
                if (nfw != null) {
                    nfw.setNFTable(tbldef);
                    // Deletes the current temp file and opens a fresh one, so rows collected under
                    // the old definition are not loaded into the new table.
                    nfw.deleteRouterTempFiles(rIP);
                    nfLogger.log(Level.INFO, "RawWriter::: dropAndCreateTable");
                    long time = System.currentTimeMillis();
                    String tblName = nfw.getTableName(rID, time);
                    String newTblQuery = nfw.getCreateTableQuery(tblName, isVWDB);
                    if (newTblQuery != null) {
                        nfw.isFirstTmpFileForCurrTable = true;
                        nfLogger.info("New Table query 5:" + newTblQuery);
                        stmt = con.prepareStatement(newTblQuery);
                        long updateCount = stmt.executeUpdate();
                        if (updateCount == 0) {
                            // The meta row goes into the meta table of the new definition.
                            String updatemetaQry = nfw.getMetaTableInsertQuery(rID, tbldef.getNFMetaTable(), tblName, time);
                            nfLogger.info("Insert Meta query 5:" + updatemetaQry);
                            stmt.close();
                            stmt = con.prepareStatement(updatemetaQry);
                            stmt.executeUpdate();
                            nfw.setCurrTableName(tblName);
                            if (isVWDB) {
                                NetFlowUtil.addLock(tblName);
                            }
                            isupdated = Boolean.TRUE;
                        }
                    }
                }
            } else {
                NFRawDataWriter nfw = (NFRawDataWriter) getWriterInstance(rIP);
                if (nfw != null) {
                    nfw.setNFTable(tbldef);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
                if (stmt1 != null) {
                    stmt1.close();
                    stmt1 = null;
                }
                if (defstmt != null) {
                    defstmt.close();
                    defstmt = null;
                }
                if (con != null) {
                    con.close();
                    con = null;
                }
                if (defcon != null) {
                    defcon.close();
                    defcon = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return isupdated;
    }

    /**
     * Loads one device's temp file. Closing the writers moves the finished file's details into
     * tempCurrFileDetArr and opens a new temp file. The closed file is then renamed with a
     * timestamp, the table is split if needed, START_INDEX and the table details are updated, and
     * the file is queued on the loader. Returns quietly when there is no writer, no table, no temp
     * file or nothing written.
     */
    private void dumptoDB(String routIP) {
        Connection con = null;
        Statement stmt = null;
        File tmpFile = null;
        String file = null;
        NFRawDataWriter writer = null;
        boolean isVWDB = VWServiceUtil.isVWDB();
        try {
            writer = (NFRawDataWriter) getWriterInstance(routIP);
            if (writer == null) {
                return;
            }
            if(writer.getCurrTableName() == null) {
                // A writer without a table cannot load; the flag makes the next updateAndCreateNew
                // pass create its table.
                newDevices = Boolean.TRUE;
                return;
            }
            // Recorded before the emptiness checks below, so even an idle writer counts as loaded
            // for the resume and storage-off phases.
            writer.setLastLoadTime(System.currentTimeMillis());
            file = writer.getTempFileName();
            if (file == null) {
                return;
            }
            tmpFile = new File(tmpFileLoc + file);
            // Skips when the file is gone, or when nothing was written since the last close and no
            // rows are buffered.
            if (!tmpFile.exists() || (!writer.isDataAvl && writer.flowCount == 0)) {
                return;
            }
            writer.closeTempFileWriters(routIP);
            // The loaded file gets a unique name; if the rename fails, this device is skipped for
            // the pass after its writers were already rotated.
            if ((tmpFile = renameFile(tmpFile)) == null) {
                return;
            }
            if (isVWDB) {
                con = VWEngine.getInstance().getVWConnection();
            } else {
                con = RelationalAPI.getInstance().getConnection();
            }
            stmt = con.createStatement();
            // Kept so the loader can be told when a split moved the device to a new table.
            String previousTableName = writer.getCurrTableName();
            writer.logCurrFileAndTblDetails("Before");
            Long rID = null;
            // Regions never take the Vectorwise path; routers are split only when their WLC status
            // matches this manager's role.
            if (CloudFlowUtil.getInstance().getRegionVsIntfList().containsKey(AWSRegion.getRegionID(routIP))) {
                rID = AWSRegion.getRegionID(routIP);
                splitTable(writer, routIP, rID, false, stmt);
            } else {
                ConcurrentHashMap<String, Router>  rHash = NetFlowUtil.getInstance().getRouterHash();
                Router rout = rHash.get(routIP);
                rID = rout.id;
                if ((!rout.isWLCRouter() || isWLCwriter) && (rout.isWLCRouter() || !isWLCwriter)) {
                    splitTable(writer, routIP, rID, isVWDB, stmt);
                }
            }
            if (writer.isFirstTmpFileForCurrTable) {
                // first file of the table: update start index when it differs from the table's
                updateStartIndex(true, false, stmt, writer);
                // The table's span and count now start from this first file, e.g. file [900, 1200,
                // 40] gives the table [900, 1200, 40].
                writer.setTblDetArr();
                writer.isFirstTmpFileForCurrTable = false;
            } else {
                // update start index only when the file starts no later than the table
                updateStartIndex(false, true, stmt, writer);
                // Widens the table span to include the file and adds the file's row count.
                writer.updateCurrTblDetails();
            }
            // Sets the loaded file's details to [now, now, 0]; this array becomes the write array
            // at the next close.
            writer.resetTempFileDetArr();
            writer.logCurrFileAndTblDetails("After");
            addRawFileToLoadQueue(writer, rID, routIP, tmpFile, isVWDB, previousTableName);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
                if (con != null) {
                    con.close();
                    con = null;
                }
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
            tmpFile = null;
        }
    }

    /**
     * Queues the renamed file with its table. On Vectorwise the previous table name goes along
     * only when a split changed the table. When NetFlowUtil.dbType is 0 and raw storage is not
     * Cstore, the PSQL drop-index and create-index statements for the table go along instead.
     * Otherwise no extra statements are passed.
     */
    private void addRawFileToLoadQueue(NFRawDataWriter writer, Long rID, String routerIP, File tmpFile, boolean isVWDB, String previousTableName) {
        String tblName = writer.getCurrTableName();
        String[] indexQryArr = null;
        if (isVWDB) {
            if (!(previousTableName.equalsIgnoreCase(tblName))) {
                indexQryArr = new String[] {previousTableName};
            }
        } else if (((NetFlowUtil.dbType == 0) && !CstoreUtil.isCstoreRaw())) {
            indexQryArr = new String[] {writer.getDropIndexQryPSQL(tblName, routerIP), writer.getCreateIndexQryPSQL(tblName)};
        }
        RawDataFileInfo rawDataFileInfo = new RawDataFileInfo(rID, routerIP, tblName, tmpFile, indexQryArr, getNFMetaTable().getErrLogFile(), isVWDB);
        nfLogger.log(Level.FINER, "Adding RawLoader queue:{0}-{1} with {2}", new Object[]{routerIP, tblName, tmpFile.getName()});
        rawDataLoader.addRawFileQueue(rawDataFileInfo);
    }

    /**
     * Moves the open table's START_INDEX to the loaded file's min time under one of two rules.
     * With updateIfNotEqual it updates whenever the two differ; otherwise it updates only when the
     * file starts no later than the table. Example: table min 1000 and file min 900 update to 900
     * under either rule, while file min 1100 updates only under the first.
     */
    private void updateStartIndex(boolean updateIfNotEqual, boolean updateIfLessthanCurrentValue, Statement stmt, NFRawDataWriter nfw) throws SQLException {
        if (!updateIfNotEqual && !updateIfLessthanCurrentValue) {
            return;
        }
        if (updateIfNotEqual) {
            if (nfw.tempCurrFileDetArr[0] == nfw.currTblDetArr[0]) {
                return;
            }
        } else if (updateIfLessthanCurrentValue) {
            if (nfw.tempCurrFileDetArr[0] > nfw.currTblDetArr[0]) {
                return;
            }
        }
        String sqlQuery = getStartIndexUpdateQuery(nfw.getCurrTableName(), getNFMetaTable().getMetaTableName(),
                "START_INDEX", nfw.tempCurrFileDetArr[0], "END_INDEX");
        nfLogger.log(Level.INFO, "Update START_INDEX updateIfNotEqual:{0} updateIfLessthanCurrentValue:{1} query:{2} ",
                new Object[]{updateIfNotEqual, updateIfLessthanCurrentValue, sqlQuery});
        stmt.executeUpdate(sqlQuery);
    }

    /**
     * Returns the row count at which a table splits, read once and cached in maxcount. The default
     * is VWEngine.maxRowCount on Vectorwise, 100000000 for Cstore raw, else the meta table's max
     * count. nfa.properties under server.home/conf/netflow can override it with
     * VectorwiseRawSplit, CstoreRawSplit or RawSplit, and a missing file or bad number keeps the
     * default. The cache ignores isVWDB, so the first caller's kind holds until
     * resetRawSplitRowCount.
     */
    private long getMaxRowsCount(boolean isVWDB) {
        if (maxcount != 0) {
            return maxcount;
        }
        String fname = System.getProperty("server.home") + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfa.properties";
        long splitCnt = (isVWDB ? VWEngine.maxRowCount : (CstoreUtil.isCstoreRaw() ? 100000000 : getNFMetaTable().getMaxCount()));
        try {
            File propFile = new File(fname);
            Properties p = new Properties();
            p.load(new FileInputStream(propFile));
            if (isVWDB) {
                if (p.getProperty("VectorwiseRawSplit") != null) {
                    splitCnt = Long.parseLong(p.getProperty("VectorwiseRawSplit"));
                }
            } else if (CstoreUtil.isCstoreRaw()) {
                if (p.getProperty("CstoreRawSplit")!= null) {
                    splitCnt = Long.parseLong(p.getProperty("CstoreRawSplit"));
                }
            } else if (p.getProperty("RawSplit") != null) {
                String val = p.getProperty("RawSplit");
                splitCnt = Long.parseLong(val);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        maxcount = splitCnt;
        return splitCnt;
    }

    /**
     * Builds the meta row insert for a new open table with values start time, -1, table name and
     * device ID, in the column order given by getMetaColumns; name and ID are placed into the SQL
     * text as they are.
     */
    private String getMetaTableInsertQuery(Long routId, String tblName, long time) {
        StringBuilder qry = new StringBuilder();
        qry.append(" insert into ").append(getNFMetaTable().getMetaTableName());
        qry.append(" (").append(getNFMetaTable().getMetaColumns() + " )");
        qry.append(" values ( ");
        qry.append(time + "," + (-1) + ",'" + tblName + "'," + routId + " )");
        return qry.toString();
    }

    /**
     * Forgets every writer's table, so the next updateDB treats the pass as first start-up. On
     * Vectorwise with the raw meta table, the still-open tables are reattached instead; that sets
     * hasTables when any are found and so skips the first start-up closing of open rows.
     */
    public void initializeRawDump() {
        nfLogger.info(" NFRawDataWriter initialize MetaTable: " + getNFMetaTable().getMetaTableName());
        clearWriterTables();
        // Set vectorwise router raw table if available
        if (VWServiceUtil.isVWDB() && isRawMetaTable()) {
            nfLogger.info(" VW Set Routers Raw Table.");
            vwEngine = VWEngine.getInstance();
            setRoutersRawTblName();
        }
    }

    /**
     * Clears only the in-memory table names and hasTables; the meta rows are not touched.
     */
    private void clearWriterTables() {
        NFRawDataWriter nfw = null;
        ConcurrentHashMap routerHash = getRouterList();
        for (Enumeration<String> e = routerHash.keys(); e.hasMoreElements();) {
            String routIP = (String) e.nextElement();
            nfw = (NFRawDataWriter)getWriterInstance(routIP);
            if (nfw == null) {
                continue;
            }
            nfw.setCurrTableName(null);
        }
        hasTables = Boolean.FALSE;
    }

    /**
     * Closes every open row of this manager's meta table with the current time as END_INDEX; a
     * failure is logged at finest level only.
     */
    public void setRawMetaEndIdex() {
        String sql = null;
        Connection con = null;
        Statement stmt = null;
        int updatedRows = -1;
        long time = 0;
        try {
            RelationalAPI rapi = RelationalAPI.getInstance();
            con = VWServiceUtil.isVWDB() ? VWEngine.getInstance().getVWConnection() : rapi.getConnection();
            stmt = con.createStatement();
            time = System.currentTimeMillis();
            sql = getUpdateMetaTableTimeQuery(time, getNFMetaTable().getMetaTableName(), "END_INDEX");
            updatedRows = stmt.executeUpdate(sql);
        } catch (Exception ex) {
            nfLogger.finest("NFRawDataWriter Update was not successful" + sql + " EX Msg:" + ex.getMessage());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
                if (con != null) {
                    con.close();
                    con = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (updatedRows != 0) {
            nfLogger.finest("Update was not successful" + sql);
        } else {
            nfLogger.finer("End Index added when switch over the Raw DB");
        }
    }

    /**
     * Vectorwise only: reads the open rows of this meta table and gives each matching router's
     * writer its table name, start time and row count, creating writers where needed. It then adds
     * table locks for the open tables of a fixed set of other meta tables. Routers are matched by
     * ID through a full scan of the router hash for each row.
     */
    private void setRoutersRawTblName() {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        ConcurrentHashMap<String, Router> routerHash = null;
        Enumeration routerIPEnu = null;
        long rID = 0;
        try {
            routerHash = NetFlowUtil.getInstance().getRouterHash();
            con = VWEngine.getInstance().getVWConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery("select DEVICE_ID, LOOKUP_TABLENAME, START_INDEX  from " + getNFMetaTable().getMetaTableName() + " where END_INDEX=-1");
            NFRawDataWriter writer = null;
            while (rs.next()) {
                rID = rs.getLong(1);
                routerIPEnu = routerHash.keys();
                while (routerIPEnu.hasMoreElements()) {
                    String rIP = (String) routerIPEnu.nextElement();
                    if (routerHash.get(rIP).id == rID) {
                        Router rout = routerHash.get(rIP);
                        // A WLC role mismatch moves on to other routers with the same ID rather
                        // than ending the scan.
                        if ((rout.isWLCRouter() && !isWLCwriter) || (!rout.isWLCRouter() && isWLCwriter)) {
                            continue;
                        }
                        writer = (NFRawDataWriter)getWriterInstance(rIP);
                        if (writer == null) {
                            writer = getTableWriterInstance(rIP, Boolean.FALSE);
                            nfLogger.info("Vectorwise : Router and Table Name Map RouterIP NOT  Available: " + rIP);
                        }
                        String tblName = rs.getString(2);
                        setVWTblNameAndDetails(writer, tblName, rs.getLong(3));
                        NetFlowUtil.addLock(tblName);
                        hasTables = Boolean.TRUE;
                        nfLogger.info("Vectorwise : Router and Table Name Map RouterIP: " + rIP + " TableName :" + writer.getCurrTableName());
                        // Only the first matching router gets the table.
                        break;
                    }
                }
            }
            String[] strTbl = {"MEDIANET_MetaTable", "APPFLOW_MetaTable","ArtFlow_MetaTable","QoSFlow_MetaTable","QoSDrop_MetaTable","UrlFlow_MetaTable","WLCFlow_MetaTable"};
            for (int count = 0; count < strTbl.length; count++) {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // For these tables only the lock is taken; no writer is set up.
                rs = stmt.executeQuery("select DEVICE_ID, LOOKUP_TABLENAME  from " + strTbl[count] + " where END_INDEX=-1");
                while (rs.next()) {
                    NetFlowUtil.addLock(rs.getString(2));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
                if (con != null) {
                    con.close();
                    con = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Table details become [START_INDEX from the meta row, now, current record count], so the
     * row-count split rule includes rows loaded before the restart. Clearing the first-file flag
     * sends the next load through the regular split checks.
     */
    private void setVWTblNameAndDetails(NFRawDataWriter writer, String tblName, long startIndex) {
        long[] tblDetailArray = new long[] {startIndex, System.currentTimeMillis(), VWEngine.getInstance().getRecordCount(tblName)};
        writer.setCurrTableName(tblName);
        writer.setTblDetArrForVW(tblDetailArray);
        writer.isFirstTmpFileForCurrTable = false;
    }

    /**
     * Per-device writer with its temp file opened; it has no router map.
     */
    public NFRawDataWriter(String routerIP, NFTableDef tbldef) {
        this.routerIP = routerIP;
        this.tblDef = tbldef;
        initTempFile(routerIP);
    }

    /**
     * Per-device writer; the temp file is opened only when isInit is true.
     */
    public NFRawDataWriter(String routerIP, NFTableDef tbldef, boolean isInit) {
        this.routerIP = routerIP;
        this.tblDef = tbldef;
        if (isInit) {
            initTempFile(routerIP);
        }
    }

    public void setRouterIP(String routerIP) {
        this.routerIP = routerIP;
    }

    public String getRouterIP() {
        return routerIP;
    }

    public void setNFTable(NFTableDef tbldef) {
        this.tblDef = tbldef;
    }

    public NFTableDef getNFTableDef() {
        return tblDef;
    }

    public long getLastLoadTime() {
        return lastLoadTime;
    }

    public void setLastLoadTime(long lastLoadTime) {
        this.lastLoadTime = lastLoadTime;
    }

    public long getFileCount() {
        return fileCount;
    }

    public String getTempFileName() {
        return currFileName;
    }

    public void setTempFileName(String fileName) {
        currFileName = fileName;
    }

    public String getCurrTableName() {
        return currTblName;
    }

    public void setCurrTableName(String tableName) {
        currTblName = tableName;
    }

    /**
     * Adds one row, then queues this writer on FileDump once the buffer holds more than
     * rawBufferRowCount rows, e.g. on the 501st row with the default 500. Clearing isReset keeps
     * later rows from queuing it again until swapBuilder runs.
     */
    public void save(RawStrBuilder cusStrBuilder) {
        addBuffer(cusStrBuilder);
        if (isReset && flowCount > rawBufferRowCount) {
            try {
                filedmp.fileLock.lock();
                isReset = false;
                filedmp.dataqueue.offer(this); // hand this writer to the file dumper
                filedmp.fileCond.signal();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                filedmp.fileLock.unlock();
            }
        }
    }

    /**
     * Moves the filled buffer to the temp file. It swaps buffers so new rows go into the empty
     * one, writes and flushes the full one, folds its min and max flow times into the file details
     * and clears it. isDataAvl is set in finally, so even a failed write marks the file for the
     * next load.
     */
    public void writeToFile() {
        flowWriterLock.lock();
        try {
            swapBuilder();
            pWriter.write(tempBuilder.getCharArrRef() , 0, tempBuilder.getCharCount());
            pWriter.flush();
            tempBuilder.clear();
            // Reads the batch's min and max flow time before clearFlowTime resets them for the
            // next batch.
            handleFileTime(tempBuilder);
            tempBuilder.clearFlowTime();
        } finally {
            isDataAvl = Boolean.TRUE;
            flowWriterLock.unlock();
        }
    }
    
    /**
     * The first batch in a new file sets the file's span, and later batches only widen it; e.g.
     * batches spanning [100, 200] then [50, 150] leave [50, 200].
     */
    private void handleFileTime(RawStrBuilder tempBuilder) {
        if (isFirstRowForCurrTmpFile) {
            setFileMinMaxTime(tempBuilder.getMinFlowTime(), tempBuilder.getMaxFlowTime());
            isFirstRowForCurrTmpFile = false;
        } else {
            updateFileMinMaxTime(tempBuilder.getMinFlowTime(), tempBuilder.getMaxFlowTime());
        }
    }

    /**
     * Exchanges the write and load detail arrays, so the closed file's stats can be read while the
     * next file fills the other array.
     */
    private void swapFileDetArr() {
        long[] localFileDetArr = currFileDetArr;
        currFileDetArr = tempCurrFileDetArr;
        tempCurrFileDetArr = localFileDetArr;
    }        

    /**
     * Opens the next temp file for the device unless one is already open: toggles fileCount,
     * builds the name, creates the file under server.home/tmp and opens it, with a PrintWriter
     * over a buffered writer. On failure the error is only logged and pWriter stays null.
     */
    private void initTempFile(String routerIP) {
        flowWriterLock.lock();
        try {
            if (pWriter != null) { // writer already open
                return;
            }
            fileCount = fileCount == 0 ? 1 : 0;
            currFileName = getFileName(routerIP);
            File tempFlowLog = null;
            StringBuilder tempFilName = new StringBuilder();
            tempFilName.append(System.getProperty("server.home")).append(File.separator).append("tmp").append(File.separator).append(currFileName);
            tempFlowLog = new File(tempFilName.toString());
            // createNewFile leaves an existing file alone; the FileWriter opened with append false
            // then empties it.
            tempFlowLog.createNewFile();
            fWriter = new FileWriter(tempFlowLog, Boolean.FALSE.booleanValue());
            pWriter = new PrintWriter(new BufferedWriter(fWriter), Boolean.TRUE.booleanValue());
        } catch (Exception ex) {
            ex.printStackTrace();
            nfLogger.info("NetFlowDataWriter : unable to create file");
        } finally {
            flowWriterLock.unlock();
        }
    }

    /**
     * Ends the current temp file: writes any buffered rows, closes it, opens the next one and
     * swaps detail arrays so the closed file's stats sit in tempCurrFileDetArr. The final write
     * must come before the swap so its rows and times count toward the closed file.
     */
    public void closeTempFileWriters(String routIP) {
        flowWriterLock.lock();
        try {
            if (pWriter != null) {
                writeToFile();
            }
            isDataAvl = Boolean.FALSE;
            closeFlowWriters();
            // The references are cleared so initTempFile sees no open writer and opens the next
            // file.
            pWriter = null;
            fWriter = null;
            currFileName = null;
            initTempFile(routIP);
            // Reset after opening, so the first batch into the new file sets its span.
            isFirstRowForCurrTmpFile = true;
            swapFileDetArr();
        } finally {
            flowWriterLock.unlock();
        }
    }

    /**
     * Closes only the file writers; rows still in the append buffer stay there, and the references
     * are left set.
     */
    private void closeFlowWriters() {
        try {
            if (pWriter != null) {
                pWriter.close();
            }
            if (fWriter != null) {
                fWriter.close();
            }
        } catch (IOException e) {
            nfLogger.fine(" Exception while closing file " + e.getMessage());
        }

    }

    /**
     * Deletes the current temp file, then rotates through closeTempFileWriters, which writes
     * buffered rows into the deleted file and opens a new one.
     */
    public void deleteRouterTempFiles(String rIP) {
        delRouTempFilesLock.lock();
        try {
            File tmpFile = new File(System.getProperty("server.home") + File.separator +
                    "tmp" + File.separator + getTempFileName());
            tmpFile.delete();
            tmpFile = null;
            closeTempFileWriters(rIP);
        } finally {
            delRouTempFilesLock.unlock();
        }
    }

    /**
     * Returns the create statement in the raw database's dialect, or null when the name is null or
     * empty, when a Vectorwise table of that name already exists, or when building fails; callers
     * then skip the table and its meta row.
     */
    public String getCreateTableQuery(String tableName, boolean isVWDB) {
        if (tableName == null || ("").equals(tableName)) {
            return null;
        }
        String createTblQry = null;
        try {
            if (isVWDB) {
                if (VWEngine.getInstance().isNotTableExists(tableName)) {
                    createTblQry = getCreateTableVW(tableName);
                }
            } else {
                if ("postgres".equalsIgnoreCase(dbType)) {
                    createTblQry = getCreateTablePsql(tableName);
                } else if ("mssql".equalsIgnoreCase(dbType)) {
                    createTblQry = getCreateTableMssql(tableName);
                } else {
                    createTblQry = getCreateTableMySql(tableName);
                }
            }
            nfLogger.finer("NFRawDataWriter create Query :" + createTblQry);
        } catch (Exception ex) {
            ex.printStackTrace();
            createTblQry = null;
        }
        return createTblQry;
    }

    /**
     * The name is the definition's base name, the device ID and the time as yyyyMMddHHmmss, joined
     * by underscores.
     */
    public String getTableName(Long rID, long time) {
        String tblName = getNFTableDef().getTableName();
        return new StringBuilder(tblName).append(String.valueOf("_" + rID + "_")).append(getDateFormatString(new java.sql.Timestamp(time))).toString();
    }

    /**
     * Temp file name: data log file, row type, table ID, encoded device name and fileCount, joined
     * by underscores, with .txt.
     */
    public String getFileName(String rIP) {
        StringBuilder name = new StringBuilder(getNFTableDef().getDataLogFile() + "_");
        name.append(getNFTableDef().getRType() + "_").append(getNFTableDef().getId() + "_").append(to_string(rIP)).append("_").append(getFileCount()).append(".txt");
        return name.toString();
    }

    public final String to_string(String intaddr) {
        long result = 0;
        if (AWSRegion.getAWSRegionNameList().contains(intaddr)) {
            return intaddr;
        }
        if (intaddr.equals("-1")) {
            return "-1";
        }
        if (intaddr != null) {
            if (intaddr.indexOf(":") != -1) {
                return intaddr.replaceAll(":", "_");
            }
            String addr[] = intaddr.split("\\.");
            for (int i = 0, j = addr.length - 1; i < addr.length - 1; i++, j--) {
                // Each octet but the last is scaled by 256 to the power of its distance from the
                // end; the compound assignment turns the double from Math.pow back into a long.
                result += (Long.parseLong(addr[i]) * Math.pow(256, j));
            }
            result += Long.parseLong(addr[addr.length - 1]);
        }
        String res = new Long(result).toString();
        return res;
    }

    /**
     * Emits one DROP INDEX IF EXISTS per indexed column, named table_IDX plus the column index,
     * the same names getCreateIndexQryPSQL creates.
     */
    private String getDropIndexQryPSQL(String tblName, String routIP) {
        StringBuilder dropIndex = new StringBuilder();
        NFTableDef tbl = getNFTableDef();
        NFColumnDef[] cols = tbl.getTableColumns();
        long cindex = -1;
        for (int i = 0; i < cols.length; i++) {
            cindex = tbl.getColumnIndex(cols[i]);
            if (cindex != -1) {
                dropIndex.append(" DROP INDEX IF EXISTS ").append(tblName).append("_IDX").append(cindex).append(";");
            }
        }
        return dropIndex.toString();
    }

    /**
     * Emits one CREATE INDEX per column whose index number is not -1, named table_IDX plus that
     * number.
     */
    private String getCreateIndexQryPSQL(String tblName) {
        StringBuilder indexQry = new StringBuilder();
        NFTableDef tbl = getNFTableDef();
        NFColumnDef[] cols = tbl.getTableColumns();
        long cindex = -1;
        for (int i = 0; i < cols.length; i++) {
            cindex = tbl.getColumnIndex(cols[i]);
            if (cindex != -1) {
                indexQry.append(" CREATE INDEX ").append(tblName).append("_IDX").append(cindex).append(" ON ").append(tblName).append(" (" + cols[i].getName() + "); ");
            }
        }
        return indexQry.toString();
    }

    /**
     * Takes the definition's PostgreSQL create statement and replaces the base table name with the
     * new name.
     */
    private String getCreateTablePsql(String tableName) {
        String qry = getNFTableDef().getCreateTableQuery("PSQL");
        String tabName = getNFTableDef().getTableName();
        qry = NbaUtil.findAndReplace(qry, tabName, tableName);
        return qry;
    }

    private String getCreateTableMssql(String tableName) {
        String qry = getNFTableDef().getCreateTableQuery("MSSQL");
        String tabName = getNFTableDef().getTableName();
        qry = NbaUtil.findAndReplace(qry, tabName, tableName);
        return qry;
    }

    /**
     * Same replacement as the other dialects, with MyISAM table options appended.
     */
    private String getCreateTableMySql(String tableName) {
        String qry = getNFTableDef().getCreateTableQuery("MYSQL");
        String tabName = getNFTableDef().getTableName();
        qry = NbaUtil.findAndReplace(qry, tabName, tableName);
        StringBuilder sb = new StringBuilder(qry).append(" TYPE=MyISAM DELAY_KEY_WRITE=1 ;");
        return sb.toString();
    }

    private String getCreateTableVW(String tableName) {
        String qry = getNFTableDef().getCreateTableQuery("VW");
        String tabName = getNFTableDef().getTableName();
        qry = NbaUtil.findAndReplace(qry, tabName, tableName);
        return qry;
    }

    /**
     * Same insert as the other overload, but into the given meta table; dropAndCreateTable uses it
     * when the table definition changes.
     */
    private String getMetaTableInsertQuery(Long routId, NFMetaTable metaTbl, String tblName, long time) {
        StringBuilder qry = new StringBuilder();
        qry.append(" insert into ").append(metaTbl.getMetaTableName());
        qry.append(" (").append(metaTbl.getMetaColumns() + " )");
        qry.append(" values ( ");
        qry.append(time + "," + (-1) + ",'" + tblName + "'," + routId + " )");
        return qry.toString();
    }

    /**
     * Sets one column only where that same column is still -1 for the named table, so a row
     * already closed is left alone.
     */
    private String getUpdateTableTimeQuery(String tableName, String metaTable, long time, String colName) {
        StringBuilder query = new StringBuilder();;
        query.append(" update ").append(metaTable).append(" set " + colName + "=").append(time);
        query.append(" where " + colName + "=-1 and LOOKUP_TABLENAME='").append(tableName + "'");
        return query.toString();
    }

    /**
     * Closes the named table's open row in one update that writes both its start and end times.
     */
    private String getUpdateTableTimeQuery(String tableName, String metaTable, String startColName, long startIndex,
            String endColName, long endIndex) {
        StringBuilder query = new StringBuilder();
        query.append("update ").append(metaTable).append(" set ").append(startColName).append("=").append(startIndex)
                .append(", ").append(endColName).append("=").append(endIndex)
                .append(" where ").append(endColName).append("=-1 and LOOKUP_TABLENAME='").append(tableName).append("'");
        return query.toString();
    }

    /**
     * Updates START_INDEX of the named table only while its row is still open.
     */
    private String getStartIndexUpdateQuery(String tableName, String metaTable, String startColName, long startIndex,
            String endColName) {
        StringBuilder query = new StringBuilder();
        query.append("update ").append(metaTable).append(" set ").append(startColName).append("=").append(startIndex)
                .append(" where ").append(endColName).append("=-1 and LOOKUP_TABLENAME='").append(tableName).append("'");
        return query.toString();
    }

    /**
     * Sets the column on every row where it is still -1, closing all open tables of the meta table
     * at once.
     */
    private String getUpdateMetaTableTimeQuery(long time, String metaTable, String colName) {
        StringBuilder qry = new StringBuilder();
        qry.append(" update ").append(metaTable).append(" set " + colName + "=").append(time);
        qry.append(" where " + colName + "=-1");
        return qry.toString();
    }

    private String getDateFormatString(java.sql.Timestamp timestamp) {
        if (df == null) {
            df = new SimpleDateFormat("yyyyMMddHHmmss");
        }
        return df.format(timestamp);
    }

    /**
     * Appends one row and a newline to the current buffer, updates its flow time span and counts
     * it, all under appenLock so swapBuilder cannot swap in the middle.
     */
    private void addBuffer(RawStrBuilder custStrBldRef) {
        try {
            appenLock.lock();
            custStrBldLocal.append(custStrBldRef.getCharArrRef(), 0, custStrBldRef.getCharCount()).append("\n");
            setCustStrBldLocalMinMaxTime(custStrBldRef);
            flowCount++;
        } finally {
            appenLock.unlock();
        }
    }

    /**
     * flowCount is read before the increment, so 0 marks the first row since the last swap, which
     * sets the span; later rows widen it.
     */
    private void setCustStrBldLocalMinMaxTime(RawStrBuilder custStrBldRef) {
        if (flowCount < 1) {
            custStrBldLocal.setMinMaxFlowTime(custStrBldRef.getFlowTime());
        } else {
            custStrBldLocal.updateMinMaxFlowTime(custStrBldRef.getFlowTime());
        }
    }

    /**
     * Swaps buffers under appenLock, so later appends go to the other buffer while tempBuilder is
     * written. The swapped-out buffer's row count is added to the file count before flowCount is
     * reset, and isReset lets save queue the writer again.
     */
    public void swapBuilder() {
        RawStrBuilder loadBuilder = null;
        try {
            loadBuilder = custStrBldLocal;
            appenLock.lock();
            custStrBldLocal = tempBuilder;
            tempBuilder = loadBuilder;
            incrementFileFlowCount(flowCount); // incrementFileFlowCount right after the flowcount is set to tempBuilder
        } finally {
            // Done in finally, so the count and the queue flag reset even if the file count update
            // throws.
            flowCount = 0;
            isReset = true;
            appenLock.unlock();
        }
    }

    // Raw Data Loads
    private final ConcurrentLinkedQueue<String> rouIPQueue = new ConcurrentLinkedQueue<String>();

    /**
     * Takes a snapshot of the registered device names and loads each in turn; clearRawDumpQueue
     * from another thread empties the snapshot and so ends the pass early.
     */
    public void loadAllFiles() {
        rawDataLoader.logRawDataLoaderQueueInfo();
        rouIPQueue.clear();
        rouIPQueue.addAll(getRouterList().keySet());
        StringBuilder names = new StringBuilder();
        String rouIP = null;
        while ((rouIP = rouIPQueue.poll()) != null) {
            names.append(rouIP).append(",");
            dumptoDB(rouIP);
        }
        nfLogger.log(Level.INFO, "NFRawDataWriter loadAllFiles called for {0} ", names.toString());
    }

    public void setWLCwriter() {
        isWLCwriter = true;
    }

    /**
     * The next getMaxRowsCount call reads nfa.properties again.
     */
    public void resetRawSplitRowCount() {
        maxcount = 0;
        nfLogger.info("NFRawDataWriter resetRawSplitRowCount with count:" + maxcount);
    }

    public void clearRawDumpQueue() {
        nfLogger.info("NFRawDataWriter reInitializing tmpFiles, Clearing raw dump queue...");
        rouIPQueue.clear();
    }

    public void setRawDataLoader(RawDataLoader rawDataLoader) {
        this.rawDataLoader = rawDataLoader;
    }

    public RawDataLoader getRawDataLoader() {
        return rawDataLoader;
    }
    
    /**
     * Sets the write, load and table detail arrays to [now, now, 0]; called once when a writer is
     * registered.
     */
    private void initCurrFileAndTblDetArr() {
        long time = System.currentTimeMillis();
        // [0]:min time, [1]:max time, [2] count
        currFileDetArr = new long[] {time, time, 0};
        tempCurrFileDetArr = new long[] {time, time, 0};
        currTblDetArr = new long[] {time, time, 0};
    }
    
    /**
     * Overwrites the write array's span with the first batch's times; the row count is kept, since
     * swapBuilder has already added the batch's rows.
     */
    private void setFileMinMaxTime(long minTime, long maxTime) {
        currFileDetArr[0] =  minTime;
        currFileDetArr[1] =  maxTime;
        nfLogger.fine("currFileDetArr: setting first time for " + currFileName + " " + currFileDetArr[0] + " " + 
                currFileDetArr[1] + " " + sdf.format(new Date(currFileDetArr[0])) + " " + sdf.format(new Date(currFileDetArr[1]))); 
    }
    
    private void updateFileMinMaxTime(long minTime, long maxTime) {
        if (minTime < currFileDetArr[0]) {
            currFileDetArr[0] =  minTime;
        }
        if (maxTime > currFileDetArr[1]) {
            currFileDetArr[1] =  maxTime;
        }
    }
    
    private void incrementFileFlowCount(long count) {
        currFileDetArr[2] += count;
    }
    
    // reset the loaded file's details to the current time and a zero count
    private void resetTempFileDetArr() {
        long time = System.currentTimeMillis();
        tempCurrFileDetArr[0] =  time;
        tempCurrFileDetArr[1] =  time;
        tempCurrFileDetArr[2] = 0;
    }
    
    /**
     * Copies the loaded file's details into the table details, so a new table starts with the span
     * and count of its first file.
     */
    private void setTblDetArr() {
        currTblDetArr[0] = tempCurrFileDetArr[0];
        currTblDetArr[1] = tempCurrFileDetArr[1];
        currTblDetArr[2] = tempCurrFileDetArr[2];
        nfLogger.log(Level.FINE, "currTblDetArr: setting first time for this table, {0}", Arrays.toString(currTblDetArr));
    }    

    /**
     * Replaces the table details with values rebuilt from an existing Vectorwise table.
     */
    private void setTblDetArrForVW(long[] tblDetailArray) {
        currTblDetArr[0] = tblDetailArray[0];
        currTblDetArr[1] = tblDetailArray[1];
        currTblDetArr[2] = tblDetailArray[2];
        nfLogger.log(Level.INFO, "currTblDetArr: setting HighPerf time for this table, {0}", Arrays.toString(currTblDetArr));
    }    
    
    private long getTblRowCount() {
        return currTblDetArr[2];
    }

    /**
     * Widens the table span by the file span and adds the file's rows; e.g. table [1000, 2000,
     * 300] with file [1500, 2600, 50] becomes [1000, 2600, 350].
     */
    private void updateCurrTblDetails() {
        if (tempCurrFileDetArr[0] < currTblDetArr[0]) {
            currTblDetArr[0] = tempCurrFileDetArr[0];
        }
        if (tempCurrFileDetArr[1] > currTblDetArr[1]) {
            currTblDetArr[1] = tempCurrFileDetArr[1];
        }
        currTblDetArr[2] += tempCurrFileDetArr[2];
    }

    /**
     * Takes device IDs as strings. Removes the writer under the IP that NetFlowUtil maps from each
     * ID, then, for IDs in CloudFlowUtil's region map, the writer under the mapped value. A
     * non-numeric ID throws NumberFormatException.
     */
    public void removeRIPFromRawInstance(ArrayList routerIDList) {
        nfLogger.log(Level.FINER, "Before routerMap :" + Arrays.deepToString(routerMap.keySet().toArray()));
        for (int i=0; i< routerIDList.size(); i++) {
            routerMap.remove(NetFlowUtil.getIDVSIP().get(Long.parseLong((String)routerIDList.get(i))));
        }
        for (int i=0; i< routerIDList.size(); i++) {
            if (CloudFlowUtil.getInstance().getRegionVsIntfList().containsKey(Long.parseLong((String)routerIDList.get(i)))) {
                routerMap.remove(CloudFlowUtil.getInstance().getRegionVsIntfList().get(Long.parseLong((String)routerIDList.get(i))));
            }
        }
        nfLogger.log(Level.FINER, "After routerMap :" + Arrays.deepToString(routerMap.keySet().toArray()));
    }

    private long getTblPrevSplitTime() {
        return tblPrevSplitTime;
    }

    private void setTblPrevSplitTime(long tblPrevSplitTime) {
        this.tblPrevSplitTime = tblPrevSplitTime;
    }

    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Logs the table and loaded file details as raw numbers at finest level and as formatted times
     * at finer level.
     */
    private void logCurrFileAndTblDetails(String tag) {
        nfLogger.log(Level.FINEST, "{3}: TblName:{0}, TblInfo:{1}, FileInfo:{2}", 
                new Object[]{getCurrTableName(), Arrays.toString(currTblDetArr), Arrays.toString(tempCurrFileDetArr), tag});
        StringBuilder s1 = new StringBuilder(sdf.format(new Date(currTblDetArr[0])));
        s1.append(",").append(sdf.format(new Date(currTblDetArr[1]))).append(",").append(currTblDetArr[2]);
        StringBuilder s2 = new StringBuilder(sdf.format(new Date(tempCurrFileDetArr[0])));
        s2.append(",").append(sdf.format(new Date(tempCurrFileDetArr[1]))).append(",").append(tempCurrFileDetArr[2]);
        nfLogger.log(Level.FINER, "{3}: TblName:{0}, TblInfo:{1}, FileInfo:{2}", 
                    new Object[]{getCurrTableName(), s1.toString(), s2.toString(), tag});
    }
    
    // Note: same split rules for all routers currently
    private boolean isSplitTable(NFRawDataWriter writer, String routerIP, Long rID, boolean isVWDB) {
        // Checks three reasons in order and returns at the first match: 30 minutes since the last
        // split, the table's row count reaching getMaxRowsCount, or the loader still holding a
        // file of this device. The first and last apply only when the table is neither Cstore nor
        // Vectorwise. Example: with a split count of 1000000, a table at 1000000 rows splits on
        // its next load.
        long time = System.currentTimeMillis();
        // 1800000 == 30 mins
        if (!CstoreUtil.isCstoreRaw() && !isVWDB && (writer.getTblPrevSplitTime() + 1800000) <= time) {
            nfLogger.log(Level.INFO, "TableSplit: {0}-{1} : 30 min exceeded", new Object[]{rID.toString(), routerIP});
            return true;
        }
        if (writer.getTblRowCount() >= getMaxRowsCount(isVWDB)) {
            nfLogger.log(Level.INFO, "TableSplit: {0}-{1} : table row count {2} exceeded", new Object[]{rID.toString(), routerIP, writer.getTblRowCount()});
            return true;
        }
        // On a split the new file goes to a new table rather than the one with a pending file.
        if (!CstoreUtil.isCstoreRaw() && !isVWDB && rawDataLoader.isLoadingRaw(rID)) {
            nfLogger.log(Level.INFO, "TableSplit: {0}-{1} : RawLoader has file in queue for this router", new Object[]{rID.toString(), routerIP});
            return true;
        }
        return false;
    }

    // called only when there is a file to write, so isFirstTmpFileForCurrTable indicates a newly created table
    private void splitTable(NFRawDataWriter nfw, String routerIP, Long rID, boolean isVWDB, Statement stmt) throws SQLException {
        // A table that has not yet received a file is never split; its split clock starts now.
        if (nfw.isFirstTmpFileForCurrTable) {
            nfLogger.info("Writer isFirstTmpFileForCurrTable:true, skipping table split");
            // table created only when there is data to write so this will be min new table time
            nfw.setTblPrevSplitTime(System.currentTimeMillis());
            return;
        }
        if (!isSplitTable(nfw, routerIP, rID, isVWDB)) {
            return;
        }
        // Restarts the 30-minute clock for the new table.
        nfw.setTblPrevSplitTime(System.currentTimeMillis());
        String metaTblName = getNFMetaTable().getMetaTableName();
        String currtablename = nfw.getCurrTableName();
        // Closes the old table's meta row with the span recorded from its loaded files.
        String sqlQuery = getUpdateTableTimeQuery(currtablename, metaTblName, 
                START_INDEX, nfw.currTblDetArr[0], END_INDEX, nfw.currTblDetArr[1]);
        nfLogger.info("splitTable: Update Meta Query 11:" + sqlQuery);
        stmt.executeUpdate(sqlQuery);
        // The new table is named and started at the loaded file's min time, not at the current
        // time.
        String newTblName = nfw.getTableName(rID, nfw.tempCurrFileDetArr[0]);
        String newTblQuery = nfw.getCreateTableQuery(newTblName, isVWDB);
        nfLogger.info("splitTable: New Table Create Query 11:" + newTblQuery);
        if (newTblQuery != null) {
            nfw.isFirstTmpFileForCurrTable = true;
            // Here the meta row is inserted whatever executeUpdate returns.
            stmt.executeUpdate(newTblQuery);
            String updatemetaQry = getMetaTableInsertQuery(rID, newTblName, nfw.tempCurrFileDetArr[0]);
            nfLogger.info("splitTable: Metatable insert query 11:" + updatemetaQry);
            stmt.executeUpdate(updatemetaQry);
            nfw.setCurrTableName(newTblName);
            // The table details take the file's span and count; with the first-file flag set,
            // dumptoDB then finds equal start times and skips the START_INDEX update.
            nfw.setTblDetArr();
            if (isVWDB) {
                NetFlowUtil.addLock(newTblName);
                // On Vectorwise the table lock moves from the old table to the new one.
                NetFlowUtil.removeLock(currtablename);
            }
        }
    }

    /**
     * Inserts an underscore and the current milliseconds before the extension, e.g. name_1.txt
     * becomes name_1_<millis>.txt. Returns null when the path is not a regular file or the rename
     * fails.
     */
    private File renameFile(File file) {
        if ((file != null) && file.isFile()) {
            String fileName = file.getName();
            String newFileName = fileName.substring(0, fileName.lastIndexOf(".")) +
                    "_" + System.currentTimeMillis() + ".txt";
            File newFile = new File(file.getParentFile(), newFileName);
            nfLogger.log(Level.FINER, "Renaming file {0} to {1}", new Object[]{file.getName(), newFile.getPath()});
            if (file.renameTo(newFile)) {
                return newFile;
            }
            return null;
        } else {
            return null;
        }
    }
}
