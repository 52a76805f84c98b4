/*
 * Prepares and switches on a cstore_fdw columnar storage layer in the bundled PostgreSQL database
 * for flow data, gated by license add-ons. Installation runs in two phases linked by the
 * InstallCStore system property: addCStorePropsInAaproductConf copies extension files, appends
 * preload settings and sets that property to "true". A later initializeCstore sees the marker,
 * creates the extension and server as the postgres user, then deletes the marker, or sets it to
 * "failed" on error. initializeCstore then sets the static raw and DPI flags from the license, and
 * checkAndDisableCstore can only clear them afterwards. performCStoreChecks chains precondition
 * checks and returns the first error message key.
 */
package com.adventnet.netflow.cstore;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.dpi.db.DPIDataDumper;
import com.adventnet.dpi.utils.DPIConfHandler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.server.whitelist.handler.WhitelistHandler;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.netflow.flow.util.NetFlowTables;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.NetFlowWriter;
import com.adventnet.netflow.flow.util.RawDump;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.nfaee.cs.NFAEEMigration;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.opmeenfa.service.OPMEENFAUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CstoreUtil {

    /**
     * Lazily created shared instance; all the state below is static, so every caller sees the same
     * flags whichever reference it uses.
     */
    private static CstoreUtil instance = null;
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
    /**
     * Set by initializeCstore when module count 20 is licensed, cleared by checkAndDisableCstore
     * once that count drops below 1; stopCstore consults it.
     */
    private static boolean isCstoreDPI = false;
    /**
     * True only after initializeCstore has found the raw add-on licensed and switched flow storage
     * over; checkAndDisableCstore resets it when the add-on disappears.
     */
    private static boolean isCstoreRaw = false;
    /**
     * Set only once getCstoreVersion reports something other than "NA"; checkAndDisableCstore does
     * nothing while this is false.
     */
    private static boolean isCstoreInstalled = false;
    /**
     * Read once at class load from the CSTORE_QUERY_DEBUG JVM property, so changing the property
     * later has no effect.
     */
    public static boolean isCstoreQueryDebugEnabled = Boolean.parseBoolean(System.getProperty("CSTORE_QUERY_DEBUG", "false"));

    public static final String CSTORE_ENABLED_STR = "CstoreEnabled";
    public static final String HIGHPERF_VERSION_STR = "HighPerfVersion";

    /**
     * Statement prefixes end or start with a space so a table name or column list can be
     * concatenated directly.
     */
    public static final String CREATE_TABLE_IF_NOT_EXIST = "CREATE FOREIGN TABLE IF NOT EXISTS ";
    public static final String CREATE_CSTORE_SERVER = " SERVER CSTORE_SERVER";
    public static final String DROP_TABLE_IF_EXISTS = "DROP FOREIGN TABLE IF EXISTS ";
    
    public static final long CSTORE_MAX_ROW_COUNT = 100000000;
    public static final long CSTORE_MAX_DPI_ROW_COUNT = 100000000;

    /**
     * "NA" is the not-yet-known sentinel; getCstoreVersion replaces it with the extension version
     * and caches it for later calls.
     */
    public static String cstoreVersion = "NA";
    /**
     * Cached dotted form of the HighPerfVersion system property, filled on first call to
     * getHighPerfVersion.
     */
    public static String highperfVersion = "NA";
    /**
     * Build number written into the HighPerfVersion system property and into the versions XML when
     * the extension is created; getHighPerfVersion renders 50140 as 5.0.140.
     */
    public static int highPerfPPMBuildNumber = 50140;
    
    private static String highPerfSupportedVersionToInstall = "50140";

    private CstoreUtil() {
    }

    /**
     * The first check avoids locking once the instance exists; the second, under the class lock,
     * stops two threads that both saw null from creating separate instances.
     */
    public static CstoreUtil getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (CstoreUtil.class) {
            if (instance == null) {
                instance = new CstoreUtil();
            }
        }
        return instance;
    }

    public static boolean isCstoreDPI() {
        return isCstoreDPI;
    }

    public static boolean isCstoreRaw() {
        return isCstoreRaw;
    }

    public static void setCstoreDPI(boolean val) {
        isCstoreDPI = val;
    }

    /**
     * Must run after the database is reachable, because it queries the catalog and system
     * properties. The order matters: extensions are created first if the install marker says so,
     * then the version query decides whether anything else happens, and only then are the license
     * flags evaluated. Returning early on a non-PostgreSQL database or a missing extension leaves
     * isCstoreInstalled, isCstoreRaw and isCstoreDPI all false.
     */
    public void initializeCstore() {
        if (NetFlowUtil.dbType != 0) {
            nfLogger.log(Level.INFO, "This is not a Pgsql installation, Cstore can't be enabled.");
            return;
        }
        try {
            // Only the exact value "true", ignoring case, triggers creation; the "failed" value
            // written after an earlier failed attempt therefore stops further attempts.
            if ("true".equalsIgnoreCase(NetFlowUtil.getInstance().getSystemProp("InstallCStore"))) {
                checkAndCreateCstoreExtensions();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            nfLogger.log(Level.INFO, "Exception occurred while creating CStore extension::" + ex.getMessage());
            return;
        }
        // A version of "NA" means the catalog has no cstore_fdw row, so the later setup steps
        // would have no extension to work with.
        String cstoreVer = getCstoreVersion();
        if ("NA".equalsIgnoreCase(cstoreVer)) {
            return;
        }
        nfLogger.log(Level.INFO, "Installed HighPerf version:{0} Cstore version: {1}", new Object[]{getHighPerfVersion(), cstoreVer});
        isCstoreInstalled = true;
        sendHighPerfStatusToCentral(getHighPerfBuildNum());
        // The DPI meta table and config tables are set up only while pg_trigger has no trigger
        // named copy_protocolmap.
        if (DBQueryUtil.getInstance().executeQueryForSingleValue("select tgname from pg_trigger where tgname='copy_protocolmap'", null) == null) {
            CstoreDPIUtil.getInstance().createDPIMetaTable();
            CstoreInitUtil.getInstance().addCstoreConfigTables();
        }

        // The manual override is checked after the extension and tables exist, so disabling only
        // turns off raw storage and DPI flags, not installation.
        if (Boolean.parseBoolean(System.getProperty("NFA_CSTORE_MANUAL_DISABLE", "false"))) {
            nfLogger.log(Level.INFO, "Cstore is disabled manually");
            NetFlowUtil.getInstance().updateSystemProp(CSTORE_ENABLED_STR, "false");
            return;
        }

        if (LicenseFrameWorkAPI.getInstance().isNetFlowCstoreRawAddonEnabled()) {

            // The raw retain period is raised to 4320 unless the NFA_UPDATE_RAW_RETAIN_PERIOD
            // property is set to something other than "true"; updateRawRetainPeriod lowers it back
            // to 168 if the add-on is later lost.
            if (Boolean.parseBoolean(System.getProperty("NFA_UPDATE_RAW_RETAIN_PERIOD", "true"))) {
                NetFlowUtil.getInstance().updateSystemProp("AllowedRawRetainPeriod", "4320");
            }
            NetFlowUtil.getInstance().updateSystemProp(CSTORE_ENABLED_STR, "true");
            // The flag and table names are set before setFSInstance and the temp file and raw dump
            // reinitialisation, since those steps pick the storage layout from the current flags.
            isCstoreRaw = true;
            NetFlowTables.initCstoreTableNames();
            nfLogger.log(Level.INFO, "HighPerfCStore Addon (CstoreRaw) - Changing FlowInstance & Reinitializing table structure");
            NetFlowUtil.getInstance().setFSInstance();
            NetFlowWriter.reInitTempFiles();
            new RawDump().initializeRawDump();
        }
        else {
            nfLogger.log(Level.INFO, "HighPerfCStore Addon (CstoreRaw) is not available in license.xml, RawData will not be collected in CStore.");
            NetFlowUtil.getInstance().updateSystemProp(CSTORE_ENABLED_STR, "false");
        }

        // DPI is enabled from the licensed count for module 20 independently of the raw add-on, so
        // either can be on without the other.
        if (LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(20) > 0) {
            isCstoreDPI = true;
            nfLogger.log(Level.INFO, "DPI Addon Enabled");
        }
        else {
            nfLogger.log(Level.INFO, "DPI Addon is not available in license.xml, DPI is disabled.");
        }
        DPIConfHandler.getDPIEnDis();
    }

    /**
     * Runs after initializeCstore to react to license changes; it only switches features off and
     * never turns them on. Raw storage is reverted by repeating the same reinitialisation sequence
     * initializeCstore used, now with isCstoreRaw false, and then capping the retain period.
     */
    public void checkAndDisableCstore() {
        if (!isCstoreInstalled) {
            nfLogger.log(Level.INFO, "Cstore is not installed");
            return;
        }
        if (isCstoreRaw && !LicenseFrameWorkAPI.getInstance().isNetFlowCstoreRawAddonEnabled()) {
            nfLogger.log(Level.INFO, "HighPerfCStore Addon (CstoreRaw) is not available in license.xml, Disabling CstoreRaw");
            NetFlowUtil.getInstance().updateSystemProp(CSTORE_ENABLED_STR, "false");
            isCstoreRaw = false;
            NetFlowUtil.getInstance().setFSInstance();
            NetFlowWriter.reInitTempFiles();
            new RawDump().initializeRawDump();
            updateRawRetainPeriod();
        }

        if (isCstoreDPI && LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(20) < 1) {
            nfLogger.log(Level.INFO, "DPI is not available in license.xml, Disabling DPI");
            isCstoreDPI = false;
        }
    }

    /**
     * Sets the allowed raw retain period back to 168 hours and lowers the stored RAW_CLEANUP_HOURS
     * to match, for example a stored 4320 becomes 168 while a stored 72 is left unchanged. Only
     * the first NetFlow_Properties row is examined, and any failure is printed and ignored.
     */
    private void updateRawRetainPeriod() {
        NetFlowUtil.getInstance().updateSystemProp("AllowedRawRetainPeriod", "168");
        try {
            long rawRetainPeriod = 0;
            SelectQuery sq = new SelectQueryImpl(new Table("NetFlow_Properties"));
            sq.addSelectColumn(new Column("NetFlow_Properties", "*"));
            DataObject dObj = DataAccess.get(sq);
            if (dObj != null && dObj.containsTable("NetFlow_Properties")) {
                Row row = dObj.getFirstRow("NetFlow_Properties");
                rawRetainPeriod = (Long) row.get("RAW_CLEANUP_HOURS");
                if (rawRetainPeriod > 168) {
                    row.set("RAW_CLEANUP_HOURS", 168);
                    dObj.updateRow(row);
                    DataAccess.update(dObj);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isCstoreInstalled() {
        return isCstoreInstalled;
    }

    public void stopCstore() {
        // DPI dumping is stopped only when the DPI flag is on; raw storage needs no shutdown step
        // here.
        if (isCstoreDPI()) {
            DPIDataDumper.getInstance().setDPIDisableEnable(false);
        }
    }

    /**
     * Queries pg_extension only while the cached value is still "NA" on a PostgreSQL installation,
     * so once found the version is never re-read. When no row exists or the query throws, "NA"
     * stays and the next call tries again. Each resource is closed in its own try so a failure
     * closing one still lets the others close.
     */
    public String getCstoreVersion() {
        if (cstoreVersion.equals("NA") && NetFlowUtil.dbType == 0) {
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            try {
                conn = RelationalAPI.getInstance().getConnection();
                stmt = conn.createStatement();
                rs = stmt.executeQuery("select extversion from pg_extension where extname = 'cstore_fdw'");
                if (rs.next()) {
                    cstoreVersion = rs.getString(1);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    if (conn != null) {
                        conn.close();
                    }
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        return cstoreVersion;
    }

    public String getHighPerfVersion() {
        // Reads the property only on the first call; a blank property stores "", which no longer
        // equals "NA", so later calls keep returning "NA" without reading the property again even
        // if it has since been set.
        if ("NA".equals(highperfVersion)) {
            String temp = NetFlowUtil.getInstance().getSystemProp(HIGHPERF_VERSION_STR);
            if (StringUtils.isNotBlank(temp)) {
                // Build number like 50140 is shown as 5.0.140
                int patchPosition = temp.length() - 3;
                int minorPosition = patchPosition - 1;
                int majorPosition = 0;
                highperfVersion = temp.substring(majorPosition, minorPosition) + "." + temp.substring(minorPosition, patchPosition) + "." + temp.substring(patchPosition);
            }
            else {
                highperfVersion = "";
            }
            return StringUtils.isNotBlank(highperfVersion) ? highperfVersion : "NA";
        }
        return StringUtils.isNotBlank(highperfVersion) ? highperfVersion : "NA";
    }

    public String getHighPerfSupportedVersionToInstall() {
        return highPerfSupportedVersionToInstall;
    }

    /**
     * Parses the raw HighPerfVersion property, returning 0 when it is blank; a non-numeric value
     * raises NumberFormatException to the caller.
     */
    public long getHighPerfBuildNum() {
        long highPerfBuild = 0;
        String temp = NetFlowUtil.getInstance().getSystemProp(HIGHPERF_VERSION_STR);
        if (StringUtils.isNotBlank(temp)) {
            highPerfBuild = Long.valueOf(temp);
        }
        return highPerfBuild;
    }

    /**
     * Only on Windows: reads the whitelist entry recorded for the packaged cstore_fdw.dll and, if
     * its checksum equals the checksum of the dll under pattern, updates the whitelist checksum
     * for the copy in /pgsql/lib. Only the first matching row is compared, and a mismatch leaves
     * the whitelist untouched.
     */
    private void checksumforPGSQLFolder() {
        String pattern = "/pgsql/lib";
        if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
            return;
        }
        nfLogger.info("Updating checksum value for CStore file if cstore enabled");
        SelectQuery selectQuery = new SelectQueryImpl(new Table("WhitelistedFiles"));
        selectQuery.addSelectColumn(new Column("WhitelistedFiles", "*"));
        selectQuery.setCriteria(new Criteria(new Column("WhitelistedFiles", "FILEPATH"), "/product_package/extensions/CStore/windows/lib", 0).and(new Criteria(new Column("WhitelistedFiles", "FILENAME"), "cstore_fdw.dll", 0)));

        try {
            DataObject dobj = DataAccess.get(selectQuery);
            if (dobj.isEmpty()) {
                return;
            }
            Iterator<Row> rows = dobj.getRows("WhitelistedFiles");
            Row row = rows.next();
            String checkSum = (String) row.get("CHECKSUM");
            String fileChecksum = WhitelistScanUtil.getInstance().getFileChecksum(new File(pattern + File.separator + "cstore_fdw.dll").toString());
            if (!checkSum.equals(fileChecksum)) {
                nfLogger.info("Checksums of both CStore files are different, not updating checksum.");
                return;
            }
            nfLogger.info("Checksums of both CStore files are same.");
            WhitelistHandler.getInstance().updateWhitelistedFileChecksum("/pgsql/lib", "cstore_fdw.dll");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendHighPerfStatusToCentral(long version) {
        // Only a probe reports to the central server; on other installations this returns without
        // sending anything.
        if (!OPMEENFAUtil.getInstance().isOPMEEProbe()) {
            return;
        }
        nfLogger.log(Level.INFO, "CStore - going to update HighPerf version {0} to Central", version);
        try {
            Map<String, Object> sendToCentralMap = new HashMap<>();
            // The operation type and the version as a string travel in a map that DataObjectUtil
            // wraps into a remote-communication data object tagged with this probe's region.
            sendToCentralMap.put("OperationType", 52);
            sendToCentralMap.put("ResourceObject", String.valueOf(version));
            com.me.opmanager.extranet.remote.communication.fw.DataObject dataObject = DataObjectUtil.getDataObject(sendToCentralMap);
            dataObject.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
            NOCServerCommAPI.getInstance().sendData(dataObject, 3101, 1);
        }
        catch (NotSerializableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the extension and the foreign server as the postgres superuser, grants the
     * configured application user use of the server, then records the HighPerf version, appends an
     * install entry to the versions XML and deletes the InstallCStore marker. Any exception,
     * including one from a null superuser connection, skips the remaining steps and sets the
     * marker to "failed", which initializeCstore does not retry.
     */
    private void checkAndCreateCstoreExtensions() {
        Statement statement = null;
        String query = null;
        Connection conn = null;
        try {
            DBParamsParser dbParser = DBParamsParser.getInstance(new File(PureUtils.rootDir + "conf" + File.separator + "database_params.conf"));
            conn = getSuperUserConnection(dbParser);
            statement = conn.createStatement();
            nfLogger.log(Level.INFO, "ITOMPostgresDBAdapter.checkAndCreateCstoreExtensions ::: Going to create Cstore Extensions");
            query = "CREATE EXTENSION IF NOT EXISTS \"cstore_fdw\" SCHEMA public ";
            statement.execute(query);

            query = "CREATE SERVER IF NOT EXISTS \"cstore_server\" FOREIGN DATA WRAPPER \"cstore_fdw\" ";
            statement.execute(query);

            String dbUserName = dbParser.getUserName();
            nfLogger.log(Level.INFO, "Going to grant permission for cstore server to :: {0}", dbUserName);
            // Embedded double quotes in the user name are doubled so the quoted identifier stays
            // intact, for example a"b becomes "a""b".
            statement.execute("GRANT USAGE ON FOREIGN SERVER \"cstore_server\" TO \"" + (dbUserName == null ? null : dbUserName.replace("\"", "\"\"")) + "\"");

            // The version property is written only after all three statements succeed, so
            // getHighPerfVersion and isHighPerfInstalledAlready see a version only when the server
            // exists.
            addHighPerfVersion();
            SimpleDateFormat sf = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aaa");
            String preEndTime = sf.format(new Date());
            nfLogger.log(Level.INFO, "CstorePatchPostProcessor :: Install Completed at : " + preEndTime);

            updateCstoreVersionInXML(preEndTime);
            deleteCStoreSysProp();
        }
        catch (Exception sqle) {
            sqle.printStackTrace();
            try {
                updateCStoreSysProp("failed");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        finally {
            try {
                if (statement != null) {
                    statement.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return;
    }

    @Deprecated
    private Connection getSuperUserConnection(DBParamsParser dbParser) {
        Connection conn = null;

        try {
            String superUserPass = null;
            SelectQuery sq = new SelectQueryImpl(new Table("DBCredentialsAudit"));
            sq.addSelectColumn(new Column("DBCredentialsAudit", "*"));
            sq.setCriteria(new Criteria(new Column("DBCredentialsAudit", "USERNAME"), "postgres", 0));
            DataObject dObject = DataAccess.get(sq);
            if (!dObject.isEmpty()) {
                Row row = dObject.getRow("DBCredentialsAudit");
                superUserPass = (String) row.get("PASSWORD");
            }
            if (superUserPass != null) {
                conn = DriverManager.getConnection(dbParser.getURL(), "postgres", superUserPass);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return conn;
    }

    /**
     * Updates the HighPerfVersion row under category Application if present, otherwise adds one,
     * in both cases with highPerfPPMBuildNumber as the value. Exceptions propagate to
     * checkAndCreateCstoreExtensions, which then records "failed".
     */
    private void addHighPerfVersion() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("System_Properties"));
        sq.addSelectColumn(new Column("System_Properties", "*"));
        sq.setCriteria(new Criteria(new Column("System_Properties", "CATEGORY"), "Application", 0).and(new Criteria(new Column("System_Properties", "PARAMETER"), "HighPerfVersion", 0)));

        DataObject sysDataObj = DataAccess.get(sq);

        Row sysConfStatus = null;
        if (sysDataObj != null && sysDataObj.containsTable("System_Properties")) {
            sysConfStatus = sysDataObj.getFirstRow("System_Properties");
            sysConfStatus.set("PARAMVALUE", String.valueOf(highPerfPPMBuildNumber));
            sysDataObj.updateRow(sysConfStatus);
        }
        else {
            sysConfStatus = new Row("System_Properties");
            sysConfStatus.set("CATEGORY", "Application");
            sysConfStatus.set("PARAMETER", "HighPerfVersion");
            sysConfStatus.set("PARAMVALUE", String.valueOf(highPerfPPMBuildNumber));
            sysDataObj.addRow(sysConfStatus);
        }
        nfLogger.info("Adding SystemProperty for  HighPerf Version : " + sysConfStatus);
        DataAccess.update(sysDataObj);
    }

    /**
     * Keeps an install history: each call appends a new Version element with the product build
     * number, the HighPerf build number and the given install time. When the file does not exist
     * an empty file is created and a fresh document with a Highperf-Versions root is built, and
     * the transformer then overwrites the file with the indented document.
     */
    private void updateCstoreVersionInXML(String date) throws Exception {
        String xmlFilePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "netflow" + File.separator + "HighperfVersions.xml";
        DocumentBuilder documentBuilder = XmlUtil.getSafeDocumentBuilder();
        Document document = null;
        if (!new File(xmlFilePath).exists()) {
            new File(xmlFilePath).createNewFile();
            document = documentBuilder.newDocument();
            Element rootElement = document.createElement("Highperf-Versions");
            document.appendChild(rootElement);
        }
        else {
            document = XmlUtil.parseXML(xmlFilePath);
        }
        Element rootElement = document.getDocumentElement();
        Element version = document.createElement("Version");
        version.setAttribute("Build_version", OpManagerUtil.getInstance().getBuildNumber());
        version.setAttribute("HighPerf_version", String.valueOf(highPerfPPMBuildNumber));
        version.setAttribute("Installed_date", date);
        rootElement.appendChild(version);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource domSource = new DOMSource(document);
        StreamResult streamResult = new StreamResult(new File(xmlFilePath));
        transformer.setOutputProperty("indent", "yes");
        transformer.transform(domSource, streamResult);
    }

    /**
     * First phase of installation: copies the extension binaries, refreshes the whitelist
     * checksum, backs up the current aaproduct_ext.conf, appends the preload library and planner
     * settings, and only then marks InstallCStore as "true". If any step throws, the marker is not
     * set and the exception is passed on after printing.
     */
    public void addCStorePropsInAaproductConf() throws Exception {
        String fileName = System.getProperty("server.home") + File.separator + "pgsql" + File.separator + "ext_conf" + File.separator + "aaproduct_ext.conf";
        FileOutputStream out = null;

        try {
            copyCStoreFiles();
            checksumforPGSQLFolder();
            // The backup is taken before appending so it holds the configuration without the
            // cstore block; each call overwrites the previous backup.
            copyFile(new File(fileName), new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "netflow" + File.separator + "aaproduct_ext_backup.conf"));

            Properties props = new Properties();
            props.setProperty("shared_preload_libraries", "'cstore_fdw'");
            props.setProperty("enable_hashjoin", "1");
            props.setProperty("enable_hashagg", "1");
            props.setProperty("enable_nestloop", "0");
            props.setProperty("enable_mergejoin", "0");
            props.setProperty("enable_sort", "0");
            props.setProperty("max_files_per_process", "15000");
            props.setProperty("cstore_fdw.max_copy_worker", "4");
            props.setProperty("cstore_fdw.work_mem", "1GB");

            // Opened in append mode, so existing settings are kept and each call adds another
            // block; Properties.store writes the header comment and a timestamp line before the
            // entries, in no fixed key order.
            out = new FileOutputStream(new File(fileName), true);
            props.store(out, "Additional CStore properties");
            updateCStoreSysProp("true");
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses the Windows or Linux layout of the packaged extension by the os.name property and
     * copies its library, header and extension directories into the matching folders of the
     * bundled pgsql tree.
     */
    public void copyCStoreFiles() throws IOException {
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            copyDirectory(FileConstants.CSTORE_DIR + File.separator + "windows" + File.separator + "lib", System.getProperty("server.home") + File.separator + "pgsql" + File.separator + "lib");
            copyDirectory(FileConstants.CSTORE_DIR + File.separator + "windows" + File.separator + "share" + File.separator + "extension", System.getProperty("server.home") + File.separator + "pgsql" + File.separator + "share" + File.separator + "extension");
        }
        else {
            copyDirectory(FileConstants.CSTORE_DIR + File.separator + "linux" + File.separator + "lib" + File.separator + "postgresql", System.getProperty("server.home") + File.separator + "pgsql" + File.separator + "lib" + File.separator + "postgresql");
            copyDirectory(FileConstants.CSTORE_DIR + File.separator + "linux" + File.separator + "include", System.getProperty("server.home") + File.separator + "pgsql" + File.separator + "include");
            copyDirectory(FileConstants.CSTORE_DIR + File.separator + "linux" + File.separator + "share" + File.separator + "postgresql" + File.separator + "extension", System.getProperty("server.home") + File.separator + "pgsql" + File.separator + "share" + File.separator + "postgresql" + File.separator + "extension");
        }
    }

    /**
     * Recursively mirrors srcDir into desDir, creating destination folders as needed and
     * overwriting files of the same name. A missing or non-directory source does nothing; an empty
     * source still creates the destination folder.
     */
    public void copyDirectory(String srcDir, String desDir) throws IOException {
        File src = new File(srcDir);
        if (!src.exists()) {
            return;
        }

        if (!src.isDirectory()) {
            return;
        }

        File dest = new File(desDir);
        if (!dest.exists()) {
            dest.mkdirs();
        }

        String[] children = src.list();
        if ((children == null) || (children.length == 0)) {
            return;
        }

        for (int i = 0; i < children.length; i++) {
            File srcTemp = new File(srcDir, children[i]);
            if (srcTemp.isDirectory()) {
                copyDirectory(srcDir + File.separator + children[i], desDir + File.separator + children[i]);
                continue;
            }
            copyFile(new File(srcDir + File.separator + children[i]), new File(desDir + File.separator + children[i]));
        }
    }

    public void copyFile(File srcFile, File dstFile) throws IOException {
        // Existing targets are replaced; the destination's parent folder must already exist, which
        // copyDirectory ensures with mkdirs.
        Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes the InstallCStore marker under category Application, updating the first existing row
     * or adding one. Callers pass "true" once configuration is appended and "failed" when
     * extension creation throws; initializeCstore only acts on "true". Data access failures are
     * printed and ignored.
     */
    public void updateCStoreSysProp(String value) {
        SelectQuery sq = new SelectQueryImpl(new Table("System_Properties"));
        sq.addSelectColumn(new Column("System_Properties", "*"));
        sq.setCriteria(new Criteria(new Column("System_Properties", "CATEGORY"), "Application", 0).and(new Criteria(new Column("System_Properties", "PARAMETER"), "InstallCStore", 0)));

        try {
            DataObject sysDataObj = DataAccess.get(sq);
            Row sysConfStatus = null;
            if (sysDataObj != null && sysDataObj.containsTable("System_Properties")) {
                sysConfStatus = sysDataObj.getFirstRow("System_Properties");
                sysConfStatus.set("PARAMVALUE", value);
                sysDataObj.updateRow(sysConfStatus);
            }
            else {
                sysConfStatus = new Row("System_Properties");
                sysConfStatus.set("CATEGORY", "Application");
                sysConfStatus.set("PARAMETER", "InstallCStore");
                sysConfStatus.set("PARAMVALUE", value);
                sysDataObj.addRow(sysConfStatus);
            }
            nfLogger.info("Updating SystemProperty for  InstallCStore : " + sysConfStatus);
            DataAccess.update(sysDataObj);
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every System_Properties row for category Application and parameter InstallCStore, so
     * initializeCstore stops trying to create extensions; failures are printed only.
     */
    public void deleteCStoreSysProp() {
        try {
            Criteria delCriteria = new Criteria(new Column("System_Properties", "CATEGORY"), "Application", 0).and(new Criteria(new Column("System_Properties", "PARAMETER"), "InstallCStore", 0));
            DataAccess.delete(delCriteria);
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the checks in a fixed order and stops at the first one that returns a message key; null
     * means every check passed. Because only the first failure is reported, moving a check changes
     * which error the user sees when several conditions fail at once.
     */
    public String performCStoreChecks() {
        String errMsg = null;
        errMsg = isCstoreApplicableInstallation();

        if (errMsg == null) {
            errMsg = isNetFlowCSInstallation();
        }

        if (errMsg == null) {
            errMsg = isOpmCentral();
        }

        if (errMsg == null) {
            errMsg = hasValidCstoreLicense();
        }

        if (errMsg == null) {
            errMsg = isVectorWiseLicensePresent();
        }

        if (errMsg == null) {
            errMsg = isDPILicensePresent();
        }
        if (errMsg == null) {
            errMsg = isPgsqlInstallation();
        }

        if (errMsg == null) {
            errMsg = isBundledPgsql();
        }
        if (errMsg == null) {
            errMsg = isHighPerfInstalledAlready();
        }

        return errMsg;
    }

    public String isCstoreApplicableInstallation() {
        String errorMessage = null;
        String edition = LicenseUtil.getInstance().getLicenseTypeString();
        nfLogger.log(Level.INFO, "LicenseType ::::{0}", edition);
        // The edition must match one of seven names exactly, including case; anything else yields
        // err1.
        if (!edition.equals("NFADE") && !edition.equals("NETFLOW") && !edition.equals("Essential") && !edition.equals("Professional") && !edition.equals("Enterprise") && !edition.equals("OPMPLUS") && !edition.equals("Standard")) {
            errorMessage = "nfa.cstore.install.err1";
            nfLogger.info(errorMessage + " Installation LicenseType : " + edition);
            return errorMessage;
        }
        return errorMessage;
    }

    public String isNetFlowCSInstallation() {
        String errorMessage = null;
        // A reporting server fails only when it is not also collecting internally.
        if (NFAEEUtil.getInstance().isReportingServer() && !NFAEEMigration.getInstance().isInternalColl()) {
            errorMessage = "nfa.cstore.install.err2";
            nfLogger.info("isNetFlowCSInstallation==" + errorMessage);
            return errorMessage;
        }
        return errorMessage;
    }

    public String isOpmCentral() {
        String errorMessage = null;
        String proName = LicenseUtil.getInstance().getLicenseTypeString();
        // Only the Enterprise edition is examined; there the serverRole entry of the interfaces
        // list must not name the central-server initialiser class.
        if ("Enterprise".equalsIgnoreCase(proName)) {
            Properties prp = NmsUtil.loadInterfacesList();
            String serverRoleImpl = prp.getProperty("serverRole");
            if ("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(serverRoleImpl)) {
                errorMessage = "nfa.cstore.install.err3";
                nfLogger.info("isOpmCentral==" + errorMessage);
                return errorMessage;
            }
        }
        return errorMessage;
    }

    public String hasValidCstoreLicense() {
        String errorMessage = null;
        // Fails only when all three hold: not an evaluation user, no raw add-on and module count
        // 20 not above zero; any one of them lets installation proceed.
        if ((!LicenseFrameWorkAPI.getInstance().isEvaluationUserNew()) && (!LicenseFrameWorkAPI.getInstance().isNetFlowCstoreRawAddonEnabled()) && (!(LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(20) > 0))) {
            errorMessage = "nfa.cstore.install.err4";
            nfLogger.info("You don't have HighPerf/DPI addon to enable HighPerf. " + errorMessage);
            return errorMessage;
        }
        return errorMessage;
    }

    public String isVectorWiseLicensePresent() {
        String errorMessage = null;
        if (LicenseFrameWorkAPI.getInstance().isNetFlowVectorwiseAvailable()) {
            errorMessage = "nfa.cstore.install.err5";
            nfLogger.info("Cannot apply HighPerf ppm over license having Vectorwise component. " + errorMessage);
            return errorMessage;
        }
        return errorMessage;
    }

    public String isDPILicensePresent() {
        String errorMessage = null;
        // Unlike initializeCstore, which enables DPI by module count 20, this rejects any license
        // where a module named "DPI" is present.
        if (LicenseFrameWorkAPI.getInstance().isModulePresent("DPI")) {
            errorMessage = "nfa.cstore.install.err6";
            nfLogger.info("Cannot apply HighPerf ppm over license having DPI component. " + errorMessage);
            return errorMessage;
        }
        return errorMessage;
    }

    public String isPgsqlInstallation() {
        String errorMessage = null;
        if (NetFlowUtil.dbType != 0) {
            errorMessage = "nfa.cstore.install.err7";
            nfLogger.info("isPgsqlInstallation==" + errorMessage);
            return errorMessage;
        }
        return errorMessage;
    }
    
    public String isBundledPgsql() {
        String errorMessage = null;
        // The StartDBServer configuration value must parse as true; any other value, including a
        // missing one, yields err8.
        if (!Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("StartDBServer"))) {
            errorMessage = "nfa.cstore.install.err8";
            nfLogger.info("isBundledPgsql==" + errorMessage);
            return errorMessage;
        }
        return errorMessage;
    }
    
    public String isHighPerfInstalledAlready() {
        String errorMessage = null;
        // Any HighPerfVersion system property, which addHighPerfVersion writes after a successful
        // extension setup, makes getHighPerfVersion return something other than "NA" and so blocks
        // a second installation.
        String highPerfVersion = getHighPerfVersion();
        if (!"NA".equalsIgnoreCase(highPerfVersion)) {
            errorMessage = "nfa.cstore.install.err9";
            return errorMessage;
        }
        return errorMessage;
    }
}
