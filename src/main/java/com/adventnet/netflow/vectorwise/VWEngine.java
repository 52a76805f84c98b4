/*
 * Runs and manages a Vectorwise database server through the Ingres JDBC driver and the scripts in
 * server.home/bin. A single instance from getInstance holds the connection settings, which
 * setVWConfig reads from nfa.properties and the VW_Connection table and passes on to VWDataSource;
 * start calls setVWConfig first. Scripts start and stop the server, create the database and vnode,
 * and bulk-load flow files into tables; each runs under a Worker thread that reports its exit
 * value. Maintenance runs CALL VECTORWISE statements for combine, log condense and log rotation. A
 * static out-of-memory flag set by checkOOM changes how the next rotated log is named and whether
 * it is kept.
 */
package com.adventnet.netflow.vectorwise;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * A singleton: the constructor is private, so every caller shares the settings, flags and rotation
 * list held by the one instance that getInstance creates.
 */
public class VWEngine {

    // Common connection Params
    private String host = "localhost";
    /**
     * Used in every JDBC URL built here (iidbdb, imadb) and passed to VWDataSource. setVWConfig
     * sets it to 0 for a client install, and a VW_PORT value from the table then overrides it.
     */
    private long portNo = 27839; //vwdbPort
    private String dbName = "netflow";
    private String user = "";
    private String password = "";
    /**
     * Stays empty until setVWConfig finds VW_VNODE in the table. It is passed as the vnode
     * argument to the remote load and remote optimize scripts, and to checkVNode when
     * checkVectorwise tests a remote server.
     */
    private String vnode = "";

    /**
     * Defaults to true and is changed only by the isVWCompleteInstall key in nfa.properties. When
     * false, setVWConfig blanks the host and credentials before the table overrides them, and
     * start skips database creation.
     */
    boolean isVWCompleteInstall = true;
    /**
     * Static but reassigned by setVWConfig from the host value. It selects the local or the remote
     * scripts in executeVWLoad and optimizeDB, and the log-size and rotation methods return early
     * when it is false.
     */
    public static boolean localDB = true;
    /**
     * Returned by getRecordCount when the count query yields no row.
     */
    public static long maxRowCount = 40000000;
    /**
     * Changed only through setIsVWDB. checkOOM ignores every line while it is false. The local
     * variable of the same name in start does not touch this field.
     */
    private static boolean isVWStarted = false;

    /**
     * confailexcep and dbdownexcep are only read through getters in this class. clientdown is
     * written by checkVectorwise for a remote host, and dbfailedlibaio only through
     * setDBFailedLib.
     */
    boolean confailexcep = false;
    boolean dbdownexcep = false;
    boolean clientdown = false;
    boolean dbfailedlibaio = false;

    private static VWEngineLogger vwLogger = VWEngineLogger.getInstance();
    Logger sysout = Logger.getLogger("systemprint");

    /**
     * Chooses between the .bat and .sh form of each script and switches the relative path
     * arguments to backslashes.
     */
    public static boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
    private static VWEngine vwEngineOne = null;
    private static final Logger PERFLOGGER = Logger.getLogger("com.adventnet.netflow.RawPerf");

    private boolean isCombinePDT = false;

    /**
     * Counts failed loads across all executeVWLoad calls in this JVM. Only the failure seen while
     * it is still 0 copies the load file to logFileLoc, so RawFile.txt holds the first failing
     * file of the run.
     */
    private static long count = 0L;
    private static String logFileLoc = System.getProperty("server.home") + File.separator + "logs" + File.separator + "RawFile.txt";
    /**
     * In milliseconds; 180000 is three minutes. The constructor re-reads it from the
     * fileMaxWaitTime property. It bounds the wait in executeVWLoad, optimizeDB and vwinfo, but
     * not in executeService.
     */
    private static long fileMaxWaitTime = 180000;

    /**
     * The working directory for every script run here. Relative arguments such as ../tmp/ and
     * ../logs/ are resolved against it, so files must sit in the sibling folders of bin.
     */
    public File workBinDir = new File(System.getProperty("server.home") + File.separator + "bin");

    /**
     * Read once at class load. When false, checkOOM does nothing, so the out-of-memory flag never
     * gets set.
     */
    private static boolean isVWManualCondenseEnabled = Boolean.parseBoolean(System.getProperty("VWManualCondenseEnabled", "false"));

    /**
     * Read once per instance. optimizeDB returns without running anything unless this is true.
     */
    private boolean isVWoptimizeTableOnSplit = Boolean.parseBoolean(System.getProperty("VWoptimizeTableOnSplit", "false"));
    /**
     * Both files are resolved in the constructor and only their lengths are read, for size logging
     * and the rotation decision.
     */
    private File vwTransLOGFile = null;
    private File vectorwiseLogFile = null;
    /**
     * Compared in bytes against the length of vectorwise.log; the default 536870912 bytes is 512
     * MB.
     */
    private double vectorwiseLogRotateSize = Double.parseDouble(System.getProperty("VWLogRotateSize", "536870912")); //512 MB
    /**
     * Supplies the yyyyMMdd_HHmmss stamp in rotated log names.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * Rotated log names in the order this JVM created them. The list lives only in memory, and
     * deleteOldVectorwiseLog trims it from the front.
     */
    private List<String> vectorwiseLogFileNames = new ArrayList<String>();
    /**
     * Number of rotated logs kept; the default is 3.
     */
    private long vectorwiseLogCount = Long.parseLong(System.getProperty("VWLogCount", "3"));
    /**
     * Set by checkOOM and cleared by swapVectorwiseLog after a rotation succeeds. While set, the
     * next rotated log gets the OOM prefix that deleteOldVectorwiseLog never deletes.
     */
    public static boolean vectorwiseOOM = false;

    /**
     * Assigned only in the constructor, so static methods that log through it, such as
     * vwperfPrintProcess and checkOOM, depend on getInstance having run first.
     */
    private static Logger vwPerfLogger = null; //com.adventnet.netflow.VectorwisePerf

    /**
     * NetFlowUtil.dbName must already be set, because getTransVWLOGfile lower-cases it while
     * building the WAL path. The constructor also re-reads the wait time and combine properties
     * and logs the resolved file locations.
     */
    private VWEngine() {
        dbName = NetFlowUtil.dbName;
        vwLogger.write("Vectorwise db name : " + dbName);

        isCombinePDT = Boolean.parseBoolean(System.getProperty("isCombinePDT", "false"));
        vwLogger.write("isCombinePDT " + isCombinePDT);
        fileMaxWaitTime = Long.parseLong(System.getProperty("fileMaxWaitTime", "180000"));
        vwLogger.write("VWload fileMaxWaitTime : " + fileMaxWaitTime);

        vwPerfLogger = Logger.getLogger("com.adventnet.netflow.VectorwisePerf");
        vwPerfLogger.info("isVWManualCondenseEnabled:" + isVWManualCondenseEnabled + " isVWoptimizeTableOnSplit:" + isVWoptimizeTableOnSplit);
        vwTransLOGFile = getTransVWLOGfile();
        vwPerfLogger.info("VW Transaction LOG file location :" + vwTransLOGFile.getAbsolutePath());
        vectorwiseLogFile = getVectorwiseLogfile();
        vwPerfLogger.info("VW log file location :" + vectorwiseLogFile.getAbsolutePath());
        vwPerfLogger.info("vectorwise.log rotate max size set to " + getKiloMegaBytesWithBinaryPrefix(vectorwiseLogRotateSize));
    }

    /**
     * Returns an existing instance without taking the lock. Otherwise the second null check, made
     * inside the class lock, lets only one of several racing threads run the constructor.
     */
    public static VWEngine getInstance() {
        if (vwEngineOne != null) {
            return vwEngineOne;
        }
        synchronized (VWEngine.class) {
            if (vwEngineOne == null) {
                vwEngineOne = new VWEngine();
            }
        }
        return vwEngineOne;
    }

    public boolean isCombinePDT() {
        return isCombinePDT;
    }

    public static boolean isVWDB() {
        return isVWStarted;
    }

    /**
     * Writes the static flag that all callers share and that gates checkOOM.
     */
    public void setIsVWDB(boolean st) {
        isVWStarted = st;
    }

    public boolean isConFailExcep() {
        return confailexcep;
    }

    public boolean isDBDownExcep() {
        return dbdownexcep;
    }

    public boolean isClientDown() {
        return clientdown;
    }

    public String getVNodeName() {
        return vnode;
    }

    public static boolean isVWLocalDB() {
        return localDB;
    }

    public String getDBName() {
        return dbName;
    }

    public void setDBFailedLib(boolean val) {
        dbfailedlibaio = val;
    }

    public boolean getDBFailedLib() {
        return dbfailedlibaio;
    }

    /**
     * Steps in order: read nfa.properties, blank the host and credentials for a client install,
     * let each non-null VW_Connection value override them, push the result to VWDataSource, then
     * derive localDB. If nfa.properties is missing, the table is not read and the field defaults
     * stay. Any exception is printed and skips all the remaining steps, including localDB.
     */
    public void setVWConfig() {
        try {
            File confFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfa.properties");
            if (confFile.exists()) {
                Properties p = new Properties();
                p.load(new FileInputStream(confFile));

                if (p.getProperty("isVWCompleteInstall") != null) {
                    isVWCompleteInstall = Boolean.parseBoolean(p.getProperty("isVWCompleteInstall"));
                }
                // With the host left empty, checkJDBCConnection skips its query and reports the
                // server as unreachable.
                if (!isVWCompleteInstall) {
                    this.host = "";
                    this.portNo = 0;
                    this.user = "";
                    this.password = "";
                }

                // A key that is absent or null in the map keeps the value set above, so an empty
                // table leaves the defaults or the blanked client values in place.
                Map<String, String> vwConDetMap = getVWConnectionDetails();
                if (vwConDetMap.get("VW_HOST") != null) {
                    this.host = vwConDetMap.get("VW_HOST");
                }
                if (vwConDetMap.get("VW_PORT") != null) {
                    this.portNo = Long.parseLong(vwConDetMap.get("VW_PORT"));
                }
                if (vwConDetMap.get("VW_USERNAME") != null) {
                    this.user = vwConDetMap.get("VW_USERNAME");
                }
                if (vwConDetMap.get("VW_PWD") != null) {
                    this.password = vwConDetMap.get("VW_PWD");
                }
                if (vwConDetMap.get("VW_VNODE") != null) {
                    this.vnode = vwConDetMap.get("VW_VNODE");
                }

            }

            // Reached only if the file and table steps did not throw. From here VWDataSource
            // connections use these values.
            setConnectionConfig(this.host, this.portNo, this.user, this.password);

            if (this.localDB = (this.host.equals("localhost") || this.host.equals("127.0.0.1"))) {
                vwLogger.write("<=====VectorWise : Using a local DataBase=====>");
            } else {
                vwLogger.write("<=====VectorWise : Using a remote DataBase=====>");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every VW_Connection row but uses only the first. With no rows it returns an empty map,
     * which setVWConfig treats as no overrides. VW_PORT is read as a Long and stored as its
     * decimal text.
     */
    public Map<String, String> getVWConnectionDetails() throws DataAccessException {
        Map<String, String> vwConDetMap = new HashMap<String, String>();

        SelectQuery selQry = new SelectQueryImpl(new Table("VW_Connection"));
        selQry.addSelectColumn(new Column("VW_Connection", "*"));

        DataObject dObj = DataAccess.get(selQry);
        Iterator iter = dObj.getRows("VW_Connection");
        if (iter.hasNext()) {
            Row row = (Row) iter.next();
            vwConDetMap.put("VW_HOST", (String) row.get("VW_HOST"));
            vwConDetMap.put("VW_PORT", ((Long) row.get("VW_PORT")).toString());
            vwConDetMap.put("VW_USERNAME", (String) row.get("VW_USERNAME"));
            vwConDetMap.put("VW_PWD", (String) row.get("VW_PWD"));
            vwConDetMap.put("VW_VNODE", (String) row.get("VW_VNODE"));
        }

        return vwConDetMap;
    }

    /**
     * Updates the first VW_Connection row if one exists, otherwise adds a new one, then writes it
     * through DataAccess.update. vwPort must parse as a long; Long.valueOf throws before any
     * column is written or the database touched.
     */
    public void updateVWConnectionDetails(String vwHost, String vwPort, String vwUserName, String vwPwd, String vwVNode)
            throws DataAccessException {

        SelectQuery selQry = new SelectQueryImpl(new Table("VW_Connection"));
        selQry.addSelectColumn(new Column("VW_Connection", "*"));

        DataObject dObj = DataAccess.get(selQry);

        boolean isNewRow = true;
        Row row = null;
        Iterator iter = dObj.getRows("VW_Connection");
        if (iter.hasNext()) {
            row = (Row) iter.next();
            isNewRow = false;
        } else {
            row = new Row("VW_Connection");
        }
        row.set("VW_HOST", vwHost);
        row.set("VW_PORT", Long.valueOf(vwPort));
        row.set("VW_USERNAME", vwUserName);
        row.set("VW_PWD", vwPwd);
        row.set("VW_VNODE", vwVNode);

        if (isNewRow) {
            dObj.addRow(row);
        } else {
            dObj.updateRow(row);
        }
        DataAccess.update(dObj);

    }

    public boolean isVWCompleteInstall() {
        return this.isVWCompleteInstall;
    }

    /**
     * Any failure from VWDataSource is printed and swallowed, so setVWConfig carries on as if the
     * pool were configured.
     */
    private void setConnectionConfig(String host, long portNo, String user, String password) {
        try {
            VWDataSource.getInstance().setConnectionConfig(host, portNo, user, password, dbName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes login and connection commands for vnodeName into VWcrtnod.txt in bin, then runs the
     * VWcreatevnode script with the file name, vnode name and database name. A null host is
     * replaced by this machine's host name, and the port is fixed at 27832. Returns true only when
     * the script exits with 0, and the command file is deleted either way.
     */
    public boolean createVNode(String host, String user, String password, String vnodeName) {
        long vnodePortNo = 27832; //vdaPort
        File vnodefile = null;
        BufferedWriter bw = null;
        boolean isSuccess = false;
        try {
            if(host==null) host = InetAddress.getLocalHost().getHostName();
            vnodefile = new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "VWcrtnod.txt");
            // The old file is removed so the four lines below make up the whole file.
            if (vnodefile.exists()) {
                vnodefile.delete();
            }
            vnodefile.createNewFile();
            bw = new BufferedWriter(new FileWriter(vnodefile));
            // The destroy commands come before the create commands, so an existing definition
            // under the same name is removed before the new login and connection are defined.
            bw.write("destroy global login " + vnodeName);
            bw.newLine();
            bw.write("destroy global connection " + vnodeName + " * * *");
            bw.newLine();
            bw.write("create global login " + vnodeName + " " + user + " " + password);
            bw.newLine();
            bw.write("create global connection " + vnodeName + " " + host + " tcp_ip " + vnodePortNo);
            bw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only the bare file name is passed, because executeService runs the script with
        // workBinDir, the folder holding VWcrtnod.txt, as its working directory. If writing failed
        // above, the script still runs against whatever file exists.
        ArrayList<String> cmdList = isWindows
                ? new ArrayList<String>(Arrays.asList((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VWcreatevnode.bat"), vnodefile.getName(), vnodeName, this.getDBName()))
                : new ArrayList<String>(Arrays.asList((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VWcreatevnode.sh"), vnodefile.getName(), vnodeName, this.getDBName()));
        ProcessBuilder pb = new ProcessBuilder(cmdList);
        long exitValue = executeService(pb);
        if (exitValue == 0) {
            vwLogger.write("VectorWise VNode Creation is successfull");
            isSuccess = true;
        } else {
            vwLogger.write("VectorWise VNode creation failed, exitValue: " + exitValue);
        }
        if (vnodefile != null && vnodefile.exists()) {
            vnodefile.delete();
        }
        return isSuccess;
    }

    /**
     * Tests a vnode end to end. It connects straight to hostnm:port, recreates a one-column table,
     * writes a three-line file to tmp, loads it through the remote load script and vnode, and
     * counts the rows. It succeeds only when the count is exactly 3; if the load brings in 2
     * lines, or the script fails, it returns false.
     */
    public boolean checkVNode(String hostnm, String port, String uname, String pwd, String vnodeName) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        File loadFile = null;
        BufferedWriter bw = null;
        BufferedReader br1 = null;
        BufferedReader br2 = null;
        Process p = null;
        String err1 = null;
        String err = null;
        boolean isSuccess = false;
        try {
            Class.forName("com.ingres.jdbc.IngresDriver").newInstance();
            con = DriverManager.getConnection("jdbc:ingres://" + hostnm + ":" + port + "/" + this.getDBName(), uname, pwd);
            // Dropping and recreating vnodetest means the count below sees only rows loaded by
            // this run.
            DBQueryUtil.getInstance().executePreparedStmt(con, stmt, "drop table if exists vnodetest", null);
            DBQueryUtil.getInstance().executePreparedStmt(con, stmt, "create table vnodetest(testfield varchar(100))", null);

            loadFile = new File(System.getProperty("server.home") + File.separator + "tmp" + File.separator + "vnodetest.txt");
            if (loadFile.exists()) {
                loadFile.delete();
            }
            loadFile.createNewFile();

            bw = new BufferedWriter(new FileWriter(loadFile));

            bw.write("field1");
            bw.newLine();
            bw.write("field2");
            bw.newLine();
            bw.write("field3");
            bw.newLine();
            bw.flush();
            // The file is closed before the script starts, so all three lines are on disk when the
            // load reads them.
            bw.close();

            // The paths are relative to bin: the data file is in ../tmp and the script writes its
            // errors to ../logs/VWVnodeErr.txt. Windows gets backslash separators.
            ArrayList<String> cmdList = isWindows
                    ? new ArrayList<String>(Arrays.asList((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VWremoteload.bat"), "vnodetest", this.getDBName(), "..\\tmp\\" + loadFile.getName(), vnodeName, "..\\logs\\VWVnodeErr.txt"))
                    : new ArrayList<String>(Arrays.asList((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VWremoteload.sh"), "vnodetest", this.getDBName(), "../tmp/" + loadFile.getName(), vnodeName, "../logs/VWVnodeErr.txt"));
            ProcessBuilder pb = new ProcessBuilder(cmdList);
            pb.directory(getInstance().workBinDir);
            pb.redirectErrorStream(true);
            p = pb.start();
            br1 = new BufferedReader(new InputStreamReader(p.getInputStream()));
            br2 = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            // Standard error is merged into standard output, so a full error pipe cannot stall
            // the child while standard output is read to its end; it all goes to the log.
            while (((err = br1.readLine()) != null) || ((err1 = br2.readLine()) != null)) {
                if (err != null) {
                    VWEngine.vwLogger.write(err);
                }
                if (err1 != null) {
                    VWEngine.vwLogger.write(err1);
                }
            }

            // Waits for the script to exit after its output reaches end of stream, so the load is
            // finished before the rows are counted.
            p.waitFor();

            if (stmt != null) {
                stmt.close();
            }
            // The success test is this count. A load that exits with 0 but inserts a different
            // number of rows still fails the check.
            stmt = con.prepareStatement("select count(*) from vnodetest");
            rs = stmt.executeQuery();
            if (rs.next() && rs.getLong(1) == 3) {
                isSuccess = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The test table is dropped only when stmt is non-null, which happens once the count
            // statement has been prepared. The rest closes the process, JDBC objects and readers
            // and deletes the temporary file; an exception in any step skips the steps after it.
            try {
                if (stmt != null) {
                    DBQueryUtil.getInstance().executePreparedStmt(con, stmt, "drop table if exists vnodetest", null);
                }
                if (p != null) {
                    p.destroy();
                }
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
                if (br1 != null) {
                    br1.close();
                }
                if (br2 != null) {
                    br2.close();
                }
                if (loadFile.exists()) {
                    loadFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    /**
     * Tests the pooled connection from VWDataSource with a trivial query and logs the outcome. A
     * null or empty host, such as a client install with no table row, skips the query and returns
     * false. If getVWConnection returns null, the exception is caught and the result is false.
     */
    public boolean checkJDBCConnection() {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isReachable = false;
        try {
            if (host != null && !"".equals(host)) {
                con = getVWConnection();
                stmt = con.prepareStatement("select user");
                rs = stmt.executeQuery();
                isReachable = rs.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (isReachable) {
                vwLogger.write("<=========Vectorwise JDBC Connection succeed with netflow db=========>");
            } else {
                vwLogger.write("<=========Vectorwise JDBC Connection failed with netflow db=========>");
            }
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
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isReachable;
    }

    /**
     * Ten attempts spaced one second apart, so isStarted waits a little over ten seconds at most,
     * plus the time each connection attempt takes.
     */
    private static long startDBChk = 10; //second
    /**
     * Polls isVectStarted with the current host and credentials until one attempt connects or the
     * attempts run out.
     */
    public boolean isStarted() {
        long count = startDBChk;
        boolean isStarted = false;
        while (count > 0) {
            if (isVectStarted(this.host, this.user, this.password)) {
                isStarted = true;
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            count--;
        }
        return isStarted;
    }

    /**
     * Sequence: load the config, run VWstartdb (with the argument client for a remote server), and
     * poll. If the server is still down, stop it, wait five seconds, run the start script again
     * and poll once more, ignoring that result. Then create the database if a complete install
     * lacks it. Only the final JDBC check decides the return value and sets ISVWRUNNING to true;
     * the script exit code only picks which message is logged.
     */
    public boolean start() {
        boolean newNetflowDB = false;
        boolean isVWStarted = false;
        setVWConfig();
        // For a local server an empty string is still passed as the script argument.
        String clientStr = isVWLocalDB() ? "" : "client";
        ArrayList<String> cmdList = isWindows
                ? new ArrayList<String>(Arrays.asList((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VWstartdb.bat"), clientStr))
                : new ArrayList<String>(Arrays.asList((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VWstartdb.sh"), clientStr));
        ProcessBuilder pb = new ProcessBuilder(cmdList);
        boolean isVWDBStarted = (executeService(pb) == 0);
        if(!isStarted()) {
            vwLogger.write("Initial startup failed. going to stop and start again...");
            stop();
            try {
                Thread.sleep(5 * 1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            isVWDBStarted = (executeService(pb) == 0);
            isStarted();
        }
        if (isVWCompleteInstall) {
            vwLogger.write("<=========VectorWise Complete Installation========>");
            // isNetFlowDBExists also returns false when the catalog query fails, so an unreachable
            // server leads here to a creation attempt.
            if (!isNetFlowDBExists(this.host, this.user, this.password)) {
                newNetflowDB = getInstance().createNetFlowDB(this.localDB);
            }
        } else {
            vwLogger.write("<=========VectorWise Client Installation========>");
        }
        if (checkJDBCConnection()) {
            isVWStarted = true;
            updateVWRunning(true);
            if (!isVWDBStarted) {
                vwLogger.write("<=========HPRE Running Already========>");
            } else {
                sysout.info("<=========HPRE started successfully========>");
            }
        }
        return isVWStarted;
    }

    /**
     * Runs the VWstopdb script and marks ISVWRUNNING false only when it exits with 0. A failed
     * stop leaves the stored flag unchanged.
     */
    public void stop() {
        ArrayList<String> cmdList = isWindows
                ? new ArrayList<String>(Arrays.asList((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VWstopdb.bat")))
                : new ArrayList<String>(Arrays.asList((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VWstopdb.sh")));
        ProcessBuilder pb = new ProcessBuilder(cmdList);
        if (executeService(pb) == 0) {
            updateVWRunning(false);
            vwLogger.write("<=====VectorWise Database Stopped=======>");
        }
    }

    /**
     * Connects to the imadb database on the configured host, port and credentials and runs
     * ima_drop_all_sessions. Errors are only printed, and the connection is closed in every case.
     */
    public void dropSessions() {
        Connection con = null;
        try {
            vwLogger.write("Going to drop sessions...");
            con = DriverManager.getConnection("jdbc:ingres://" + host + ":" + portNo + "/" + "imadb", this.user, this.password);
            con.setAutoCommit(false);
            con.createStatement().execute("EXECUTE PROCEDURE ima_drop_all_sessions");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Connects to iidbdb on portNo and runs a trivial query. It returns true as soon as the query
     * executes, without reading a row; any exception gives false. The finally block closes the
     * resources even after the early return.
     */
    public boolean isVectStarted(String hname, String uname, String pwd) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isExists = false;
        try {
            con = DriverManager.getConnection("jdbc:ingres://" + hname + ":" + portNo + "/" + "iidbdb", uname, pwd);
            stmt = con.prepareStatement("select user");
            rs = stmt.executeQuery();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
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
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isExists;
    }

    /**
     * Looks up this dbName in iidatabase through iidbdb. True only when a row is found. Connection
     * or query errors give false, the same answer as a missing database.
     */
    public boolean isNetFlowDBExists(String hname, String uname, String pwd) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isExists = false;
        try {
            con = DriverManager.getConnection("jdbc:ingres://" + hname + ":" + portNo + "/" + "iidbdb", uname, pwd);
            stmt = con.prepareStatement("select own from iidatabase where name= ? ");
            stmt.setString(1, this.getDBName());
            rs = stmt.executeQuery();
            if (rs.next()) {
                isExists = true;
                vwLogger.write("DataBase " + this.getDBName() + " already exists");
            }
        } catch (Exception e) {
            e.printStackTrace();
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
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isExists;
    }

    /**
     * For a remote server it only logs that the database must be created there and returns false.
     * Locally it runs VWcreatedb with the database name, and returns true only on exit code 0.
     */
    public boolean createNetFlowDB(boolean islocaldb) {
        if (!islocaldb) {
            vwLogger.write("<=========Vectorwise : Remote machine " + this.getDBName() + " database not exist. Need to create it. Please...=========>");
            return false;
        }
        ArrayList<String> cmdList = isWindows
                ? new ArrayList<String>(Arrays.asList((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VWcreatedb.bat"), this.getDBName()))
                : new ArrayList<String>(Arrays.asList((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VWcreatedb.sh"), this.getDBName()));
        ProcessBuilder pb = new ProcessBuilder(cmdList);
        if (executeService(pb) == 0) {
            vwLogger.write("<=========VectorWise Database(" + this.getDBName() + ") Creation Sucessfull=========>");
            return true;
        }
        return false;
    }

    /**
     * Sets the caller's builder to run in workBinDir, replacing any directory set before, then
     * starts it. Joins the Worker with no time limit, so the call blocks until the Worker ends.
     * Returns -1 if the process cannot be started or anything before the exit value throws. The
     * process is destroyed afterwards in every case.
     */
    public long executeService(ProcessBuilder pb) {
        Process process = null;
        Worker worker = null;
        long exitValue = -1;
        try {            
            pb.directory(this.workBinDir);
            process = pb.start();
            worker = new Worker(process);
            worker.start();
            worker.join();
            exitValue = worker.getExitValue();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return exitValue;
    }

    /**
     * Returns null when VWDataSource fails. Callers that use the result at once end in their own
     * catch blocks.
     */
    public Connection getVWConnection() {
        try {
            return VWDataSource.getInstance().getVWConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when the catalog query ran and found no table of that name. A query failure
     * returns false, so a failed check blocks table creation. The name is lower-cased before the
     * lookup.
     */
    public boolean isNotTableExists(String tableName) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean allowCreation = false;
        String qry = "SELECT table_name from iitables where table_name = ?";
        try {
            con = getVWConnection();
            stmt = con.prepareStatement(qry);
            stmt.setString(1, tableName.toLowerCase());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                allowCreation = true;
            } else {
                vwLogger.write("Table " + tableName + " already exists in database");
            }

        } catch (Exception e) {
            e.printStackTrace();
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
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return allowCreation;
    }

    /**
     * The table name is joined into the SQL text, because JDBC parameters can bind values but not
     * identifiers. Returns the count, maxRowCount if no row comes back, and 0 if connecting or the
     * query fails.
     */
    public long getRecordCount(String tableName) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String query = "select count(*) from " + tableName;
        long count = 0L;
        try {
            con = getVWConnection();
            stmt = con.prepareStatement(query);
            rs = stmt.executeQuery();
            if (rs.next()) {
                count = rs.getLong(1);
            } else {
                count = VWEngine.maxRowCount;
            }

        } catch (Exception e) {
            e.printStackTrace();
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
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Forwards with a null rIP, and then with isDPI and isOffline both false, so the file is
     * expected under ../tmp/.
     */
    public void executeVWLoad(String fPath, String tableName) {
        executeVWLoad(new File(fPath), tableName, null);
    }

    public void executeVWLoad(File loadFile, String tableName, String rIP) {
        executeVWLoad(loadFile, tableName, rIP, false, false);
    }

    /**
     * Holds the table's write lock from NetFlowUtil for the whole load. It builds the file's path
     * relative to bin, runs the local or remote load script, and waits up to fileMaxWaitTime. A
     * missing or non-zero exit value counts as a failure: it is logged, the first failing file of
     * the run is copied, the process is killed and a health check runs. Only loadFile's name is
     * used, so the caller must already have placed the file in the folder picked below.
     */
    public void executeVWLoad(File loadFile, String tableName, String rIP, boolean isDPI, boolean isOffline) {
        Process p = null;
        ReentrantReadWriteLock lock = null;
        vwLogger.write("===Loading: " + loadFile.getName() + " file to " + tableName + "===");
        try {
            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(this.workBinDir);
            lock = NetFlowUtil.writeLock(tableName);
            String filePath = null;
            // Each error log is named after the current thread, so loads on different threads
            // write separate files.
            String errorLog = "../logs/VWerr" + Thread.currentThread().getName() + ".txt";
            if (isDPI) {
                if (isOffline) {
                    filePath = tableName.contains("HTTP") ? "../DPI/TEMPOffline/http/" : "../DPI/TEMPOffline/DPI/";
                } else {
                    filePath = tableName.contains("HTTP") ? "../DPI/TEMP/http/" : "../DPI/TEMP/DPI/";
                }
            } else {
                filePath = "../tmp/";
            }
            if (isWindows) {
                // In replaceAll the replacement "\\\\" is the regex text for one literal
                // backslash, so ../tmp/ becomes ..\tmp\.
                filePath = filePath.replaceAll("/", "\\\\");
                errorLog = errorLog.replaceAll("/", "\\\\");
            }
            filePath += loadFile.getName();
            if (localDB) {
                if (isWindows) {
                    // Only the local Windows branch passes the credentials, through the VWUserName
                    // and VWUserPassword environment variables. The other branches pass none.
                    pb.command(new ArrayList(Arrays.asList(((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VW_load.bat")), tableName, this.getDBName(), filePath, errorLog)));
                    Map<String, String> envMap = pb.environment();
                    envMap.put("VWUserName", this.user);
                    envMap.put("VWUserPassword", this.password);
                } else {
                    pb.command(new ArrayList(Arrays.asList(((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VW_load.sh")), tableName, this.getDBName(), filePath, errorLog)));
                }
            } else {

                if (isWindows) {
                    pb.command(new ArrayList(Arrays.asList(((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VWremoteload.bat")), tableName, this.getDBName(), filePath, this.vnode, errorLog)));
                } else {
                    pb.command(new ArrayList(Arrays.asList(((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VWremoteload.sh")), tableName, this.getDBName(), filePath, this.vnode, errorLog)));
                }
            }
            p = pb.start();
            Worker worker = new Worker(p);
            worker.start();
            Long exVal = null;
            try {
                // The timed join returns after at most fileMaxWaitTime milliseconds even if the
                // script is still running. Whatever getExitValue gives then is judged below, where
                // null or non-zero means failure.
                worker.join(fileMaxWaitTime);
                exVal = worker.getExitValue();

                if(exVal == null || !exVal.equals(0L)) {
                    vwLogger.write("No of time File has not been dumped:" + count);
                    // Only the first failure of the JVM run copies its load file to RawFile.txt;
                    // later failures only log the running count.
                    if (count == 0L) {
                        copyFile(loadFile, new File(logFileLoc));
                    }
                    count++;
                }

            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } finally {
                //need to kill the process if some exception occurs or the process doesn't return the exit value
                if(exVal == null || !exVal.equals(0L)) {
                    // A failed or still-running load process is killed here. A process that exited
                    // with 0 is left alone.
                    p.destroy();
                }
            }

            // Also runs while clientdown is still true from an earlier check, so a remote vnode is
            // re-tested on every load until checkVNode succeeds.
            if(exVal == null || !exVal.equals(0L) || this.clientdown) {
                checkVectorwise();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releases the table's write lock on every exit path once it was obtained. If
            // NetFlowUtil.writeLock throws, lock stays null and there is nothing to release.
            if(lock != null) {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * Copies in 1 KB chunks and truncates dest first, so each call replaces the whole destination
     * file. Both streams are closed even when a read or write throws.
     */
    private void copyFile(File source, File dest) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            long bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, (int) bytesRead);
            }
        } finally {
            if(input != null) {
                input.close();
            }
            if(output != null) {
                output.close();
            }
        }
    }

    /**
     * Returns at once and drains the stream on its own thread until end of stream. Each line is
     * written to the engine log and checked for an out-of-memory message. A null stream starts no
     * thread.
     */
    public static void printProcess(final InputStream inpStr) {

        if (inpStr == null) {
            return;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                BufferedReader br = null;
                String line = null;
                try {
                    br = new BufferedReader(new InputStreamReader(inpStr));
                    while ((line = br.readLine()) != null) {
                        vwLogger.write(line);
                        // The line is lower-cased first, so Memory or MEMORY in script output also
                        // matches the lower-case test in checkOOM.
                        checkOOM(line.toLowerCase());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Same draining as printProcess, but the lines go to the perf logger and are not checked for
     * out-of-memory messages.
     */
    public static void vwperfPrintProcess(final InputStream inpStr) {

        if (inpStr == null) {
            return;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                BufferedReader br = null;
                String line = null;
                try {
                    br = new BufferedReader(new InputStreamReader(inpStr));
                    while ((line = br.readLine()) != null) {
                        vwPerfLogger.info(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (br != null) {
                            br.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }
    
    

    private void checkVectorwise() {
        Connection tcon = null;
        if ("localhost".equalsIgnoreCase(this.host)) {
            try {
                tcon = getVWConnection();
                if (tcon != null) {
                    tcon.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (tcon != null) {
                        tcon.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            this.clientdown = !checkVNode(this.host, Long.toString(this.portNo), this.user, this.password, this.vnode);
        }
    }

    /**
     * Writes the text true or false as PARAMVALUE of the ISVWRUNNING row. The list order matches
     * the placeholders: the value first, then the parameter name.
     */
    public void updateVWRunning(boolean status) {
        String updateQry = "update System_Properties set PARAMVALUE = ? where PARAMETER = ?";
        LinkedList whereCri = new LinkedList();
        whereCri.add(String.valueOf(status));
        whereCri.add("ISVWRUNNING");
        DBQueryUtil.getInstance().executeUpdate(updateQry, whereCri);
    }

    /**
     * Runs a combine on a pooled connection. A SQLException message goes to checkOOM, so a memory
     * failure can set the flag that names the next rotated log.
     */
    public void combinePDT(String tableNames) {
        Connection con = null;
        Statement stmt = null;
        try {
            con = getVWConnection();
            stmt = con.createStatement();
            combinePDT(stmt, tableNames);
        } catch (SQLException sqle) {
            checkOOM(sqle.getMessage());
            sqle.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Combines every table and then condenses the log on one statement. If the combine throws, the
     * condense is skipped.
     */
    public void combineAllPDT() {
        Connection con = null;
        Statement stmt = null;
        try {
            con = getVWConnection();
            stmt = con.createStatement();
            combinePDT(stmt, null);
            condenseLog(stmt);
        } catch (SQLException sqle) {
            checkOOM(sqle.getMessage());
            sqle.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void condenseLog() {
        Connection con = null;
        Statement stmt = null;
        try {
            con = getVWConnection();
            stmt = con.createStatement();
            condenseLog(stmt);
        } catch (SQLException sqle) {
            checkOOM(sqle.getMessage());
            sqle.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * A blank or null tableNames gives a plain COMBINE of everything. Otherwise the names are
     * quoted as one literal: "t1 t2" gives CALL VECTORWISE(COMBINE 't1 t2'). The elapsed
     * milliseconds are logged after executeUpdate returns.
     */
    public void combinePDT(Statement stmt, String tableNames) throws Exception {
        String combine = StringUtils.isBlank(tableNames) ? "COMBINE" : "COMBINE '" + tableNames + "'";
        vwPerfLogger.info(combine + " is started...");
        long st = System.currentTimeMillis();
        stmt.executeUpdate("CALL VECTORWISE(" + combine + ")");
        vwPerfLogger.info(combine + " time is " + (System.currentTimeMillis() - st));
    }
    
    /**
     * Logs the WAL file size before and after the condense. For a remote database
     * getVwTransLOGSize returns null, so null appears in both places.
     */
    public void condenseLog(Statement stmt) throws Exception {
        vwPerfLogger.info("CondenseLog is started, Before LOG size :" + getVwTransLOGSize());
        long st = System.currentTimeMillis();
        stmt.executeUpdate("CALL VECTORWISE(CONDENSE_LOG)");
        vwPerfLogger.info("CondenseLog time is ms" + (System.currentTimeMillis() - st) + ", After LOG size :" + getVwTransLOGSize());
    }
    
    /**
     * Null for a remote database, because the WAL path points into the local installation.
     */
    public String getVwTransLOGSize() {
        if (!VWEngine.isVWLocalDB()) {
            return null;
        }
        return getKiloMegaBytesWithBinaryPrefix(vwTransLOGFile.length());
    }

    public String getVectorwiseLogSize() {
        return getKiloMegaBytesWithBinaryPrefix(vectorwiseLogFile.length());
    }
    
    /**
     * Divides by the largest power of 1024 that fits and appends the unit, with the value printed
     * as a double. For example 536870912 gives 512.0 MB, 1536 gives 1.5 KB and 500 gives 500.0
     * Bytes.
     */
    public String getKiloMegaBytesWithBinaryPrefix(double bytes){
        String unitStr = " Bytes";
        double divVal = bytes;
        if(bytes >= 1073741824){ //1024*1024*1024  //1.07e+9
            divVal = (bytes/1073741824);
            unitStr = " GB";
        }else if (bytes<1073741824 && bytes >= 1048576) { //1024*1024  //1.05e+6
            divVal = (bytes/1048576);
            unitStr = " MB";
        }else if (bytes<1048576 && bytes >= 1024) {
            divVal = (bytes/1024);
            unitStr = " KB";
        }
        return divVal+unitStr;
    }
    
    /**
     * File.length returns 0 for a missing file, so a missing vectorwise.log never counts as over
     * the limit.
     */
    public boolean vectorwiseLogSizeExceeded() {
        return vectorwiseLogFile.length() >= vectorwiseLogRotateSize;
    }
    
    /**
     * Only for a local database: logs the current size of vectorwise.log and rotates it once it
     * reaches vectorwiseLogRotateSize.
     */
    public void checkAndRotateVectorwiseLog() {
        if (!VWEngine.isVWLocalDB()) {
            return;
        }
        vwPerfLogger.info("vectorwise.log size : " + getVectorwiseLogSize());
        if (vectorwiseLogSizeExceeded()) {
            swapVectorwiseLog();
        }
    }

    /**
     * Rotates the log on a pooled connection. A SQLException message goes to checkOOM, which can
     * set the flag for the next rotation attempt.
     */
    public void swapVectorwiseLog() {
        Connection con = null;
        Statement stmt = null;
        try {
            con = getVWConnection();
            stmt = con.createStatement();
            swapVectorwiseLog(stmt);
        } catch (SQLException sqle) {
            checkOOM(sqle.getMessage());
            sqle.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The rotated name carries a timestamp, and an OOM prefix while the flag is set. The name is
     * added to the list, and the flag cleared, only after executeUpdate returns, so a failed
     * rotation leaves both unchanged and the next attempt still uses the OOM name.
     */
    public void swapVectorwiseLog(Statement stmt) throws SQLException {
        String fileName = "vectorwise_"+df.format(new Date(System.currentTimeMillis()))+".log";
        if(vectorwiseOOM){            
            fileName = "vectorwiseOOM_"+df.format(new Date(System.currentTimeMillis()))+".log";
        }
        vwPerfLogger.info("Vectorwise.log rotate started... with name "+ fileName);
        long st = System.currentTimeMillis();
        stmt.executeUpdate("CALL VECTORWISE(VWLOG_ROTATE '''"+fileName+"''')");
        vwPerfLogger.info("Vectorwise.log rotate time is ms" + (System.currentTimeMillis() - st));
        vectorwiseLogFileNames.add(fileName);
        if(vectorwiseOOM){
            vectorwiseOOM = false;
        }
    }

    /**
     * Only for a local database. It removes names from the front, oldest first, until at most
     * vectorwiseLogCount remain. OOM names leave the list but their files stay. For example, with
     * a count of 3 and [a, OOM_b, c, d, e], a is deleted, OOM_b is kept on disk, and [c, d, e]
     * remain.
     */
    public void deleteOldVectorwiseLog() {
        if (!VWEngine.isVWLocalDB()) {
            return;
        }
        if (vectorwiseLogFileNames.size() <= vectorwiseLogCount) {
            return;
        }
        File vwlogDir = getVectorwiseLogDir();
        while (vectorwiseLogFileNames.size() > vectorwiseLogCount) {
            String vwlogFile = vectorwiseLogFileNames.remove(0);
            if(vwlogFile.contains("OOM")){
                vwPerfLogger.info("This is a OOM vectorwise.log, Don't delete"+vwlogFile);
                continue;
            }
            File fl = new File(vwlogDir, vwlogFile);
            vwPerfLogger.info("Deleting " + fl.getAbsolutePath());
            fl.delete();
        }

    }

    /**
     * Does nothing unless manual condense is enabled and the static started flag is set. Sets the
     * flag on the first line containing memory; later lines are ignored until a rotation clears
     * it. The match is case-sensitive: printProcess lower-cases its lines, but SQL exception
     * messages arrive as they are.
     */
    public static void checkOOM(String line){
        if (!VWEngine.isVWManualCondenseEnabled() || !VWEngine.isVWStarted) {
            return;
        }
        if(!vectorwiseOOM && line.contains("memory")){ //no i18n
            vwPerfLogger.info("Out Of Memory occurred in vectorwise");
            vectorwiseOOM = true;            
        }  
    }
    
    /**
     * Runs only when VWoptimizeTableOnSplit is true. The local or remote optimize script runs for
     * the table, and the remote one also gets the vnode. It waits up to fileMaxWaitTime and kills
     * the process on a missing or non-zero exit value. The exit value is not returned; only the
     * elapsed time is logged.
     */
    public void optimizeDB(String tableName) {
        if (!isVWoptimizeTableOnSplit()) {
            return;
        }
        Process p = null;
        vwLogger.write("optimizedb " + tableName + " started");
        long sttime = System.currentTimeMillis();
        try {
            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(this.workBinDir);
            if (localDB) {
                if (isWindows) {
                    pb.command(new ArrayList(Arrays.asList(((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VWoptimizedb.bat")), tableName, this.getDBName())));
                    Map<String, String> envMap = pb.environment();
                    envMap.put("VWUserName", this.user);
                    envMap.put("VWUserPassword", this.password);
                } else {
                    pb.command(new ArrayList(Arrays.asList(((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VWoptimizedb.sh")), tableName, this.getDBName())));
                }
            } else {
                if (isWindows) {
                    pb.command(new ArrayList(Arrays.asList(((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VWremoteoptimizedb.bat")), tableName, this.getDBName(), this.vnode)));
                } else {
                    pb.command(new ArrayList(Arrays.asList(((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VWremoteoptimizedb.sh")), tableName, this.getDBName(), this.vnode)));
                }
            }
            p = pb.start();
            Worker worker = new Worker(p);
            worker.start();
            Long exVal = null;
            try {
                worker.join(fileMaxWaitTime);
                exVal = worker.getExitValue();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } finally {
                //need to kill the process if some exception occurs or the process doesn't return the exit value
                if(exVal == null || !exVal.equals(0L)) {
                    p.destroy();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        vwLogger.write("optimizedb " + tableName + " timetaken: ms" + (System.currentTimeMillis() - sttime));
    }
    
    /**
     * Returns early for a remote database, so the local-branch command below is always the one
     * set. options is passed as a single process argument, so "-a -b" reaches the script as one
     * argument. The wait and kill rules match optimizeDB, but progress is logged to the perf
     * logger.
     */
    public void vwinfo(String options) {
        if (!VWEngine.isVWLocalDB()) {
            return;
        }
        Process p = null;
        vwPerfLogger.info("vwinfo " + options + " started");
        long sttime = System.currentTimeMillis();
        try {
            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(this.workBinDir);
            if (localDB) {
                if (isWindows) {
                    pb.command(new ArrayList(Arrays.asList(((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VW_info.bat")), this.getDBName(), options)));
                    Map<String, String> envMap = pb.environment();
                    envMap.put("VWUserName", this.user);
                    envMap.put("VWUserPassword", this.password);
                } else {
                    pb.command(new ArrayList(Arrays.asList(((System.getProperty("server.home") + File.separator + "bin" + File.separator + "VW_info.sh")), this.getDBName(), options)));
                }
            }
            p = pb.start();
            VWPerfWorker worker = new VWPerfWorker(p);
            worker.start();
            Long exVal = null;
            try {
                worker.join(fileMaxWaitTime);
                exVal = worker.getExitValue();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } finally {
                //need to kill the process if some exception occurs or the process doesn't return the exit value
                if(exVal == null || !exVal.equals(0L)) {
                    p.destroy();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        vwPerfLogger.info("vwinfo " + options + " timetaken: ms" + (System.currentTimeMillis() - sttime));
    }

    /**
     * Builds the WAL file path under server.home, with an extra directory level on Windows only,
     * ending in the lower-cased database name's wal/main.wal.
     */
    public File getTransVWLOGfile() {
        String fileLoc = System.getProperty("server.home") + File.separator + "Actian" + File.separator;
        if (isWindows) {
            fileLoc = fileLoc + "VectorwiseVW" + File.separator;
        }
        fileLoc = fileLoc + "ingres" + File.separator + "data" + File.separator + "vectorwise" + File.separator + this.dbName.toLowerCase() + File.separator + "wal" + File.separator + "main.wal";
        return new File(fileLoc);
    }

    public File getVectorwiseLogfile() {
        return new File(getVectorwiseLogDir(), "vectorwise.log");
    }

    /**
     * Windows uses a fixed folder on drive C under ProgramData; other systems use a folder under
     * server.home. Both the log-size check and deleteOldVectorwiseLog read files from here.
     */
    public File getVectorwiseLogDir() {
        String fileLoc = null;
        if (isWindows) {
            fileLoc = "C:" + File.separator + "ProgramData" + File.separator + "Actian" + File.separator + "VectorVW" + File.separator + "files";
        } else {
            fileLoc = System.getProperty("server.home") + File.separator + "Actian" + File.separator + "ingres" + File.separator + "files";
        }
        return new File(fileLoc);
    }

    /**
     * Logs the WAL size at product start-up, only for a local database.
     */
    public void printLogSize() {
        if (!VWEngine.isVWLocalDB()) {
            return;
        }
        vwPerfLogger.info("On product start up LOG size :" + getVwTransLOGSize());
    }

    public static boolean isVWManualCondenseEnabled() {
        return isVWManualCondenseEnabled;
    }

    public boolean isVWoptimizeTableOnSplit() {
        return isVWoptimizeTableOnSplit;
    }
}
