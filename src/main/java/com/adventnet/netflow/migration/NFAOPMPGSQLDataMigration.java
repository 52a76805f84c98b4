/*
 * Copies configuration, aggregate and raw tables, plus related files, from a source installation's
 * database into a destination database; loadAllData drives the whole run from six or seven
 * command-line arguments. Table lists, select queries and create-table templates come from two
 * properties files. Rows are streamed with PostgreSQL COPY from a source connection in autocommit
 * mode. The destination's configuration phase runs as one transaction, and later phases commit
 * table by table. Flags in the destination System_Properties table, under category DATAMIGRATION,
 * record which phases started or finished, so a rerun can skip finished work or resume
 * lookup-table copies. The static fields driver, isMSSQL and conf_status carry the SQL dialect and
 * the configuration result between methods, and handleSNMPforMigratedDetails is a separate later
 * step that reads the stored source URL back to copy credentials and device mappings.
 */
package com.adventnet.netflow.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nba.util.NbaUtil;
import com.adventnet.netflow.dbutils.PortCheckerUtil;
import com.adventnet.netflow.flow.util.NFRawDataWriter;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.meta.NFTableDef;
import com.adventnet.netflow.meta.NFTableQueryInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.postgresql.PGConnection;
import org.postgresql.copy.PGCopyInputStream;
import org.postgresql.copy.PGCopyOutputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A Swing panel used only for its start button; the migration itself runs through loadAllData and
 * the handle* and loadData helpers, which pass the two connections and their statements explicitly
 * instead of keeping them in fields.
 */
public class NFAOPMPGSQLDataMigration extends JPanel implements ActionListener {

    /**
     * JDBC driver class loaded once before both connections open in loadAllData;
     * handleSNMPforMigratedDetails switches it, together with isMSSQL, to the SQL Server driver
     * when the stored source URL does not contain "postgres".
     */
    public static String driver = "org.postgresql.Driver";
    /**
     * Selects the dialect everywhere: the _CQry_MSSQL or _CQry_PGSQL create templates, the
     * pg_class or sysobjects lookups, the bit-or-boolean status binding, and the decrypt functions
     * in handleSNMP. Being static, one value holds for every instance in the process.
     */
    public static boolean isMSSQL = false;
    /**
     * Path of the table-details properties file, recorded by loadAllData.
     */
    public String propPath = "";
    /**
     * Set by loadAllData from its argument; for migrationType 3 without a local data folder, its
     * postProcess does the folder work and its dir field is the source directory handed to
     * moveWaasProps.
     */
    public static ShareFile sf;
    private JButton startButton;
    /**
     * Category under which every flag below is stored in the destination System_Properties table;
     * each flag's PARAMVALUE holds text, and getMigrationStatus treats only "true" as set.
     */
    private static final String DATAMIGRATION = "DATAMIGRATION";
    private static final String CONF_MIGRATION_STARTED = "CONF_MIGRATION_STARTED";
    private static final String CONFIGURATION_MIGRATED = "CONFIGURATION_MIGRATED";
    private static final String AGG_MIGRATION_STARTED = "AGG_MIGRATION_STARTED";
    private static final String AGGREGATE_DATA_MIGRATED = "AGGREGATE_DATA_MIGRATED";
    private static final String RAW_MIGRATION_STARTED = "RAW_MIGRATION_STARTED";
    private static final String RAW_DATA_MIGRATED = "RAW_DATA_MIGRATED";
    /**
     * Value written for a set flag; getMigrationStatus compares against "true" ignoring case.
     */
    private static final String IS_MIGRATED = "true";
    /**
     * Parameter under which loadAllData stores the source JDBC URL at the end of a run;
     * handleSNMPforMigratedDetails reads it back to reconnect to the source.
     */
    private static final String NFA_PATH = "NFA_PATH";
    /**
     * Set to true by loadConf only after its last step and just before its commit; loadAllData
     * reads it right after loadConf to choose between continuing and exiting.
     */
    private static boolean conf_status = false;
    /**
     * Logs under StatusLogger's class name, so output goes to that logger's handlers rather than
     * to one named after this class.
     */
    private static final Logger LOG = Logger.getLogger(StatusLogger.class.getName());

    /**
     * Builds the panel with no layout and no button; main and the later SNMP step use this form
     * and call only methods that never touch startButton.
     */
    public NFAOPMPGSQLDataMigration() {
    }

    /**
     * doClick fires actionPerformed at once on the calling thread, so constructing this panel
     * leaves the button disabled and the wait cursor set before the caller continues.
     */
    public NFAOPMPGSQLDataMigration(long taskId) {
        super(new BorderLayout());
        startButton = new JButton("Start");
        startButton.setActionCommand("start");
        startButton.addActionListener(this);
        startButton.doClick();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only locks the UI; this listener starts no migration work.
        startButton.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /**
     * Passes the static sf, so any ShareFile must already be stored in that field before main
     * runs, because loadAllData writes its argument back into sf.
     */
    public static void main(String args[]) throws Exception {
        NFAOPMPGSQLDataMigration dataMig = new NFAOPMPGSQLDataMigration();
        dataMig.loadAllData(args, sf);
    }

    /**
     * Needs at least six arguments: source URL, destination URL, table-details properties file,
     * create-table properties file, source install path and destination install path. An optional
     * seventh picks phases by substring, defaulting to "Conf,AggData"; for example "Conf,RawData"
     * runs configuration and raw copies but skips the remaining aggregate copy. Fewer than six
     * arguments throw ArrayIndexOutOfBoundsException before any connection is opened.
     */
    public void loadAllData(String[] args, ShareFile sFile) throws Exception {
        String osName = System.getProperty("os.name");
        LOG.log(Level.INFO, "os== " + osName);
        String srcUrl = args[0];
        String dstUrl = args[1];
        String propertyFile = args[2];
        String CTablePropFile = args[3];
        String nfaPath = args[4];
        String opmPath = args[5];

        LOG.log(Level.INFO, "srcurl = " + srcUrl + " \ndsturl = " + dstUrl + " \npropertyfile = " + propertyFile + " \nctablepropfile = " + CTablePropFile + " \nnfapath = " + nfaPath + " \nopmpath = " + opmPath);
        String handleDate = "Conf,AggData";
        if (args.length > 6) {
            handleDate = args[6];
        }
        sf = sFile;
        this.propPath = propertyFile;
        Connection oriConn = null;
        Connection dstConn = null;
        Statement stmtOrg = null;
        Statement stmtDst = null;
        Properties tblDetail = null;
        Properties createTbl = null;
        String confStatus = null;
        ResultSet rs = null;
        try {
            // Loads the driver named by the static field; both DriverManager connections below
            // rely on it.
            Class.forName(driver);
            oriConn = DriverManager.getConnection(srcUrl);
            // The source is only read, so each statement commits on its own.
            oriConn.setAutoCommit(true);
            LOG.log(Level.INFO, "Netflow DB connection established");
            dstConn = DriverManager.getConnection(dstUrl);
            // The destination starts without autocommit so the configuration phase, from its start
            // flag through loadConf, commits or rolls back as one unit.
            dstConn.setAutoCommit(false);
            LOG.log(Level.INFO, "OpManager DB connection established");
            try {
                // A missing or unreadable file is only logged here, leaving tblDetail or createTbl
                // null; later lookups on that object then fail inside the phases that use it.
                tblDetail = loadProperty(propertyFile);
                createTbl = loadProperty(CTablePropFile);
            } catch (Exception ex) {
                LOG.log(Level.INFO, ex.toString());
                ex.printStackTrace();
            }

            stmtOrg = oriConn.createStatement();
            stmtDst = dstConn.createStatement();

            // SQL Server destinations first get their master key and certificate, and the
            // bulk-copy program files are moved from the source bin folder to the destination bin
            // folder when present.
            if (isMSSQL) {
                NFAOPMMSSQLDataMigration mmsqlDM = new NFAOPMMSSQLDataMigration();
                mmsqlDM.createMasterKeyAndCertificate(stmtDst);
                if (new File(nfaPath + File.separator + "bin" + File.separator + "bcp.exe").exists()) {
                    moveFile(new File(nfaPath + File.separator + "bin" + File.separator + "bcp.exe"), new File(opmPath + File.separator + "bin" + File.separator + "bcp.exe"));
                }
                if (new File(nfaPath + File.separator + "bin" + File.separator + "bcp.rll").exists()) {
                    moveFile(new File(nfaPath + File.separator + "bin" + File.separator + "bcp.rll"), new File(opmPath + File.separator + "bin" + File.separator + "bcp.rll"));
                }
            }

            // The configuration phase probes both installations first: nfaServerCheck exits the
            // process if either web port answers, so tables are never replaced while a server is
            // running. The source probe uses the address in productInfo[2], the destination probe
            // localhost.
            if (handleDate.indexOf("Conf") != -1) {
                nfaServerCheck(nfaPath, NFAOPMDataIntegration.productInfo[2], false);
                nfaServerCheck(opmPath, null, true);
                // An already finished configuration is only reported; if "Conf" was the only phase
                // asked for the run ends with status 0, otherwise it falls through to the other
                // listed phases.
                if (getMigrationStatus("DATAMIGRATION", "CONFIGURATION_MIGRATED", stmtDst)) {
                    if (!NFAOPMDataIntegration.console) {
                        LOG.log(Level.WARNING, "\n\n<<<===Configuration Data Already Loaded.===>>>");
                        JOptionPane.showMessageDialog(null, "Configuration Data Already Loaded.");
                    } else {
                        LOG.log(Level.WARNING, "<<<===Configuration Data Already Loaded.===>>>");
                        ConsoleOut.println("\n<<===Configuration Data Already Loaded.===>>>\n");
                    }
                    if ("Conf".equals(handleDate)) {
                        System.exit(0);
                    }
                } else {
                    // Records that configuration copying began; it is set back to "false" below if
                    // loadConf does not finish.
                    migrationStatus(stmtDst, DATAMIGRATION, CONF_MIGRATION_STARTED, IS_MIGRATED);
                    ConsoleOut.println("\n<<<Configuration Migration Started .... >>>");
                    loadConf(oriConn, dstConn, tblDetail, stmtOrg, stmtDst, nfaPath, opmPath);
                    // conf_status stays false when any step in loadConf threw, because loadConf
                    // catches and prints its own exceptions; the run then resets the start flag
                    // and exits with status 0 in both GUI and console mode.
                    if (!conf_status) {
                        migrationStatus(stmtDst, DATAMIGRATION, CONF_MIGRATION_STARTED, "false");
                        if (!NFAOPMDataIntegration.console) {
                            LOG.log(Level.WARNING, "<<<===Failed to load Configuration Data.===>>>");
                            JOptionPane.showMessageDialog(null, "Failed to load Configuration Data.");
                            System.exit(0);
                        } else {
                            LOG.log(Level.WARNING, "<<<===Failed to load Configuration Data.===>>>");
                            ConsoleOut.println("Failed to load Configuration Data.");
                            System.exit(0);
                        }
                    }
                    // Commits before any file moves so the configuration rows are kept even if a
                    // later folder or property step fails.
                    dstConn.commit();

                    // A data folder under the NetFlow path means local folders are moved.
                    // Otherwise, for migrationType 3 only, the ShareFile post-processing does the
                    // folder work, and the waas.properties it fetched is then moved in.
                    if (new File(nfaPath + File.separator + "data").exists()) {
                        // moveDirectory moves files one by one and leaves emptied source folders
                        // behind; a missing reports or TmpAggData folder is skipped without error.
                        moveDirectory(nfaPath + File.separator + "data", opmPath + File.separator + "data");
                        moveDirectory(nfaPath + File.separator + "reports", opmPath + File.separator + "reports");
                        moveDirectory(nfaPath + File.separator + "TmpAggData", opmPath + File.separator + "TmpAggData");
                        moveWaasProps(opmPath, nfaPath);
                    } else if (NFAOPMDataIntegration.migrationType == 3) {
                        ConsoleOut.println("\n\n<<<Moving Folders .... Please wait..>>>");
                        sf.postProcess();
                        moveWaasProps(opmPath, sf.dir);
                    }
                    // Runs whichever branch above applied, and also when neither did, merging the
                    // selected nfa.properties keys into the destination copy.
                    handleNFAProperties(nfaPath, opmPath);
                    // Autocommit from here on, so each table copy and flag write in the aggregate
                    // phase is kept on its own; a failure midway leaves earlier tables in place
                    // for a resumed run.
                    dstConn.setAutoCommit(true);
                    // Set before the partial copy; the later non-partial loadData reads this flag
                    // as aggStatus and then skips lookup tables already filled, which is how an
                    // interrupted aggregate run resumes.
                    migrationStatus(stmtDst, DATAMIGRATION, AGG_MIGRATION_STARTED, IS_MIGRATED);
                    // partial=true reloads the parent meta tables in full and copies only the
                    // lookup tables whose END_INDEX, or ENDTIME for MediaTrace_MetaTable, is -1;
                    // the rest wait for the AggData phase.
                    loadData(oriConn, dstConn, tblDetail, createTbl, "table_data_order", stmtOrg, stmtDst, true);
                    migrationStatus(stmtDst, DATAMIGRATION, AGGREGATE_DATA_MIGRATED, IS_MIGRATED);
                    // CONFIGURATION_MIGRATED is set only after the partial aggregate copy, so a
                    // crash before this point makes the next run redo the configuration phase.
                    migrationStatus(stmtDst, DATAMIGRATION, CONFIGURATION_MIGRATED, IS_MIGRATED);
                    ConsoleOut.println("\n<<<Configuration Migration Ended .... >>>");
                    LOG.log(Level.WARNING, "<<<<<<<<============Configuration and Partial Aggregation tables Dump over=========>>>>>>>>");
                }

            }
            // Also covers runs that skipped the configuration phase, so the aggregate and raw
            // phases always run in autocommit.
            dstConn.setAutoCommit(true);
            if (handleDate.indexOf("AggData") != -1) {
                ConsoleOut.println("\n<<<Aggregate Data Migration Started .... >>>");
                // partial=false copies the remaining lookup tables; with aggStatus true, any
                // lookup table already registered and non-empty on the destination is skipped.
                loadData(oriConn, dstConn, tblDetail, createTbl, "table_data_order", stmtOrg, stmtDst, false);
                LOG.log(Level.WARNING, "<<<<<<<<============ Remaining Aggregation tables Dump over=========>>>>>>>>");
                ConsoleOut.println("\n<<<Aggregate Data Migration Ended .... >>>");
            }
            if (handleDate.indexOf("RawData") != -1) {
                ConsoleOut.println("\n<<<Raw Data Migration Started .... >>>");
                migrationStatus(stmtDst, DATAMIGRATION, RAW_MIGRATION_STARTED, IS_MIGRATED);
                // For the raw list loadData runs both the -1 and the non -1 pass for each listed
                // meta table and skips any lookup table already registered and filled on the
                // destination.
                loadData(oriConn, dstConn, tblDetail, createTbl, "table_raw_order", stmtOrg, stmtDst, true);
                migrationStatus(stmtDst, DATAMIGRATION, RAW_DATA_MIGRATED, IS_MIGRATED);
                LOG.log(Level.WARNING, "<<<<<<<<============Raw tables dump over==========>>>>>>>>");
                ConsoleOut.println("\n<<<Raw Data Migration Ended .... >>>");
            }
            LOG.log(Level.WARNING, "<<<<<<<<======================================================>>>>>>>>");
            LOG.log(Level.WARNING, "<<<<<<<<============Migration Completed Successfully==========>>>>>>>>");
            LOG.log(Level.WARNING, "<<<<<<<<======================================================>>>>>>>>");
            // Stored only when no earlier step exited: NFA_PATH holds the source JDBC URL and
            // NFA_LOC the source install path, both read later by handleSNMPforMigratedDetails.
            migrationStatus(stmtDst, DATAMIGRATION, NFA_PATH, srcUrl);
            migrationStatus(stmtDst, DATAMIGRATION, "NFA_LOC", nfaPath);
            if (!NFAOPMDataIntegration.console) {
                JOptionPane.showMessageDialog(null, "Kindly run NetFlow server DB until OpManager server start.");
            } else {
                ConsoleOut.println("<<<<<<<<==========================================>>>>>>>>");
                ConsoleOut.println("Kindly run NetFlow server DB until OpManager server start.");
                ConsoleOut.println("<<<<<<<<==========================================>>>>>>>>");
            }
        } catch (ClassNotFoundException ex) {
            // A missing driver class resets the done flags to "false" and is rethrown unchecked.
            updateMigrationStatus(stmtDst);
            throw new RuntimeException(ex);
        } catch (SQLException e) {
            LOG.log(Level.INFO, e.toString());
            // Any SQLException reaching here, most often a failed connection, shows a checklist
            // and exits with status 1; productInfo[0] equal to 2 adds an item about the source
            // server address.
            if (Long.parseLong(NFAOPMDataIntegration.productInfo[0]) == 2) {
                if (!NFAOPMDataIntegration.console) {
                    JOptionPane.showMessageDialog(null, "1.Please start Netflow Server DB & OpManager Server DB before running Migration \n 2.Check if NetFlow Server IP Address is Correct \n 3.Check if pg_hba.conf and postgresql.conf are changed\n4.Stop OpManager Postgres DB if running");
                } else {
                    ConsoleOut.println("1.Please start Netflow Server DB & OpManager Server DB before running Migration \n 2.Check if NetFlow Server IP Address is Correct \n 3.Check if pg_hba.conf and postgresql.conf are changed\n4.Stop OpManager Postgres DB if running");
                }

            } else {
                if (!NFAOPMDataIntegration.console) {
                    JOptionPane.showMessageDialog(null, "1.Please start Netflow Server DB & OpManager Server DB before running Migration \n  2.Check if pg_hba.conf and postgresql.conf are changed\n 3.Stop OpManager Postgres DB if running");
                } else {
                    ConsoleOut.println("1.Please start Netflow Server DB & OpManager Server DB before running Migration \n  2.Check if pg_hba.conf and postgresql.conf are changed\n 3.Stop OpManager Postgres DB if running");
                }
            }
            System.exit(1);
        } catch (Exception ex) {
            // Other failures reset the three done flags so the next run treats configuration,
            // aggregate and raw data as unfinished, then the method returns normally.
            updateMigrationStatus(stmtDst);
            ex.printStackTrace();
        } finally {
            // Statements are closed before their connections; a close failure is rethrown
            // unchecked.
            try {
                if (stmtOrg != null) {
                    stmtOrg.close();
                }
                if (stmtDst != null) {
                    stmtDst.close();
                }
                if (oriConn != null) {
                    oriConn.close();
                }
                if (dstConn != null) {
                    dstConn.close();
                }
                if(rs != null){
                    rs.close();
                }
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Returns true or ends the process: it exits with status 1 when the web server of the given
     * installation answers, and also when any step of finding its port fails. The installation
     * counts as stopped only when the port can be read and no probe succeeds.
     */
    public boolean nfaServerCheck(String nfaPath, String ipAddr, boolean isOpm) {
        FileInputStream fileIn = null;
        try {
            // Adds a trailing separator so the appended "netflow" or "conf" forms a child path.
            if (!nfaPath.endsWith(File.separator)) {
                nfaPath = nfaPath + File.separator;
            }
            LOG.log(Level.INFO, "nflocation == " + nfaPath);
            String nfapathUrl = null;
            String nfaprotocol = null;
            // The probe window is 1000 ms, so the loop below sleeps one second, probes a second
            // time and then stops: at most two probes in all.
            long timeDiff = 1000l;
            long webPort;
            long curretTime = System.currentTimeMillis();
            LOG.log(Level.INFO, "product ino  == " + NFAOPMDataIntegration.productInfo[0]);
            // Layouts differ: for the source when productInfo[0] is not 1, nfa.properties and
            // server.xml both sit under <path>/netflow; otherwise server.xml is under <path>/conf
            // and nfa.properties under <path>/conf/netflow. For example path /src with
            // productInfo[0]=2 reads /src/netflow/nfa.properties.
            if (Long.parseLong(NFAOPMDataIntegration.productInfo[0]) != 1 && !isOpm) {
                nfaPath = nfaPath + "netflow";
                nfapathUrl = nfaPath;
            } else {
                nfaPath = nfaPath + "conf";
                nfapathUrl = nfaPath + File.separator + "netflow";
            }
            // The Protocol property is overridden to https whenever server.xml has a Connector
            // with a scheme attribute; a missing nfa.properties is only printed, leaving the
            // protocol null unless server.xml sets it.
            try {
                LOG.log(Level.INFO, "nfaProp loc == " + nfapathUrl + File.separator + "nfa.properties");
                fileIn = new FileInputStream(nfapathUrl + File.separator + "nfa.properties");
                Properties nfaProperties = new Properties();
                nfaProperties.load(fileIn);
                nfaprotocol = nfaProperties.getProperty("Protocol");
                if (checkProtocol(nfaPath + File.separator + "server.xml")) {
                    nfaprotocol = "https";
                }
                LOG.log(Level.INFO, "protocol == " + nfaprotocol);
            } catch (Exception e) {
                e.printStackTrace();
            }
            fileIn = null;
            LOG.log(Level.INFO, "nfaIPAddres == " + ipAddr);
            // Covers both a real null and the text "null" that productInfo can carry.
            if ("null".equalsIgnoreCase(ipAddr) || ipAddr == null) {
                ipAddr = "localhost";
            }
            LOG.log(Level.INFO, "server.xml  == " + nfaPath + File.separator + "server.xml");
            PortCheckerUtil checkPort = PortCheckerUtil.getInstance();
            checkPort.parseXml(nfaPath + File.separator + "server.xml");
            // The protocol chooses between the HTTPS_PORT and HTTP_PORT values that
            // PortCheckerUtil parsed from server.xml; a non-numeric value throws and reaches the
            // outer catch, which exits.
            if ("https".equalsIgnoreCase(nfaprotocol)) {
                webPort = Long.parseLong(checkPort.getPort("HTTPS_PORT", false));
            } else {
                webPort = Long.parseLong(checkPort.getPort("HTTP_PORT", false));
            }
            LOG.log(Level.INFO, "protocol == " + nfaprotocol + "\t webPort == " + webPort + "\tsName == " + ipAddr);
            boolean server = isServerRunning(nfaprotocol, webPort, ipAddr, "");
            // Keeps probing while nothing answers and the window has not passed; see timeDiff
            // above for the resulting count.
            while (!server && System.currentTimeMillis() - curretTime < timeDiff) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                server = isServerRunning(nfaprotocol, webPort, ipAddr, "");
            }
            // A server answering on either installation stops the migration before any table is
            // touched.
            if (server) {
                if (!NFAOPMDataIntegration.console) {
                    JOptionPane.showMessageDialog(null, "Please stop Netflow Server & OpManager Server and try again");
                } else {
                    ConsoleOut.println("Please stop Netflow Server & OpManager Server and try again");
                }
                System.exit(1);
            }

        } catch (Exception e) {
            // Any failure in locating, parsing or probing the port is handled like a running
            // server and ends the process.
            LOG.log(Level.INFO, e.toString());
            if (!NFAOPMDataIntegration.console) {
                JOptionPane.showMessageDialog(null, "Please stop Netflow Server & OpManager Server and try again");
            } else {
                ConsoleOut.println("Please stop Netflow Server & OpManager Server and try again");
            }
            System.exit(1);
        } finally {
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }

    public boolean isServerRunning(String protocol, long webPort, String sName, String webPath) {
        boolean server = false;
        try {
            URL baseURL = new URL(protocol, sName, (int) webPort, webPath);
            server = isServerAlreadyRunning(baseURL);
        } catch (Exception e) {
            LOG.log(Level.INFO, e.toString());
            server = true;
        }
        return server;
    }

    /**
     * Reports running only when at least one response byte arrives; a refused connection or other
     * I/O error returns false, except an SSL handshake failure, which shows that a listener
     * accepted the connection and so ends the process with status 1.
     */
    public boolean isServerAlreadyRunning(URL baseURL) {
        BufferedInputStream buffIn = null;
        HttpURLConnection urlconn = null;
        ByteArrayOutputStream byteArrOut = null;
        boolean isServerRunning = false;
        try {
            urlconn = getConnection(baseURL);
            if (urlconn == null) {
                return isServerRunning;
            }
            buffIn = new BufferedInputStream(urlconn.getInputStream());
            byteArrOut = new ByteArrayOutputStream();
            // One byte is enough; the rest of the body is not read.
            if (buffIn.read() != -1) {
                isServerRunning = true;
            }

        } catch (Exception e) {
            if (e instanceof SSLHandshakeException) {
                LOG.log(Level.INFO, e.toString());
                if (!NFAOPMDataIntegration.console) {
                    JOptionPane.showMessageDialog(null, "Please stop Netflow Server and try again");
                } else {
                    ConsoleOut.println("Please stop Netflow Server and try again");
                }
                System.exit(1);
            }
            LOG.log(Level.INFO, e.toString());
            return isServerRunning;
        } finally {
            try {
                if (buffIn != null) {
                    buffIn.close();
                }
                if (urlconn != null) {
                    urlconn.disconnect();
                    urlconn = null;
                }
                if (byteArrOut != null) {
                    byteArrOut.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return isServerRunning;
    }

    /**
     * Returns true when any Connector element in the file carries a scheme attribute, whatever its
     * value; a missing or unparsable file gives false.
     */
    public boolean checkProtocol(String nfaserverXml) {
        try {
            Document doc = XmlUtil.parseXML(new File(nfaserverXml));
            Element ele = doc.getDocumentElement();
            NodeList nodeList = ele.getElementsByTagName("Connector");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element nodeEle = (Element) nodeList.item(i);
                if (nodeEle.hasAttribute("scheme")) {
                    return true;
                }
            }

        } catch (Exception e) {
            LOG.log(Level.INFO, e.toString());
            return false;
        }
        return false;
    }

    /**
     * Rethrows after printing so each caller decides how to handle a missing file; loadAllData
     * only logs it.
     */
    public static Properties loadProperty(String path) throws Exception {
        try {
            Properties prop = new Properties();
            prop.load(new FileInputStream(path));
            return prop;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Replaces every configuration table named in table_order on the destination transaction, then
     * copies schedules, alert profiles and one engineparameter value. Exceptions never escape: a
     * failure is printed, conf_status stays false, and the rollback in finally discards the
     * uncommitted destination writes. After a successful commit that rollback has nothing left to
     * undo.
     */
    public void loadConf(Connection oriConn, Connection dstConn, Properties prop, Statement stmtOrg, Statement stmtDst, String nfaPath, String opmPath) throws Exception {
        ResultSet rs = null;
        try {
            String tableOrder = prop.getProperty("table_order");
            String tblOrder[] = tableOrder.split(",");
            // Empties tables in reverse of load order, so when table_order lists referenced tables
            // before the tables pointing to them, the pointing rows go first. The two credential
            // tables are never emptied here.
            for (int count = tblOrder.length - 1; count > -1; count--) {
                String tblNam = tblOrder[count];
                if ("CredentialDetails".equalsIgnoreCase(tblNam) || "CredentialManager".equalsIgnoreCase(tblNam)) {
                    continue;
                }
                stmtDst.executeUpdate(" delete from " + tblNam);
            }
            // GrpIPBetweenSites is emptied on its own, apart from the listed tables.
            stmtDst.executeUpdate("delete from GrpIPBetweenSites");
            for (int count = 0; count < tblOrder.length; count++) {
                LOG.log(Level.INFO, "loading table  =============| " + tblOrder[count] + " |=============");
                String tblNam = tblOrder[count];
                // The plugin test reads the static NFAOPMDataIntegration.nfaPath, not the nfaPath
                // argument. For a plugin source every listed table, credentials included, is
                // copied with its <table>_SelQry; otherwise the credential tables are skipped and
                // the rest copied with select *. Each copy also refreshes the sequence named by
                // <table>_UVHName.
                if (NFAOPMDataIntegration.isNFAPlugin(NFAOPMDataIntegration.nfaPath)) {
                    loadData(oriConn, dstConn, tblNam, prop.getProperty(tblNam + "_SelQry"), prop.getProperty(tblNam + "_UVHName"), true, stmtOrg, stmtDst);
                } else if ("CredentialDetails".equalsIgnoreCase(tblNam) || "CredentialManager".equalsIgnoreCase(tblNam)) {
                    // credential tables are not copied here
                } else {
                    loadData(oriConn, dstConn, tblNam, (String) null, prop.getProperty(tblNam + "_UVHName"), true, stmtOrg, stmtDst);
                }

            }
            // Both helpers catch and print their own exceptions, so a failure inside them does not
            // keep conf_status from being set.
            handleScheduler(oriConn, dstConn, stmtOrg, stmtDst);
            handleAlertProfile(oriConn, dstConn, stmtOrg, stmtDst, nfaPath, opmPath);
            // The isNBAShutdown value is copied only when the source has that row, and the
            // destination row is updated, never inserted.
            String query = "select pvalue from engineparameter where name = 'isNBAShutdown'";
            rs = stmtOrg.executeQuery(query);
            if (rs.next()) {
                query = "update engineparameter set pvalue = '" + rs.getString(1) + "'  where name = 'isNBAShutdown'";
                stmtDst.executeUpdate(query);
            }
            NFAOPMPGSQLDataMigration.conf_status = true;
            dstConn.commit();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dstConn != null) {
                    dstConn.rollback();
                }
                if(rs != null){
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Recreates and fills each raw lookup table listed in the source RawMetaTable. Router rows
     * give, per device id, its IP address and the table definition for its flow type; that
     * definition's create query is rewritten to the lookup table name, the destination table is
     * dropped and created, and its rows are copied. Failures are printed and end the loop.
     */
    public void handleRawMetaTbl(Connection oriConn, Connection dstConn, Properties prop, Properties crtTbl, String tblNam, Statement stmtOrg, Statement stmtDst) throws Exception {
        ResultSet rs = null;
        Statement stmtOrg1 = null;
        try {
            // A separate statement keeps rs open while loadData runs its own queries on stmtOrg;
            // re-executing a JDBC statement closes the result set it had open.
            stmtOrg1 = oriConn.createStatement();
            rs = stmtOrg1.executeQuery("SELECT ROUTER_IP,FLOW_TYPE,ROUTER_ID FROM NETFLOW_ROUTER");
            Map<Long, NFTableDef> idVsNFTblDef = new HashMap<>();
            Map<Long, String> devIDVsDevIP = new HashMap<>();
            NFTableDef nfTableDef;
            Map<Long, NFTableDef> flowtypeVsNFTblDef = new HashMap<>();
            while (rs.next()) {
                // Table definitions are fetched once per flow type and shared by every router of
                // that type.
                if (!flowtypeVsNFTblDef.containsKey(rs.getLong(2))) {
                    nfTableDef = NFTableQueryInfo.getInstance().getRouterNFTable(rs.getLong(2));
                    flowtypeVsNFTblDef.put(rs.getLong(2), nfTableDef);
                }
                idVsNFTblDef.put(rs.getLong(3), flowtypeVsNFTblDef.get(rs.getLong(2)));
                devIDVsDevIP.put(rs.getLong(3), rs.getString(1));
            }
            rs.close();
            rs = stmtOrg1.executeQuery("SELECT DEVICE_ID,LOOKUP_TABLENAME FROM RawMetaTable");
            while (rs.next()) {
                // A device listed in RawMetaTable but missing from NETFLOW_ROUTER yields a null
                // definition; the exception that follows ends the loop and is only printed.
                NFTableDef nfTableDef_temp = idVsNFTblDef.get(rs.getLong(1));
                NFRawDataWriter nfw = new NFRawDataWriter();
                nfw = (NFRawDataWriter) nfw.newWriterInstance(devIDVsDevIP.get(rs.getLong(1)), nfTableDef_temp);
                String createQry = isMSSQL ? nfTableDef_temp.getCreateTableQuery("MSSQL") : nfTableDef_temp.getCreateTableQuery("PSQL");
                String tabName = nfTableDef_temp.getTableName();
                // Swaps the definition's own table name in the create query for the lookup table
                // name taken from RawMetaTable.
                createQry = NbaUtil.findAndReplace(createQry, tabName, rs.getString(2));
                stmtDst.executeUpdate(getDropQuery(rs.getString(2)));
                stmtDst.executeUpdate(createQry);
                loadData(oriConn, dstConn, rs.getString(2), null, null, true, stmtOrg, stmtDst);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmtOrg1 != null) {
                    stmtOrg1.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies the lookup tables registered in one meta table, for meta tables flagged by
     * <table>_IsMetaTbl. <table>_SubSqlQry must return each row's template name in column 1 and
     * lookup table name in column 2; the template name picks the create query
     * <template>_CQry_PGSQL or _CQry_MSSQL, whose $table_name$ becomes the lookup name. partial
     * selects rows whose END_INDEX (ENDTIME for MediaTrace_MetaTable) is -1, otherwise all other
     * rows. Exceptions are printed, not thrown.
     */
    public void handleMetaTbl(Connection oriConn, Connection dstConn, Properties prop, Properties crtTbl, String tblNam, Statement stmtOrg, Statement stmtDst, Boolean partial, String key, boolean aggStatus) throws Exception {
        ResultSet resultSet = null;
        Statement stmtOrg1 = null;
        String subSqlQry = null;
        FileOutputStream fileOut = null;
        try {

            if (prop.getProperty(tblNam + "_IsMetaTbl") != null) {
                // Its own statement keeps resultSet open while loadData and insertInMetaTable
                // reuse stmtOrg.
                stmtOrg1 = oriConn.createStatement();
                subSqlQry = prop.getProperty(tblNam + "_SubSqlQry");
                LOG.log(Level.INFO, "<<<<<<<<============Partial:: " + partial + "===>>>>>>>>");
                if (partial) {
                    if (!"MediaTrace_MetaTable".equalsIgnoreCase(tblNam)) {
                        resultSet = stmtOrg1.executeQuery(subSqlQry + " where END_INDEX = -1");
                        LOG.log(Level.INFO, "<<<<<<<<============SubSelQry:: " + subSqlQry + " where END_INDEX = -1===>>>>>>>>");
                    } else {
                        resultSet = stmtOrg1.executeQuery(subSqlQry + " where ENDTIME = -1");
                        LOG.log(Level.INFO, "<<<<<<<<============SubSelQry:: " + subSqlQry + " where ENDTIME = -1===>>>>>>>>");
                    }

                } else {
                    if (!"MediaTrace_MetaTable".equalsIgnoreCase(tblNam)) {
                        resultSet = stmtOrg1.executeQuery(subSqlQry + " where END_INDEX != -1");
                        LOG.log(Level.INFO, "<<<<<<<<============SubSelQry:: " + subSqlQry + " where END_INDEX != -1===>>>>>>>>");
                    } else {
                        resultSet = stmtOrg1.executeQuery(subSqlQry + " where ENDTIME != -1");
                        LOG.log(Level.INFO, "<<<<<<<<============SubSelQry:: " + subSqlQry + " where ENDTIME != -1===>>>>>>>>");
                    }
                }
                while (resultSet.next()) {
                    String tbl_name = resultSet.getString(1);
                    String lookup_tbl_name = resultSet.getString(2);
                    LOG.log(Level.INFO, "<<<<<<<<============LookUpTable :: " + lookup_tbl_name + "===>>>>>>>>");
                    // Skip rules in order: raw runs skip lookup tables already registered and
                    // filled on the destination; partial passes and BillMetaTable always reload;
                    // otherwise a resumed aggregate run, with aggStatus true, skips tables
                    // checkTable finds done. For example, rerunning AggData after a crash reloads
                    // only tables not yet registered or still empty.
                    if ("table_raw_order".equalsIgnoreCase(key) && checkTable(tblNam, lookup_tbl_name, stmtDst)) {
                        LOG.log(Level.INFO, "<<<<<<<<============LookUpTable Migration done already hence skipping::: " + lookup_tbl_name + "===>>>>>>>>");
                        continue;
                    } else if (partial) {
                        // Do Nothing, Handle full dump
                    } else if ("BillMetaTable".equalsIgnoreCase(tblNam)) {
                        // BillMetaTable lookup tables are always reloaded
                    } else if (aggStatus && checkTable(tblNam, lookup_tbl_name, stmtDst)) {
                        LOG.log(Level.INFO, "<<<<<<<<============LookUpTable Migration done already hence skipping::: " + lookup_tbl_name + "===>>>>>>>>");
                        continue;
                    }
                    // Drop-then-create discards any partial copy from an earlier attempt before
                    // the rows are streamed in.
                    stmtDst.executeUpdate(getDropQuery(lookup_tbl_name));
                    String qry = crtTbl.getProperty(tbl_name + (isMSSQL ? "_CQry_MSSQL" : "_CQry_PGSQL"));
                    qry = qry.replace("$table_name$", lookup_tbl_name);
                    LOG.log(Level.INFO, "<<<<<<<<============Qry:: " + qry + "===>>>>>>>>");
                    LOG.log(Level.INFO, "<<<<<<<<============LookUpTable dropquery:: " + getDropQuery(lookup_tbl_name) + "===>>>>>>>>");
                    stmtDst.executeUpdate(qry);
                    loadData(oriConn, dstConn, lookup_tbl_name, null, null, true, stmtOrg, stmtDst);
                    // Partial passes and BillMetaTable outside raw runs need no per-row meta
                    // insert, because loadData has already reloaded the whole meta table there.
                    // Raw runs always reach insertInMetaTable, which adds the row only if it is
                    // missing.
                    if (!"table_raw_order".equalsIgnoreCase(key) && (partial ||"BillMetaTable".equalsIgnoreCase(tblNam))) {
                        continue;
                    }
                    insertInMetaTable(tblNam, lookup_tbl_name, stmtOrg, stmtDst, prop);
                }

                // After a partial pass the meta table's sequence, named by <table>_UVHName, is
                // copied from the source so new rows continue from the source's counter.
                if (partial && prop.getProperty(tblNam + "_UVHName") != null) {
                    stmtDst.executeUpdate(" delete from SeqGenState where SEQNAME = '" + prop.getProperty(tblNam + "_UVHName") + "'");
                    resultSet = stmtOrg1.executeQuery("select * from SeqGenState where SEQNAME = '" + prop.getProperty(tblNam + "_UVHName") + "'");
                    if (resultSet.next()) {
                        stmtDst.executeUpdate("insert into SeqGenState values ('" + resultSet.getString(1) + "','" + resultSet.getString(2) + "')");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (stmtOrg1 != null) {
                    stmtOrg1.close();
                }
                if (fileOut != null) {
                    fileOut.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies the numbered file meta tables of two data spaces, nfa and wlc, then sequence rows.
     * DATASPACE_PREFIX and WLC_DATASPACE_PREFIX give the highest index checked: with 2,
     * filemetatable_nfa0 to filemetatable_nfa2 are looked up in the source information_schema, and
     * each one found is dropped, created from the FileMetaTable template as FileMetaTable_NFA<i>
     * and filled. Missing indices are skipped, and failures are printed only.
     */
    public void handleFileMetaTbl(Connection oriConn, Connection dstConn, Properties prop, Properties crtTbl, String tblNam, Statement stmtOrg, Statement stmtDst) {
        ResultSet rs = null;
        Statement stmtOrg1 = null;
        try {
            stmtOrg1 = oriConn.createStatement();
            rs = stmtOrg1.executeQuery("select DATASPACE_PREFIX,WLC_DATASPACE_PREFIX from NetFlow_Properties");
            long limit = 0, wlclimit = 0;
            // Without a properties row both limits stay 0, so only index 0 of each space is
            // checked.
            if (rs.next()) {
                limit = rs.getLong(1);
                wlclimit = rs.getLong(2);
            }
            rs.close();
            String dSpace = "nfa";
            String dNspace = "FileMetaTable_NFA";
            for (int count = 0; count < 2; count++) {
                if (count == 1) {
                    dSpace = "wlc";
                    dNspace = "FileMetaTable_WLC";
                    limit = wlclimit;
                }
                for (int i = 0; i <= limit; i++) {
                    // PostgreSQL stores unquoted names in lower case in information_schema, hence
                    // the lower-case name in the lookup.
                    String qry = "select * from information_schema.tables where table_name = '" + "filemetatable_" + dSpace + i + "'";
                    rs = stmtOrg1.executeQuery(qry);
                    if (rs.next()) {
                        qry = crtTbl.getProperty("FileMetaTable_CQry_" + (isMSSQL ? "MSSQL" : "PGSQL"));
                        qry = qry.replace("$table_name$", dNspace + i);
                        stmtDst.executeUpdate(getDropQuery(dNspace + i));
                        stmtDst.executeUpdate(qry);
                        loadData(oriConn, dstConn, dNspace + i, null, null, true, stmtOrg, stmtDst);
                    }
                }
            }
            // Next the FileMetaTable sequence, named by its _UVHName property, is copied from the
            // source.
            stmtDst.executeUpdate(" delete from SeqGenState where SEQNAME = '" + prop.getProperty(tblNam + "_UVHName") + "'");
            rs = stmtOrg1.executeQuery("select * from SeqGenState where SEQNAME = '" + prop.getProperty(tblNam + "_UVHName") + "'");
            if (rs.next()) {
                stmtDst.executeUpdate("insert into SeqGenState values ('" + rs.getString(1) + "','" + rs.getString(2) + "')");
            }
            // Every sequence whose name contains _NFA, _IPG, _WLC or _AS is copied. The underscore
            // is escaped so LIKE matches it literally instead of as any one character: SQL Server
            // uses ESCAPE '/', and in PostgreSQL the Java text E'%\\\\_NFA%' reaches the server as
            // E'%\\_NFA%', which the E-string turns into the pattern %\_NFA%.
            rs = isMSSQL ? stmtOrg1.executeQuery("select * from seqgenstate where seqname like '%/_NFA%' ESCAPE '/'  or  "
                    + "seqname like '%/_IPG%' ESCAPE '/' or  seqname like '%/_WLC%' ESCAPE '/'  or seqname like '%/_AS%' ESCAPE '/'")
                    : stmtOrg1.executeQuery("select * from seqgenstate where seqname like E'%\\\\_NFA%' or "
                            + " seqname like E'%\\\\_IPG%' or  seqname like E'%\\\\_WLC%'  or  seqname like E'%\\\\_AS%'");
            // Each matching name is replaced on the destination by delete then insert, so rows
            // already there are overwritten.
            while (rs.next()) {
                stmtDst.executeUpdate(" delete from SeqGenState where SEQNAME = '" + rs.getString(1) + "'");
                stmtDst.executeUpdate("insert into SeqGenState values ('" + rs.getString(1) + "','" + rs.getString(2) + "')");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmtOrg1 != null) {
                    stmtOrg1.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds the wireless meta tables from scratch on the destination. WlcMetaTable gets one row
     * per table listed in the WlcMetaTable_Tables property, each naming a <table>_WLC1 lookup.
     * Those lookups, WLCTopStatsMetaTable with its rows for four top-stats tables, and
     * FileMetaTable_WLC1 are then dropped and created empty. SQL errors are printed and rethrown.
     */
    public void handleWlc(Connection dstConn, Properties crtTbl, Statement stmtDst, Properties prop) throws Exception {
        try {
            stmtDst.executeUpdate(getDropQuery("WLCMetaTable"));
            stmtDst.executeUpdate(crtTbl.getProperty("WlcMetaTable_CQry_" + (isMSSQL ? "MSSQL" : "PGSQL")));
            // One multi-row INSERT: every element but the last is appended with a trailing comma
            // and the last one closes the list, so a single listed table means the loop runs zero
            // times. A listed table T yields ('T',<current millis>,-1,'T_WLC1',0,10000,'WLC1').
            StringBuffer insert = new StringBuffer("insert into WlcMetaTable values ");
            String tab[] = prop.getProperty("WlcMetaTable_Tables").split(",");
            for (int count = 0; count < tab.length - 1; count++) {
                long start = System.currentTimeMillis();
                insert.append("('" + tab[count] + "'," + start + ",-1,'" + tab[count] + "_WLC1',0,10000,'WLC1'),");
            }
            long start = System.currentTimeMillis();
            insert.append("('" + tab[tab.length - 1] + "'," + start + ",-1,'" + tab[tab.length - 1] + "_WLC1',0,10000,'WLC1')");
            stmtDst.executeUpdate(insert.toString());

            for (int count = 0; count < tab.length; count++) {
                stmtDst.executeUpdate(getDropQuery(tab[count] + "_WLC1"));
                // Create queries come from <table>_CQry_<dialect> in crtTbl with no name
                // substitution, unlike the meta-table templates.
                stmtDst.executeUpdate(crtTbl.getProperty(tab[count] + "_CQry_" + (isMSSQL ? "MSSQL" : "PGSQL")));
            }
            stmtDst.executeUpdate(getDropQuery("WLCTopStatsMetaTable"));
            stmtDst.executeUpdate(crtTbl.getProperty("WLCTopStatsMetaTable_CQry_" + (isMSSQL ? "MSSQL" : "PGSQL")));
            // Built like the WlcMetaTable insert, one statement for all rows, each top-stats table
            // getting rows tied to its _WLC0 and _WLC1 lookups.
            StringBuffer insert1 = new StringBuffer("insert into WLCTopStatsMetaTable values ");

            String tab1[] = {"TopWlcApplicationIn", "TopWlcApplicationOut", "TopWlcConversationIn", "TopWlcConversationOut"};
            for (int count = 0; count < tab1.length - 1; count++) {
                start = System.currentTimeMillis();
                insert1.append("('" + tab1[count] + "'," + start + ",-1,'" + tab1[count] + "_WLC0',10000,'WLC0'),");
                insert1.append("('" + tab1[count] + "'," + start + ",-1,'" + tab1[count] + "_WLC1',10000,'WLC1'),");
                insert1.append("('" + tab1[count] + "'," + start + ",-1,'" + tab1[count] + "_WLC1',10000,'WSG0'),");

            }
            start = System.currentTimeMillis();
            insert1.append("('" + tab1[tab1.length - 1] + "'," + start + ",-1,'" + tab1[tab1.length - 1] + "_WLC0',10000,'WLC0'),");
            insert1.append("('" + tab1[tab1.length - 1] + "'," + start + ",-1,'" + tab1[tab1.length - 1] + "_WLC1',10000,'WLC1')");
            stmtDst.executeUpdate(insert1.toString());

            // Both the _WLC0 and _WLC1 names are dropped before the one create query per table
            // runs.
            for (int count = 0; count < tab1.length; count++) {
                stmtDst.executeUpdate(getDropQuery(tab1[count] + "_WLC0"));
                stmtDst.executeUpdate(getDropQuery(tab1[count] + "_WLC1"));
                stmtDst.executeUpdate(crtTbl.getProperty(tab1[count] + "_CQry_" + (isMSSQL ? "MSSQL" : "PGSQL")));
            }
            stmtDst.executeUpdate(getDropQuery("FileMetaTable_WLC1"));
            // FileMetaTable_WLC1 comes from the shared FileMetaTable template with $table_name$
            // replaced.
            stmtDst.executeUpdate(crtTbl.getProperty("FileMetaTable_CQry_" + (isMSSQL ? "MSSQL" : "PGSQL")).replace("$table_name$", "FileMetaTable_WLC1"));
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * IF EXISTS makes dropping an absent table a no-op, so callers drop before every create
     * without checking first.
     */
    public String getDropQuery(String tblName) {
        return ("drop table if exists " + tblName);
    }

    /**
     * Recreates SocialMediaMetatable with one row for each of five user-traffic tables, then drops
     * and recreates those tables empty. The row for UserTrafficHourly reads
     * ('UserTrafficHourly',<current millis>,-1,'UserTrafficHourly',0,12000). SQL errors are
     * printed and rethrown.
     */
    public void handleSocialMedia(Connection dstConn, Properties crtTbl, Statement stmtDst) throws Exception {
        try {
            stmtDst.executeUpdate(getDropQuery("SocialMediaMetatable"));
            stmtDst.executeUpdate(crtTbl.getProperty("SocialMediaMetatable_CQry_" + (isMSSQL ? "MSSQL" : "PGSQL")));
            StringBuffer insert = new StringBuffer("insert into SocialMediaMetatable values ");
            String tab[] = {"UserTraffic10Min", "UserTrafficHourly", "UserTraffic6Hour", "UserTraffic24Hour", "UserTrafficWeekly"};
            for (int count = 0; count < tab.length - 1; count++) {
                long start = System.currentTimeMillis();
                insert.append("('" + tab[count] + "'," + start + ",-1,'" + tab[count] + "',0,12000),");
            }
            long start = System.currentTimeMillis();
            insert.append("('" + tab[tab.length - 1] + "'," + start + ",-1,'" + tab[tab.length - 1] + "',0,12000)");
            stmtDst.executeUpdate(insert.toString());

            for (int count = 0; count < tab.length; count++) {
                stmtDst.executeUpdate(getDropQuery(tab[count]));
                stmtDst.executeUpdate(crtTbl.getProperty(tab[count] + "_CQry_PGSQL"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Walks the comma-separated table list stored under key, table_data_order or table_raw_order,
     * and hands each table present on the destination to the matching copier. A missing key makes
     * it a no-op. An exception from any table is printed and stops the rest of the list; nothing
     * is thrown.
     */
    public void loadData(Connection oriConn, Connection dstConn, Properties prop, Properties crtTbl, String key, Statement stmtOrg, Statement stmtDst, Boolean partial) {
        ResultSet rsdst = null;
        FileOutputStream fileOut = null;
        try {
            String tableDataOrder = prop.getProperty(key);
            LOG.log(Level.INFO, "<<<<<<<<method entry============tableDataOrder:: " + tableDataOrder + "===>>>>>>>>");
            if (tableDataOrder == null) {
                return;
            }
            String tblDataOrder[] = tableDataOrder.split(",");
            boolean aggStatus = false;
            // For the aggregate list, AGG_MIGRATION_STARTED decides whether handleMetaTbl may skip
            // lookup tables already copied; raw runs keep false and rely on their own check.
            if (!"table_raw_order".equalsIgnoreCase(key)) {
                aggStatus = getMigrationStatus("DATAMIGRATION", "AGG_MIGRATION_STARTED", stmtDst);
                LOG.log(Level.INFO, "<<<<<<<<:: AggStatus" + aggStatus + "===>>>>>>>>");
            }
            for (int count = 0; count < tblDataOrder.length; count++) {
                String tblNam = tblDataOrder[count];
                // Existence is checked on the destination, where pg_class keeps unquoted names in
                // lower case; tables absent there are skipped, except FileMetaTable and
                // WAAS_MetaTable, which are handled even when missing.
                if (!isMSSQL) {
                    rsdst = stmtDst.executeQuery("select * from pg_class where relname='" + tblNam.toLowerCase() + "'");
                } else {
                    rsdst = stmtDst.executeQuery("select * from sysobjects where name='" + tblNam + "' and xtype='U'");
                }
                // rsdst is read only in this condition, so later queries on stmtDst, which close
                // it, do no harm.
                if (rsdst.next() || "FileMetaTable".equalsIgnoreCase(tblNam) || "WAAS_MetaTable".equalsIgnoreCase(tblNam)) {
                    // RawMetaTable itself is emptied and reloaded, a tmp folder under server.home
                    // is ensured, and then every raw lookup table is recreated by
                    // handleRawMetaTbl.
                    if ("RawMetaTable".equalsIgnoreCase(tblNam)) {
                        stmtDst.executeUpdate("delete from " + tblNam);
                        loadData(oriConn, dstConn, tblNam, prop.getProperty(tblNam + "_SelQry"), null, true, stmtOrg, stmtDst);
                        File tmp = new File(System.getProperty("server.home") + File.separator + "tmp");
                        if (!tmp.exists()) {
                            tmp.mkdir();
                        }
                        // handleRawMetaTbl needs NFTableQueryInfo's table definitions; reinitAll
                        // runs only when that cache reports it is not initialised.
                        if (!NFTableQueryInfo.getInstance().isInit()) {
                            NFTableQueryInfo.getInstance().reinitAll();
                        }
                        handleRawMetaTbl(oriConn, dstConn, prop, crtTbl, tblNam, stmtOrg, stmtDst);
                    } else if ("FileMetaTable".equalsIgnoreCase(tblNam)) {
                        // File meta tables are copied only in partial passes; a non-partial pass
                        // leaves them alone.
                        if (partial) {
                            handleFileMetaTbl(oriConn, dstConn, prop, crtTbl, tblNam, stmtOrg, stmtDst);
                        }
                    } else {
                        // In a partial pass WAAS_MetaTable is recreated empty from its template
                        // before the reload below fills it.
                        if (partial && "WAAS_MetaTable".equalsIgnoreCase(tblNam)) {
                            stmtDst.executeUpdate(getDropQuery("WAAS_MetaTable"));
                            stmtDst.executeUpdate(crtTbl.getProperty("WAAS_MetaTable_CQry_" + (isMSSQL ? "MSSQL" : "PGSQL")));
                        }
                        // Partial aggregate passes replace the whole parent meta table, rows for
                        // lookup tables not yet copied included, using <table>_SelQry or select *.
                        if (partial && "table_data_order".equalsIgnoreCase(key)) {
                            stmtDst.executeUpdate(" delete from " + tblNam);
                            LOG.log(Level.INFO, "<<<<<<<<============Partial, in parent-metatable dump:: " + partial + "TableName :" + tblNam + "===>>>>>>>>");
                            loadData(oriConn, dstConn, tblNam, prop.getProperty(tblNam + "_SelQry"), null, true, stmtOrg, stmtDst);
                        }
                        // && binds before ||, so the second test reads (BillMetaTable and partial)
                        // or raw key. Non-Bill aggregate tables get one pass with the given
                        // partial flag; BillMetaTable in a partial aggregate pass, and every
                        // raw-list table, get both passes, -1 first; BillMetaTable in a
                        // non-partial aggregate pass is not touched.
                        if (!"BillMetaTable".equalsIgnoreCase(tblNam) && !"table_raw_order".equalsIgnoreCase(key)) {
                            handleMetaTbl(oriConn, dstConn, prop, crtTbl, tblNam, stmtOrg, stmtDst, partial, key, aggStatus);
                        } else if ("BillMetaTable".equalsIgnoreCase(tblNam) && partial || "table_raw_order".equalsIgnoreCase(key)) {
                            LOG.log(Level.INFO, "<<<<<<<<============Full dump:: " + tblNam + "====>>>>>>>>");
                            handleMetaTbl(oriConn, dstConn, prop, crtTbl, tblNam, stmtOrg, stmtDst, true, key, aggStatus);
                            handleMetaTbl(oriConn, dstConn, prop, crtTbl, tblNam, stmtOrg, stmtDst, false, key, aggStatus);
                        }
                    }
                }
            }
        } catch (Exception io) {
            io.printStackTrace();
        } finally {
            if (rsdst != null) {
                try {
                    rsdst.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * 1 MiB static buffer shared by every call of the copying loadData; copies run one after
     * another through it.
     */
    private static byte[] buf = new byte[1024 * 1024];

    /**
     * Streams one table with PostgreSQL COPY in text form: COPY (selQry) TO STDOUT on the source
     * feeds COPY table FROM STDIN on the destination in 1 MiB chunks. The select's columns must
     * match the destination table's columns in order and type, which is why callers shift ids or
     * add constant columns inside their select lists. Both connections are cast to PGConnection,
     * so both must come from the PostgreSQL driver.
     */
    public void loadData(Connection oriConn, Connection dstConn, String table, String selQry, String seqName, boolean updateSeQ, Statement stmtOrg, Statement stmtDst) throws Exception {
        ResultSet rsori = null;
        try {
            // With updateSeQ and a name, the destination sequence row is replaced by the source's
            // before the data copy, so new ids continue after the copied ones.
            if (updateSeQ && seqName != null) {
                LOG.log(Level.INFO, " del qry is  delete from SeqGenState where SEQNAME = '" + seqName + "'");
                stmtDst.executeUpdate(" delete from SeqGenState where SEQNAME = '" + seqName + "'");
                rsori = stmtOrg.executeQuery("select * from SeqGenState where SEQNAME = '" + seqName + "'");
                while (rsori.next()) {
                    stmtDst.executeUpdate("insert into SeqGenState values ('" + rsori.getString(1) + "','" + rsori.getString(2) + "')");
                    LOG.log(Level.INFO, "<<<<<<<<============" + table + " SeqGenValue:: " + rsori.getString(2) + "===>>>>>>>>");
                }
            }
            // Checks the source catalog; a table missing there copies nothing and raises no error.
            rsori = stmtOrg.executeQuery("select * from pg_class where relname='" + table.toLowerCase() + "'");
            if (rsori.next()) {
                // A null selQry copies the whole table, so table Foo becomes COPY (select * from
                // Foo) TO STDOUT.
                selQry = (selQry == null) ? "select * from " + table : selQry;
                String selQryVl = "COPY (" + selQry + ") TO STDOUT";
                PGCopyInputStream originCopyInStream = new PGCopyInputStream((PGConnection) oriConn, selQryVl);
                String dstQryVl = "COPY " + table + " FROM STDIN";
                PGCopyOutputStream destinationCopyOutStream = new PGCopyOutputStream((PGConnection) dstConn, dstQryVl);
                // read returns -1 at end of data, and any value not above 0 ends the loop.
                long bytesRead = originCopyInStream.read(buf);
                while (bytesRead > 0) {
                    destinationCopyOutStream.writeToCopy(buf, 0, (int) bytesRead);
                    bytesRead = originCopyInStream.read(buf);
                }

                // endCopy completes the destination COPY; with autocommit the rows are kept at
                // once, otherwise they join the open transaction.
                destinationCopyOutStream.endCopy();
                LOG.log(Level.INFO, "<<<<<<<<============Table :: " + table + "==> Migration over=======>>>>>>>>");
            }
        } catch (SQLException ex) {
            // Failures are logged with the table name; SQL and I/O errors are rethrown as
            // RuntimeException and any other exception as it is.
            LOG.log(Level.WARNING, "<<<<<<<<============Exception has occured while loading table:: " + table + "=========>>>>>>>>" + ex.getMessage());
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "<<<<<<<<============Exception has occured while loading table:: " + table + "=========>>>>>>>>" + ex.getMessage());
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "<<<<<<<<============Exception has occured while loading table:: " + table + "=========>>>>>>>>" + ex.getMessage());
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (rsori != null) {
                    rsori.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a background thread that waits 10 seconds, reconnects to the source through the URL
     * stored under NFA_PATH, reads key values from customer-config.xml, and copies credentials and
     * SNMP device mappings into the destination. Success adds an SNMP_DATA_MIGRATED row; failures
     * are logged and printed. The method itself returns at once.
     */
    public void handleSNMPforMigratedDetails() {
        Thread t1 = new Thread() {

            @Override
            public void run() {
                Connection oriConn = null;
                Connection dstConn = null;
                Statement stmtOrg = null;
                Statement stmtDst = null;
                PreparedStatement preStmtDst = null;
                ResultSet rs = null;
                File nfaFile = null;
                String decryptKey = null;
                String certName = null;
                String ecTag = null;
                String cryptTag = null;
                try {
                    // The pause comes before reading the stored flags or opening any connection.
                    Thread.sleep(1000 * 10);
                    RelationalAPI relAPI = RelationalAPI.getInstance();
                    String nfapath = NetFlowUtil.getInstance().getNFASystemProperty(NFAOPMPGSQLDataMigration.DATAMIGRATION, NFAOPMPGSQLDataMigration.NFA_PATH);
                    String nfaLoc = NetFlowUtil.getInstance().getNFASystemProperty(NFAOPMPGSQLDataMigration.DATAMIGRATION, "NFA_LOC");
                    // A stored URL without "postgres" switches the static driver and isMSSQL to
                    // SQL Server for the rest of the process, changing the dialect every method
                    // chooses.
                    if (nfapath.indexOf("postgres") == -1) {
                        driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                        isMSSQL = true;
                    }
                    Class.forName(driver);
                    oriConn = DriverManager.getConnection(nfapath);
                    // The destination connection comes from RelationalAPI rather than from a
                    // stored URL.
                    dstConn = relAPI.getConnection();
                    stmtOrg = oriConn.createStatement();
                    stmtDst = dstConn.createStatement();
                    // A stored location containing "DataMigration", or no location at all, means
                    // customer-config.xml is read from the NFAFiles/DataMigration copy under
                    // server.home.
                    if (nfaLoc != null && nfaLoc.indexOf("DataMigration") == -1) {
                        NFAOPMPGSQLDataMigration.LOG.info("<======nfaLoc=======>" + nfaLoc);
                        nfaFile = new File(nfaLoc + File.separator + "conf" + File.separator + "customer-config.xml");
                    } else {
                        NFAOPMPGSQLDataMigration.LOG.info("<======nfaLoc=======>" + nfaLoc);
                        nfaFile = new File(System.getProperty("server.home") + File.separator + "NFAFiles" + File.separator + "DataMigration" + File.separator + "netflow" + File.separator + "customer-config.xml");
                    }

                    // Reads the configuration elements: with SQL Server, the certificate.name
                    // property of the "mssql" configuration; in either dialect, the values of the
                    // ECTag and CryptTag configurations.
                    Document doc = XmlUtil.parseXML(nfaFile);
                    NodeList nodeList = doc.getDocumentElement().getElementsByTagName("configuration");
                    for (int k = 0; k < nodeList.getLength(); k++) {
                        Node node = (Node) nodeList.item(k);
                        if (node instanceof Element) {
                            // Every configuration element needs a name attribute; one without it
                            // throws and fails the whole step.
                            String name = node.getAttributes().getNamedItem("name").getNodeValue();
                            if (NFAOPMPGSQLDataMigration.isMSSQL && "mssql".equals(name)) {
                                NodeList childNodeList = ((Element) node).getElementsByTagName("property");
                                for (int j = 0; j < childNodeList.getLength(); j++) {
                                    Element fstNmElmnt = (Element) childNodeList.item(j);
                                    String propertyName = fstNmElmnt.getAttribute("name");
                                    if ("certificate.name".equals(propertyName)) {
                                        certName = fstNmElmnt.getAttribute("value");
                                    }
                                }
                            } else if (name.equals("ECTag")) {
                                ecTag = node.getAttributes().getNamedItem("value").getNodeValue();
                            } else if (name.equals("CryptTag")) {
                                cryptTag = node.getAttributes().getNamedItem("value").getNodeValue();
                            }
                        }

                    }
                    // A certificate name, when found, is passed in place of ecTag as the first
                    // decrypt argument; the result goes to handleSNMP for its decrypting selects.
                    decryptKey = CryptoUtil.decrypt(certName != null ? certName : ecTag, 2, cryptTag);
                    handleSNMP(oriConn, dstConn, stmtOrg, stmtDst, "CredentialManager", decryptKey, preStmtDst);
                    // The flag row gets max(PROP_ID)+1; an empty table gives getLong 0, so the id
                    // is 1.
                    String sysProp = "select max(PROP_ID) from System_Properties";
                    rs = stmtDst.executeQuery(sysProp);
                    if (rs.next()) {
                        long maxID = rs.getLong(1) + 1;
                        stmtDst.executeUpdate("insert into System_Properties values (" + maxID + ",'DATAMIGRATION','SNMP_DATA_MIGRATED','true')");
                        NFAOPMPGSQLDataMigration.LOG.info("<======SNMP DATA MIGRATED SUCCESSFULLY=======>");
                    }
                } catch (Exception e) {
                    NFAOPMPGSQLDataMigration.LOG.info("<======SNMP DATA MIGRATION FAILED======>");
                    e.printStackTrace();
                } finally {
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                        if (stmtOrg != null) {
                            stmtOrg.close();
                        }
                        if (stmtDst != null) {
                            stmtDst.close();
                        }
                        if (preStmtDst != null) {
                            preStmtDst.close();
                        }
                        if (oriConn != null) {
                            oriConn.close();
                        }
                        if (dstConn != null) {
                            dstConn.close();
                        }
                    } catch (Exception e1) {
                        LOG.log(Level.INFO, e1.toString());
                        e1.printStackTrace();
                    }
                }
            }
        };
        t1.start();
    }

    /**
     * Copies source credentials into the destination and links devices to them. CredentialManager
     * rows get fresh ids from the destination max(CREDENTIALID)+1, with old-to-new ids kept in
     * tableDetails; four detail tables are then read from the source with secret columns decrypted
     * in the query and written as Rows under the new ids. Last, source device-to-credential and
     * device-to-router mappings are matched to destination devices by name. Exceptions are logged
     * and printed only.
     */
    public void handleSNMP(Connection oriConn, Connection dstConn, Statement stmtOrg, Statement stmtDst, String tblNam, String decryptKey, PreparedStatement preStmtDst) {
        LOG.log(Level.INFO, "inside snmp for " + tblNam);
        HashMap tableDetails = new HashMap();
        HashMap deviceDetails = new HashMap();
        long maxId = 1;
        ResultSet rs = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        ResultSet tabRs = null;
        ResultSet snmpCreRs = null;
        try {
            DataObject dObj = DataAccess.constructDataObject();
            String credentialTab[] = {"CommonCredential", "LinuxPromptDetails", "SnmpCredentialDetails", "SNMPV3CREDENTIALDETAILS"};
            String query = null;

            LOG.log(Level.INFO, "max query == select max(CREDENTIALID) from " + tblNam);
            // An empty CredentialManager gives null, read as 0, so ids start at 1; a largest id of
            // 12 makes the first copied credential 13.
            query = "select max(CREDENTIALID) from " + tblNam;
            rs = stmtDst.executeQuery(query);
            if (rs.next()) {
                maxId = rs.getLong(1) + 1;
            }
            LOG.log(Level.INFO, "maxid == " + maxId);
            query = "select ROUTER_ID, ROUTER_DISPLAYNAME from NetFlow_Router";
            rs1 = stmtOrg.executeQuery(query);
            while (rs1.next()) {
                LOG.log(Level.INFO, " routerid = " + rs1.getLong(1) + " router name = " + rs1.getString(2));
                deviceDetails.put(rs1.getString(2), rs1.getLong(1));
            }
            rs1 = stmtOrg.executeQuery("Select * from " + tblNam);
            // Only CredentialManager follows this path; any other tblNam stops after the two
            // selects above.
            if ("CredentialManager".equalsIgnoreCase(tblNam)) {
                LOG.log(Level.INFO, "going to insert for " + tblNam);
                String tableName = null;
                while (rs1.next()) {
                    preStmtDst = dstConn.prepareStatement("select CREDENTIALID from CredentialManager where CREDENTIALNAME=?");
                    preStmtDst.setString(1, rs1.getString(2));
                    tabRs = preStmtDst.executeQuery();
                    tableName = rs1.getString(2);
                    // A name already used on the destination gets a fixed suffix appended.
                    if (tabRs.next()) {
                        tableName = tableName + "_Netflow";
                    }
                    String credentialVal = rs1.getString(3);
                    // Apostrophes in the description are turned into spaces before the insert.
                    if (credentialVal.indexOf("'") >= 0) {
                        credentialVal = credentialVal.replaceAll("'", " ");
                    }
                    query = "insert into " + tblNam + "(CREDENTIALID,CREDENTIALNAME,DESCRIPTION,TYPE) values (?,?,?,?)";
                    LOG.log(Level.INFO, "query for " + tblNam + " = " + query);
                    preStmtDst = dstConn.prepareStatement(query);
                    preStmtDst.clearParameters();
                    preStmtDst.setLong(1, maxId);
                    preStmtDst.setString(2, tableName);
                    preStmtDst.setString(3, credentialVal);
                    preStmtDst.setString(4, rs1.getString(4));
                    preStmtDst.executeUpdate();

                    LOG.log(Level.INFO, "MaxID :" + maxId + " credentialID :" + rs1.getLong(1));
                    // tableDetails maps source CREDENTIALID to its new id, for example 3 to 13,
                    // for the detail tables and device mappings below.
                    tableDetails.put(rs1.getLong(1), maxId);
                    maxId++;
                }

                // Each detail table has a fixed select list, and each value is copied into the Row
                // at its select position; column 1 is read as CREDENTIALID and replaced by the
                // mapped id. Rows of credentials not copied above are skipped.
                for (long id = 0; id < credentialTab.length; id++) {
                    LOG.log(Level.INFO, "going to insert for " + credentialTab[(int) id]);
                    StringBuilder dbQry = new StringBuilder();
                    dbQry.append("select ");
                    if ("CommonCredential".equalsIgnoreCase(credentialTab[(int) id])) {
                        dbQry.append("CREDENTIALID,USERNAME,");
                        // Encrypted columns are decrypted inside the source query with the
                        // caller's key: decryptbykeyautocert on SQL Server, pgp_sym_decrypt with
                        // AES-256 on PostgreSQL.
                        dbQry.append(isMSSQL ? "convert(NVARCHAR(4000),decryptbykeyautocert(cert_id('" + decryptKey + "'),NULL,CommonCredential.PASSWORD)) AS PASSWORD"
                                : "pgp_sym_decrypt(PASSWORD,'" + decryptKey + "','cipher-algo=aes256') AS PASSWORD");
                    } else if ("LinuxPromptDetails".equalsIgnoreCase(credentialTab[(int) id])) {
                        dbQry.append("*");
                    } else if ("SnmpCredentialDetails".equalsIgnoreCase(credentialTab[(int) id])) {
                        dbQry.append("CREDENTIALID,");
                        if (isMSSQL) {
                            dbQry.append("convert(NVARCHAR(4000),decryptbykeyautocert(cert_id('" + decryptKey + "'),NULL,SnmpCredentialDetails.READCOMMUNITY)) AS READCOMMUNITY,"
                                    + "convert(NVARCHAR(4000),decryptbykeyautocert(cert_id('" + decryptKey + "'),NULL,SnmpCredentialDetails.WRITECOMMUNITY)) AS WRITECOMMUNITY,");
                        } else {
                            dbQry.append("pgp_sym_decrypt(READCOMMUNITY,'" + decryptKey + "','cipher-algo=aes256') AS READCOMMUNITY,pgp_sym_decrypt(WRITECOMMUNITY,'" + decryptKey + "','cipher-algo=aes256') AS WRITECOMMUNITY,");
                        }
                        dbQry.append("VERSION,PORT,TIMEOUT,RETRIES");
                    } else if ("SNMPV3CREDENTIALDETAILS".equalsIgnoreCase(credentialTab[(int) id])) {
                        dbQry.append("CREDENTIALID,USERNAME,CONTEXTNAME,PORT,AUTHPROTOCOL,");
                        if (isMSSQL) {
                            dbQry.append("convert(NVARCHAR(4000),decryptbykeyautocert(cert_id('" + decryptKey + "'),NULL,SNMPV3CREDENTIALDETAILS.AUTHPASSWORD)) AS AUTHPASSWORD,PRIVPROTOCOL,"
                                    + "convert(NVARCHAR(4000),decryptbykeyautocert(cert_id('" + decryptKey + "'),NULL,SNMPV3CREDENTIALDETAILS.PRIVPASSWORD)) AS PRIVPASSWORD,");
                        } else {
                            dbQry.append("pgp_sym_decrypt(AUTHPASSWORD,'" + decryptKey + "','cipher-algo=aes256') AS AUTHPASSWORD,PRIVPROTOCOL,pgp_sym_decrypt(PRIVPASSWORD,'" + decryptKey + "','cipher-algo=aes256') AS PRIVPASSWORD,");
                        }
                        dbQry.append("SECURITYLEVEL,TIMEOUT,RETRIES");
                    }
                    dbQry.append(" from " + credentialTab[(int) id]);

                    rs1 = stmtOrg.executeQuery(dbQry.toString());
                    ResultSetMetaData rsMeta = rs1.getMetaData();
                    long columnCount = rsMeta.getColumnCount();
                    while (rs1.next()) {
                        if (tableDetails.containsKey(rs1.getLong(1))) {
                            Row row = new Row(credentialTab[(int) id]);
                            for (long pos = 1; pos <= columnCount; pos++) {
                                if (pos == 1) {
                                    row.set((int) pos, tableDetails.get(rs1.getLong(1)));
                                } else {
                                    row.set((int) pos, rs1.getObject((int) pos));
                                }
                            }
                            LOG.log(Level.INFO, "qry == row added to " + credentialTab[(int) id]);
                            dObj.addRow(row);
                            DataAccess.update(dObj);
                        }
                    }
                }
                // Two source mappings are read, device name with SNMP credential id and device
                // name with router id; each destination MOID is found by matching the name against
                // NAME or DISPLAYNAME.
                String[] snmpCreQueries = {"select ManagedObject.NAME, CREDENTIALID from SNMPCredentialMap JOIN ManagedObject "
                    + "ON (SNMPCredentialMap.MOID = ManagedObject.MOID)", "select ManagedObject.NAME, ROUTERID from OPMToNFAMapping "
                    + "JOIN ManagedObject ON (OPMToNFAMapping.MOID = ManagedObject.MOID)"};
                LOG.log(Level.INFO, "going to insert MOID");
                for (int pos1 = 0; pos1 < snmpCreQueries.length; pos1++) {
                    LOG.log(Level.INFO, "qry == " + snmpCreQueries[pos1]);
                    rs1 = stmtOrg.executeQuery(snmpCreQueries[pos1]);
                    while (rs1.next()) {
                        String qry = "";
                        String moName = rs1.getString(1);
                        // Column 2 is a credential id for the first query and a router id for the
                        // second.
                        long pos = rs1.getLong(2);

                        query = "select MOID from ManagedObject where NAME=? OR DISPLAYNAME=?";
                        LOG.log(Level.INFO, "qry1 == " + query);
                        preStmtDst = dstConn.prepareStatement(query);
                        preStmtDst.clearParameters();
                        preStmtDst.setString(1, moName);
                        preStmtDst.setString(2, moName);
                        rs = preStmtDst.executeQuery();
                        if (rs.next()) {
                            long moID = rs.getLong(1);
                            // Credential map: a device with no destination mapping gets one to its
                            // new credential id. An already mapped device keeps its credential,
                            // and its Snmp_Connection row, with SNMP_ID equal to the router id
                            // joined through the display name, is updated from that existing
                            // credential.
                            if (pos1 == 0) {
                                snmpCreRs = stmtDst.executeQuery("select * from SNMPCredentialMap where MOID=" + moID);
                                LOG.log(Level.INFO, "qry2 == " + moID);
                                if (!snmpCreRs.next()) {
                                    qry = "insert into SNMPCredentialMap values (" + moID + "," + tableDetails.get(pos) + ")";
                                    LOG.log(Level.INFO, "qry3 == " + qry);
                                } else {
                                    long snmpCreID = snmpCreRs.getLong(2);
                                    LOG.log(Level.INFO, "moid match found in snmpcredentialmap for " + moID);
                                    String type = "select TYPE from CredentialManager where CREDENTIALID = " + snmpCreID + "";
                                    LOG.log(Level.INFO, "qry 3= " + type);
                                    snmpCreRs = stmtDst.executeQuery(type);
                                    snmpCreRs.next();
                                    // v1/v2 credentials supply the decrypted read and write
                                    // communities and the port; any other type is handled as v3,
                                    // writing community "public", an empty write community and the
                                    // v3 port.
                                    if ("SNMP v1/v2".equalsIgnoreCase(snmpCreRs.getString(1))) {
                                        LOG.log(Level.INFO, "snmp type v1/v2");
                                        type = "select netflow_router.router_id from managedobject join snmpcredentialmap on snmpcredentialmap.moid = managedobject.moid join netflow_router on managedobject.displayname = netflow_router.router_displayname where snmpcredentialmap.moid =" + moID;
                                        LOG.log(Level.INFO, "qry 3 = " + type);
                                        snmpCreRs = stmtDst.executeQuery(type);
                                        if (snmpCreRs.next()) {
                                            long snmpID = snmpCreRs.getLong(1);
                                            StringBuilder snmpType = new StringBuilder();
                                            snmpType.append("Select ");
                                            if (isMSSQL) {
                                                snmpType.append("convert(NVARCHAR(4000),decryptbykeyautocert(cert_id('" + decryptKey + "'),NULL,SnmpCredentialDetails.READCOMMUNITY)) AS READCOMMUNITY,"
                                                        + "convert(NVARCHAR(4000),decryptbykeyautocert(cert_id('" + decryptKey + "'),NULL,SnmpCredentialDetails.WRITECOMMUNITY)) AS WRITECOMMUNITY,");
                                            } else {
                                                snmpType.append("pgp_sym_decrypt(READCOMMUNITY,'" + decryptKey + "','cipher-algo=aes256') AS READCOMMUNITY,pgp_sym_decrypt(WRITECOMMUNITY,'" + decryptKey + "','cipher-algo=aes256') AS WRITECOMMUNITY,");
                                            }
                                            snmpType.append("PORT from SnmpCredentialDetails where CREDENTIALID=" + snmpCreID);
                                            LOG.log(Level.INFO, "qry3 = community lookup for CREDENTIALID=" + snmpCreID);
                                            snmpCreRs = stmtDst.executeQuery(snmpType.toString());
                                            snmpCreRs.next();

                                            UpdateQuery updateQry = new UpdateQueryImpl("Snmp_Connection");
                                            Criteria criteria = new Criteria(new Column("Snmp_Connection", "SNMP_ID"), snmpID, 0);
                                            updateQry.setCriteria(criteria);
                                            updateQry.setUpdateColumn("COMMUNITY", snmpCreRs.getString(1));
                                            updateQry.setUpdateColumn("WRITECOMMUNITY", snmpCreRs.getString(2));
                                            updateQry.setUpdateColumn("SNMP_PORT", snmpCreRs.getLong(3));
                                            DataAccess.update(updateQry);
                                            LOG.log(Level.INFO, "update qry for v1 = SNMP_ID " + snmpID);
                                        }
                                    } else {
                                        LOG.log(Level.INFO, "snmp type v3");
                                        type = "select netflow_router.router_id from managedobject join snmpcredentialmap on snmpcredentialmap.moid = managedobject.moid join netflow_router on managedobject.displayname = netflow_router.router_displayname where snmpcredentialmap.moid =" + moID;
                                        LOG.log(Level.INFO, "qry 3 = " + type);
                                        snmpCreRs = stmtDst.executeQuery(type);
                                        if (snmpCreRs.next()) {
                                            long snmpID = snmpCreRs.getLong(1);
                                            StringBuilder snmpV3Qry = new StringBuilder();
                                            snmpV3Qry.append("Select PORT from SNMPV3CREDENTIALDETAILS where CREDENTIALID=" + snmpCreID);
                                            LOG.log(Level.INFO, "qry3 = " + snmpV3Qry.toString());
                                            snmpCreRs = stmtDst.executeQuery(snmpV3Qry.toString());
                                            snmpCreRs.next();

                                            UpdateQuery updateQry = new UpdateQueryImpl("Snmp_Connection");
                                            Criteria criteria = new Criteria(new Column("Snmp_Connection", "SNMP_ID"), snmpID, 0);
                                            updateQry.setCriteria(criteria);
                                            updateQry.setUpdateColumn("COMMUNITY", "public");
                                            updateQry.setUpdateColumn("WRITECOMMUNITY", "");
                                            updateQry.setUpdateColumn("SNMP_PORT", snmpCreRs.getLong(1));
                                            DataAccess.update(updateQry);
                                            LOG.log(Level.INFO, "update qry for v3 = " + updateQry.toString());
                                        }
                                    }
                                }
                            } else {
                                // Router map: a row linking the MOID to the source router id is
                                // added only when the device has none yet.
                                String query1 = "select * from OPMToNFAMapping where MOID=?";
                                preStmtDst = dstConn.prepareStatement(query1);
                                preStmtDst.clearParameters();
                                preStmtDst.setLong(1, rs.getLong(1));
                                rs2 = preStmtDst.executeQuery();
                                if (!rs2.next()) {
                                    qry = "insert into OPMToNFAMapping values(" + rs.getLong(1) + "," + pos + ")";
                                }
                            }
                            LOG.log(Level.INFO, "qry2 == " + qry);
                            // An empty qry means this device needs no insert.
                            if (!"".equalsIgnoreCase(qry)) {
                                stmtDst.executeUpdate(qry);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.log(Level.INFO, e.toString());
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (rs1 != null) {
                    rs1.close();
                }
                if (rs2 != null) {
                    rs2.close();
                }
                if (tabRs != null) {
                    tabRs.close();
                }
                if (snmpCreRs != null) {
                    snmpCreRs.close();
                }
            } catch (Exception e1) {
                LOG.log(Level.INFO, e1.toString());
                e1.printStackTrace();
            }
        }
    }

    /**
     * Merges source notification profiles into the destination and replaces its alert profiles.
     * Notification ids are shifted by the destination's current sequence values, clashing names
     * get a suffix, and dependent templates and per-channel profile rows are copied with the same
     * shift. Alert tables are emptied and refilled with source ids and sequences, then
     * notification sequences are advanced and web-alarm sound files moved. Failures are printed
     * only.
     */
    public void handleAlertProfile(Connection oriConn, Connection dstConn, Statement stmtOrg, Statement stmtDst, String nfaPath, String opmPath) {
        ResultSet origrs = null;
        ResultSet dstrs = null;
        long profileID = 0;
        long templateID = 0;
        long userID = -1;
        try {
            // The first active FullAccessAdmin user by USER_ID becomes the owner of copied
            // templates and alert profiles; with none found userID stays -1.
            dstrs = stmtDst.executeQuery("select AaaUser.USER_ID from AaaUser inner join AaaLogin on AaaUser.USER_ID=AaaLogin.USER_ID "
                    + "inner join AaaAccount on AaaLogin.LOGIN_ID=AaaAccount.LOGIN_ID "
                    + "inner join AaaAuthorizedRole on AaaAccount.ACCOUNT_ID=AaaAuthorizedRole.ACCOUNT_ID "
                    + "inner join AaaAccountStatus on AaaAccountStatus.ACCOUNT_ID=AaaAccount.ACCOUNT_ID "
                    + "inner join AaaRole on AaaRole.ROLE_ID=AaaAuthorizedRole.ROLE_ID where AaaRole.NAME = 'FullAccessAdmin' and AaaAccountStatus.STATUS='ACTIVE' order by AaaUser.USER_ID");
            if (dstrs.next()) {
                userID = dstrs.getLong(1);
            }
            // Destination sequence values become id offsets, so PROFILEID at 600 turns source
            // profile 5 into 605; a missing sequence row leaves its offset at 0.
            dstrs = stmtDst.executeQuery("select * from SeqGenState  where  SEQNAME in ('NotificationProfile.PROFILEID' , 'NotificationTemplateDetails.ID')");
            while (dstrs.next()) {
                String seqName = dstrs.getString("SEQNAME");
                if ("NotificationProfile.PROFILEID".equalsIgnoreCase(seqName)) {
                    profileID = dstrs.getLong(2);
                } else if ("NotificationTemplateDetails.ID".equalsIgnoreCase(seqName)) {
                    templateID = dstrs.getLong(2);
                }
            }
            dstrs = stmtDst.executeQuery("select * from NotificationProfile order by PROFILEID");
            ArrayList profileNames = new ArrayList();
            while (dstrs.next()) {
                String name = dstrs.getString(2);
                if (!profileNames.contains(name)) {
                    profileNames.add(name);
                }
            }
            origrs = stmtOrg.executeQuery("select * from NotificationProfile order by PROFILEID");
            while (origrs.next()) {
                long id = origrs.getLong(1);
                String name = origrs.getString(2);
                String actionName = origrs.getString(3);
                boolean status = origrs.getBoolean(4);
                // A clashing name gets a fixed suffix and then a counter until unused: with "Mail"
                // and "Mail<suffix>" both taken, the copy is named "Mail<suffix>1".
                if (profileNames.contains(name)) {
                    name = name + "_NetFlow";
                    String profileName = name;
                    long counter = 1;
                    while (profileNames.contains(profileName)) {
                        profileName = name + counter++;
                    }
                    name = profileName;
                }
                // A fresh statement per profile, closed by try-with-resources; the id is shifted
                // by profileID.
                try (PreparedStatement insProfile = dstConn.prepareStatement("insert into NotificationProfile values (?,?,?,?)")) {
                    insProfile.setLong(1, id + profileID);
                    insProfile.setString(2, name);
                    insProfile.setString(3, actionName);
                    // SQL Server takes the status as 1 or 0, PostgreSQL as a boolean.
                    if (isMSSQL) {
                        insProfile.setInt(4, status ? 1 : 0);
                    } else {
                        insProfile.setBoolean(4, status);
                    }
                    insProfile.executeUpdate();
                }
            }
            // Each distinct source profile gets three rows, with user ids -1, -2 and -3, under its
            // shifted id.
            origrs = stmtOrg.executeQuery("select distinct(PROFILEID) from WebAlarmProfileUserDetails order by PROFILEID");
            while (origrs.next()) {
                Long id = origrs.getLong(1);
                stmtDst.executeUpdate("insert into WebAlarmProfileUserDetails values (" + (id + profileID) + "," + -1 + ")");
                stmtDst.executeUpdate("insert into WebAlarmProfileUserDetails values (" + (id + profileID) + "," + -2 + ")");
                stmtDst.executeUpdate("insert into WebAlarmProfileUserDetails values (" + (id + profileID) + "," + -3 + ")");
            }
            // Every select shifts PROFILEID by the profile offset so child rows follow their
            // profile; NotificationTemplateDetails shifts ID by the template offset and TEMPLATEID
            // by the profile offset, and takes userID as USERID. query and tables pair up by
            // index.
            String query[] = {"select (ID + " + templateID + ") as ID,(TEMPLATEID + " + profileID + ") as TEMPLATEID," + userID + " as USERID, TYPE from NotificationTemplateDetails",
                "select (PROFILEID + " + profileID + ") as PROFILEID,TOADDRESS,FROMADDRESS,SUBJECT,MESSAGE,MAILFORMAT,CCADDRESS from EMailProfile",
                "select (PROFILEID + " + profileID + ") as PROFILEID,TOADDRESS,FROMADDRESS,MESSAGE,SUBJECT from SMSProfile",
                "select (PROFILEID + " + profileID + ") as PROFILEID,MOBILENO,MESSAGE,GATEWAYTYPEID from ModemSMSProfile",
                "select (PROFILEID + " + profileID + ") as PROFILEID,COMMAND,ARGS,APPEND,ERRAPPEND,TIMEOUT from RunProgramProfile",
                "select (PROFILEID + " + profileID + ") as PROFILEID,SUBJECT,MESSAGE,TICKETCATEGORY,TICKETSUBCATEGORY,TICKETITEM,TICKETGROUP,TICKETTECHNICIAN,TICKETPRIORITY,TICKETCLOSENOTES,PRODUCTNAME from LogTicket",
                "select (PROFILEID + " + profileID + ") as PROFILEID,SOUNDFILE from WebAlarmProfile",
                "select (PROFILEID + " + profileID + ") as PROFILEID,DESTINATIONHOST,DESTINATIONPORT,FACILITY,SEVERITY,VARIABLES from SYSLOGPROFILE",
                "select (PROFILEID + " + profileID + ") as PROFILEID,DESTINATIONHOST,DESTINATIONPORT,VERSION,COMMUNITY,VARBIND,CREDENTIALID from TRAPPROFILE"};
            String tables[] = {"NotificationTemplateDetails", "EMailProfile", "SMSProfile", "ModemSMSProfile", "RunProgramProfile", "LogTicket", "WebAlarmProfile", "SYSLOGPROFILE", "TRAPPROFILE"};
            for (int cnt = 0; cnt < tables.length; cnt++) {
                loadData(oriConn, dstConn, tables[cnt], query[cnt], null, false, stmtOrg, stmtDst);
            }
            dstrs = stmtDst.executeQuery("select max(PROFILEID) from NotificationProfile");
            if (dstrs.next()) {
                // Rounds the sequence up to a multiple of 300 with a margin:
                // ((max+300)/300)*300+300, so max 605 gives 905/300=3, then 900+300=1200; an empty
                // table gives 600.
                long val = ((dstrs.getLong(1) + 300) / 300) * 300 + 300;
                stmtDst.executeUpdate("delete from SeqGenState where  SEQNAME = 'NotificationProfile.PROFILEID'");
                stmtDst.executeUpdate("insert into SeqGenState values ('NotificationProfile.PROFILEID'," + val + ") ");
            }

            dstrs = stmtDst.executeQuery("select max(ID) from NotificationTemplateDetails");
            if (dstrs.next()) {
                long val = ((dstrs.getLong(1) + 300) / 300) * 300 + 300;
                stmtDst.executeUpdate("delete from SeqGenState where  SEQNAME = 'NotificationTemplateDetails.ID'");
                stmtDst.executeUpdate("insert into SeqGenState values ('NotificationTemplateDetails.ID'," + val + ") ");

            }
            // Alert ids are copied unshifted, so their sequences are taken straight from the
            // source by delete then insert.
            String alertSeqName[] = {"AlertProfile.PROFILE_ID", "AlertProfileToDevice.APDEVICE_ID", "AlertThreshold.THRESHOLD_ID",
                "ApplicationCriteria.PPID", "PortProtocolCriteria.DC_ID", "AlertIPCriteria.ID", "PortProtocolCriteria.PPID",
                "AggregatedAlertProfile.PROFILE_ID", "AggregatedAlertCriteriaMap.CRITERIA_ID", "AggregatedAlertDeviceMap.DEVICE_MAP_ID"};
            for (String seqName : alertSeqName) {
                stmtDst.executeUpdate(" delete from SeqGenState where SEQNAME = '" + seqName + "'");
                origrs = stmtOrg.executeQuery("select * from SeqGenState where SEQNAME = '" + seqName + "'");
                if (origrs.next()) {
                    stmtDst.executeUpdate("insert into SeqGenState values ('" + origrs.getString(1) + "','" + origrs.getString(2) + "')");
                }
            }
            // Thresholds and aggregated profiles are split: rows whose NOTIFICATION_TEMPLATE_ID is
            // -1 keep -1 and the rest get the profile offset, and owner columns take userID.
            // alertQuery and alertTables pair up by index, 13 entries each.
            String alertQuery[] = {"select PROFILE_ID,PROFILE_NAME,PROFILE_DESC,STATE,DEVICE_TYPE_ID,TRAFFIC_TYPE,TRAFFIC_PARAM,"
                + "CREATION_TIME,MODIFIED_TIME,REPORT_CRITERIA,BUSINESS_ALERT,STARTING_TIME_BUSINESSALERT,ENDING_TIME_BUSINESSALERT,"
                + "TIMEZONE,EXCLUDE_WEEKEND," + userID + " as USERID from AlertProfile",
                "select APDEVICE_ID,PROFILE_ID,DEVICE_ID from AlertProfileToDevice",
                "select THRESHOLD_ID,VALUE,COUNT,TIME_PERIOD,COMPARATOR,SEVERITY,-1 as NOTIFICATION_TEMPLATE_ID,PROFILE_ID from AlertThreshold "
                + "where NOTIFICATION_TEMPLATE_ID=-1",
                "select THRESHOLD_ID,VALUE,COUNT,TIME_PERIOD,COMPARATOR,SEVERITY,(NOTIFICATION_TEMPLATE_ID + " + profileID + ") as NOTIFICATION_TEMPLATE_ID,"
                + "PROFILE_ID from AlertThreshold where NOTIFICATION_TEMPLATE_ID<>-1",
                "select PP_ID,PROFILE_ID,APPLN_NAME from ApplicationCriteria",
                "select DC_ID,PROFILE_ID,DSCP_POINT,DSCP_NAME from DSCPCriteria",
                "select ID,PROFILE_ID,IP_TYPE,START_IP,END_IP,IP_MASK from AlertIPCriteria",
                "select * from PortProtocolCriteria",
                "select PROFILE_ID,PROFILE_NAME,PROFILE_DESC,STATE,START_TIME,PROFILE_START_TIME,TIME_PERIOD,TIME_PERIOD_UNIT,ONE_TIME,EVERY_10MIN_ALERT,SEVERITY,"
                + "-1 as NOTIFICATION_TEMPLATE_ID,CRITERIA_CONDITION,BUSS_START_TIME,BUSS_END_TIME,TIME_ZONE,EXCLUDE_WEEKEND,"
                + userID + " as USERID from AggregatedAlertProfile where NOTIFICATION_TEMPLATE_ID=-1",
                "select PROFILE_ID,PROFILE_NAME,PROFILE_DESC,STATE,START_TIME,PROFILE_START_TIME,TIME_PERIOD,TIME_PERIOD_UNIT,ONE_TIME,EVERY_10MIN_ALERT,SEVERITY,"
                + "(NOTIFICATION_TEMPLATE_ID + " + profileID + ") as NOTIFICATION_TEMPLATE_ID,CRITERIA_CONDITION,BUSS_START_TIME,BUSS_END_TIME,TIME_ZONE,EXCLUDE_WEEKEND,"
                + userID + " as USERID from AggregatedAlertProfile where NOTIFICATION_TEMPLATE_ID<>-1",
                "select * from AggregatedAlertCriteriaMap",
                "select * from AggregatedAlertDeviceMap",
                "select * from AggregatedAlertDeviceTrafficMap"};
            String alertTables[] = {"AlertProfile", "AlertProfileToDevice", "AlertThreshold", "AlertThreshold", "ApplicationCriteria",
                "DSCPCriteria", "AlertIPCriteria", "PortProtocolCriteria", "AggregatedAlertProfile",
                "AggregatedAlertProfile", "AggregatedAlertCriteriaMap", "AggregatedAlertDeviceMap", "AggregatedAlertDeviceTrafficMap"};
            // Alert tables are emptied and refilled with source ids, so destination alert rows are
            // replaced, not merged.
            for (int cnt = 0; cnt < alertTables.length; cnt++) {
                // a table's second select adds to the rows of its first
                if (cnt == 0 || !alertTables[cnt].equals(alertTables[cnt - 1])) {
                    stmtDst.executeUpdate(" delete from " + alertTables[cnt]);
                }
                loadData(oriConn, dstConn, alertTables[cnt], alertQuery[cnt], null, false, stmtOrg, stmtDst);
            }
            // Sound files move after the data; a missing source folder is skipped by
            // moveDirectory.
            moveDirectory(nfaPath + File.separator + "user_data" + File.separator + "webalarm_sounds", opmPath + File.separator + "user_data" + File.separator + "webalarm_sounds");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dstrs != null) {
                    dstrs.close();
                }
                if (origrs != null) {
                    origrs.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the schedules of three task classes. For each class present in both databases, its
     * Schedule, Periodic, Calendar, Scheduled_Task and Task_Input rows are copied with SCHEDULE_ID
     * shifted by the destination SCHEDULEID sequence, INSTANCE_ID by TASK_INPUT_ID, and TASK_ID
     * replaced with the destination's task id; the class's map table follows with the same shift.
     * Sequences are then advanced, and failures are printed only.
     */
    public void handleScheduler(Connection oriConn, Connection dstConn, Statement stmtOrg, Statement stmtDst) {
        String scheduler[] = {"com.adventnet.netflow.schedule.ReportTask", "com.adventnet.netflow.billing.BillGenerate", "com.adventnet.netflow.snmp.SnmpScanTask"};
        long maxschID = 0, maxTaskID = 0, maxInstanceID = 0, origTskID = 0, destTaskID = 0;
        ResultSet origrs = null;
        ResultSet dstrs = null;
        try {
            // Offsets come from the destination sequences; the else branch takes TASK_INPUT_ID,
            // the only other name this query returns.
            dstrs = stmtDst.executeQuery("select * from SeqGenState  where  SEQNAME in  ( 'SCHEDULEID', 'TASKID', 'TASK_INPUT_ID' ) order by SEQNAME ");
            while (dstrs.next()) {
                String seqName = dstrs.getString("SEQNAME");
                if ("SCHEDULEID".equalsIgnoreCase(seqName)) {
                    maxschID = dstrs.getLong(2);
                } else if ("TASKID".equalsIgnoreCase(seqName)) {
                    maxTaskID = dstrs.getLong(2);
                } else {
                    maxInstanceID = dstrs.getLong(2);
                }
            }
            for (int count = 0; count < scheduler.length; count++) {
                // A class missing on either side is skipped.
                origrs = stmtOrg.executeQuery("select TASK_ID from TaskEngine_Task  where  CLASS_NAME='" + scheduler[count] + "'");
                if (origrs.next()) {
                    origTskID = origrs.getLong("TASK_ID");
                    dstrs = stmtDst.executeQuery("select TASK_ID from TaskEngine_Task  where  CLASS_NAME='" + scheduler[count] + "'");
                    if (dstrs.next()) {
                        destTaskID = dstrs.getLong("TASK_ID");
                        // With SCHEDULEID at 900, source schedule 4 becomes 904 in Schedule,
                        // Periodic, Calendar, Scheduled_Task and Task_Input alike, keeping them
                        // linked; Calendar adds fixed USE_DATE_IN_REVERSE and FIRST_DAY_OF_WEEK
                        // values. qry and tbl pair up by index.
                        String qry[] = {"select  ( SCHEDULE_ID + " + maxschID + " ) as SCHEDULE_ID, SCHEDULE_NAME, DESCRIPTION  from Schedule where SCHEDULE_ID in ( select SCHEDULE_ID  from Scheduled_Task  where TASK_ID=" + origTskID + " ) ",
                            "select  ( SCHEDULE_ID  + " + maxschID + " ) as SCHEDULE_ID, START_DATE, END_DATE, TIME_PERIOD, UNIT_OF_TIME, EXECUTE_IMMEDIATELY   from Periodic where SCHEDULE_ID in ( select SCHEDULE_ID  from Scheduled_Task  where TASK_ID=" + origTskID + " ) ",
                            "select  ( SCHEDULE_ID + " + maxschID + " ) as SCHEDULE_ID , REPEAT_FREQUENCY, TIME_OF_DAY, UNIT_OF_TIME, DAY_OF_WEEK, WEEK,  DATE_OF_MONTH, MONTH_OF_YEAR, YEAR_OF_DECADE, TZ, SKIP_FREQUENCY , 'false' as USE_DATE_IN_REVERSE, '-1' as FIRST_DAY_OF_WEEK  from Calendar where SCHEDULE_ID in ( select SCHEDULE_ID  from Scheduled_Task  where TASK_ID =" + origTskID + " )",
                            "select  ( SCHEDULE_ID  +" + maxschID + ") as SCHEDULE_ID ," + destTaskID + " as TASK_ID , OFFSET_MS, SCHEDULE_MODE, ADMIN_STATUS, AUDIT_FLAG, TRANSACTION_TIME, RETRY_SCHEDULE_ID, SKIP_MISSED_SCHEDULE, REMOVE_ON_EXPIRY, RETRY_HANDLER  from Scheduled_Task  where TASK_ID=" + origTskID,
                            "select ( INSTANCE_ID + " + maxInstanceID + " ) as INSTANCE_ID , ( SCHEDULE_ID + " + maxschID + " ) as SCHEDULE_ID, SCHEDULE_TIME, ADMIN_STATUS, IS_COMMISSIONED, " + destTaskID + " as TASK_ID, POOL_ID  from Task_Input  where TASK_ID=" + origTskID};
                        String tbl[] = {"Schedule", "Periodic", "Calendar", "Scheduled_Task", "Task_Input"};

                        // Billing and SNMP scan schedules are picked through their own map tables
                        // instead of by task id.
                        if ("com.adventnet.netflow.billing.BillGenerate".equals(scheduler[count])) {
                            qry[0] = "select  ( SCHEDULE_ID + " + maxschID + " ) as SCHEDULE_ID, SCHEDULE_NAME, DESCRIPTION  from Schedule where SCHEDULE_ID in ( select  SCHEDULERID from BillPlanSchedulerMap ) ";
                        }
                        if ("com.adventnet.netflow.snmp.SnmpScanTask".equals(scheduler[count])) {
                            qry[0] = "select  ( SCHEDULE_ID + " + maxschID + " ) as SCHEDULE_ID, SCHEDULE_NAME, DESCRIPTION  from Schedule where SCHEDULE_ID in ( select  SCHEDULERID from SnmpScan_Scheduler_Map ) ";
                        }
                        for (int cnt = 0; cnt < tbl.length; cnt++) {
                            loadData(oriConn, dstConn, tbl[cnt], qry[cnt], null, false, stmtOrg, stmtDst);
                        }
                        // The class's schedule map table is copied with SCHEDULERID shifted by the
                        // same offset.
                        String tblVal = "SchToSchedulerMap";
                        String selQry = "select SCHEDULEID, (SCHEDULERID  + " + maxschID + " )  as SCHEDULERID   from SchToSchedulerMap ";
                        if ("com.adventnet.netflow.billing.BillGenerate".equals(scheduler[count])) {
                            selQry = "select  PLAN_ID, ( SCHEDULERID + " + maxschID + ") as SCHEDULERID from BillPlanSchedulerMap";
                            tblVal = "BillPlanSchedulerMap";
                        }
                        if ("com.adventnet.netflow.snmp.SnmpScanTask".equals(scheduler[count])) {
                            tblVal = "SnmpScan_Scheduler_Map";
                            selQry = "select ID, TASK_ID,(SCHEDULERID  + " + maxschID + " )  as SCHEDULERID   from SnmpScan_Scheduler_Map ";
                        }
                        loadData(oriConn, dstConn, tblVal, selQry, null, false, stmtOrg, stmtDst);
                    }
                }
            }

            dstrs = stmtDst.executeQuery("select max(SCHEDULE_ID) from Schedule");
            if (dstrs.next()) {
                // Same rounding as the notification sequences: max 904 gives 1204/300=4, then
                // 1200+300=1500.
                long val = ((dstrs.getLong(1) + 300) / 300) * 300 + 300;
                stmtDst.executeUpdate("delete from SeqGenState where  SEQNAME = 'SCHEDULEID'");
                stmtDst.executeUpdate("insert into SeqGenState values ('SCHEDULEID'," + val + ") ");
            }
            dstrs = stmtDst.executeQuery("select max(INSTANCE_ID) from Task_Input");
            if (dstrs.next()) {
                long val = ((dstrs.getLong(1) + 300) / 300) * 300 + 300;
                stmtDst.executeUpdate("delete from SeqGenState where  SEQNAME = 'TASK_INPUT_ID'");
                stmtDst.executeUpdate("insert into SeqGenState values ('TASK_INPUT_ID'," + val + ") ");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (dstrs != null) {
                    dstrs.close();
                }
                if (origrs != null) {
                    origrs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends source GrpIPBetweenSites rows with consecutive ids after the destination maximum,
     * then sets the GrpIPBetweenSites.Id sequence. Errors are printed and rethrown.
     */
    private void addIpgrpBetween(Statement stmtOrg, Statement stmtDst) throws Exception {
        ResultSet rst = null;
        ResultSet rs = null;
        try {
            long maxID = 0;
            rst = stmtDst.executeQuery("select max(ID) from GrpIPBetweenSites");
            if (rst.next()) {
                maxID = rst.getLong(1);
            }
            // The first new id is max+1; an empty table starts at 1.
            maxID = maxID + 1;
            rs = stmtOrg.executeQuery("select * from GrpIPBetweenSites");
            while (rs.next()) {
                String ipgrpid = rs.getString(2);
                String src_start_addr_id = rs.getString(2);
                String src_end_addr_id = rs.getString(3);
                String src_netmask = rs.getString(4);
                String dst_start_addr_id = rs.getString(5);
                String dst_end_addr_id = rs.getString(6);
                String end_netmask = rs.getString(7);
                stmtDst.executeUpdate("Insert into GrpIPBetweenSites values ('" + maxID + "','" + ipgrpid + "','" + src_start_addr_id + "','" + src_end_addr_id + "','" + dst_start_addr_id + "','" + dst_end_addr_id + "','" + src_netmask + "','" + end_netmask + "','0' )");
                maxID = maxID + 1;
            }
            // maxID is one past the last id used; it is rounded down to a multiple of 300 and 300
            // added, so ids 11 to 13 leave 14, giving 0+300=300.
            maxID = (maxID / 300) * 300 + 300;
            stmtDst.executeUpdate("delete from SeqGenState where  SEQNAME = 'GrpIPBetweenSites.Id'");
            stmtDst.executeUpdate("insert into SeqGenState values ('GrpIPBetweenSites.Id'," + maxID + ")");
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (rst != null) {
                    rst.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Serializes the array with Java object serialization; returns null if that fails.
     */
    private byte[] toByteArray(Object[] obj) {
        ByteArrayOutputStream bStream = null;
        ObjectOutputStream oStream = null;
        try {
            bStream = new ByteArrayOutputStream();
            oStream = new ObjectOutputStream(bStream);
            oStream.writeObject(obj);
            return bStream.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (oStream != null) {
                    oStream.close();
                }
                if (bStream != null) {
                    bStream.close();
                }
            } catch (Exception exe) {
                exe.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Writes three rows through the caller's prepared statement, binding user id, a type of 1, 2
     * or 3 in the order device groups, interface groups, IP groups, and the serialized id array. A
     * null array binds a null stream of length 0.
     */
    public void addNFAAuthConfig(long userId, Long[] deviceGrpIds, Long[] intfGrpIds, Long[] ipgIds, PreparedStatement pstmtDst) {
        ByteArrayInputStream byteIntSt = null;
        try {
            pstmtDst.setLong(1, userId);
            pstmtDst.setInt(2, 1);
            byteIntSt = deviceGrpIds == null ? null : new ByteArrayInputStream(toByteArray(deviceGrpIds));
            // available() on a ByteArrayInputStream is its full remaining length, which becomes
            // the bound byte count.
            pstmtDst.setBinaryStream(3, byteIntSt, byteIntSt == null ? 0 : byteIntSt.available());
            pstmtDst.executeUpdate();
            if (byteIntSt != null) {
                byteIntSt.close();
            }
            pstmtDst.setLong(1, userId);
            pstmtDst.setInt(2, 2);
            byteIntSt = intfGrpIds == null ? null : new ByteArrayInputStream(toByteArray(intfGrpIds));
            pstmtDst.setBinaryStream(3, byteIntSt, byteIntSt == null ? 0 : byteIntSt.available());
            pstmtDst.executeUpdate();
            if (byteIntSt != null) {
                byteIntSt.close();
            }
            pstmtDst.setLong(1, userId);
            pstmtDst.setInt(2, 3);
            byteIntSt = ipgIds == null ? null : new ByteArrayInputStream(toByteArray(ipgIds));
            pstmtDst.setBinaryStream(3, byteIntSt, byteIntSt == null ? 0 : byteIntSt.available());
            pstmtDst.executeUpdate();
            if (byteIntSt != null) {
                byteIntSt.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (byteIntSt != null) {
                    byteIntSt.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Device groups are roles named after a GroupInfo group, with DESCRIPTION 'GroupRole', held by
     * the given ACCOUNT_ID.
     */
    private String getDeviceGrpQry(String userId) {
        return "select GroupInfo.GROUP_ID from AaaAuthorizedRole inner Join AaaRole on AaaAuthorizedRole.ROLE_ID=AaaRole.ROLE_ID "
                + "  inner join GroupInfo on  AaaRole.NAME=GroupInfo.GROUP_NAME where DESCRIPTION='GroupRole' and ACCOUNT_ID=" + userId + " order by GroupInfo.GROUP_ID ";
    }

    /**
     * Same join against BusinessView, for roles with DESCRIPTION 'BussRole'.
     */
    private String getIntfGrpQry(String userId) {
        return "select BusinessView.BUSS_ID from AaaAuthorizedRole inner Join AaaRole on AaaAuthorizedRole.ROLE_ID=AaaRole.ROLE_ID "
                + " inner join BusinessView on  AaaRole.NAME=BusinessView.BUSS_NAME where DESCRIPTION='BussRole' and ACCOUNT_ID=" + userId + " order by BusinessView.BUSS_ID ";
    }

    /**
     * Reads the criteria text of the permission named IPGRoleOf followed by the user name;
     * getIPGids parses it.
     */
    private String getIpGrpQry(String userName) {
        return "SELECT AaaTablePermission.CRITERIA FROM AaaPermission INNER JOIN AaaTablePermission  ON "
                + "AaaPermission.PERMISSION_ID=AaaTablePermission.PERMISSION_ID WHERE  AaaPermission.PERMISSION_NAME = '" + "IPGRoleOf" + userName + "'";
    }

    /**
     * Plain queries add column 1 of each row; the IP-group query parses each row's criteria text
     * and adds every id found. Errors are printed and rethrown.
     */
    private ArrayList<Long> getAssociatedIds(Statement stmtOrg, String qry, boolean isIPGrpQry) throws Exception {
        ArrayList<Long> associatedIds = new ArrayList();
        ResultSet rs = null;
        String ipGrpCriteria = null;
        ArrayList<Long> ipIds = null;
        try {
            rs = stmtOrg.executeQuery(qry);
            while (rs.next()) {
                if (!isIPGrpQry) {
                    associatedIds.add(rs.getLong(1));
                } else {
                    ipGrpCriteria = rs.getString(1);
                    ipIds = getIPGids(ipGrpCriteria);
                    if(ipIds != null && !ipIds.isEmpty()){
                        associatedIds.addAll(ipIds);
                    }

                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try{
                if(rs != null){
                    rs.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            
        }
        return associatedIds;
    }

    /**
     * Null for a null or empty list, which addNFAAuthConfig then binds as a null stream.
     */
    private Long[] getIdArray(ArrayList<Long> idsList) {
        Long[] idsArr;
        if (idsList != null && !idsList.isEmpty()) {
            idsArr = new Long[idsList.size()];
            return idsList.toArray(idsArr);
        }
        return null;
    }

    /**
     * Parses criteria by stripping parentheses, '=', the column name and "IN":
     * "(IPGroups.IP_GROUP_ID IN (3,7))" becomes "3,7" and then [3, 7]. Criteria reducing to "-1",
     * as "IPGroups.IP_GROUP_ID = -1" does, return null, as do null or empty input.
     */
    private ArrayList<Long> getIPGids(String criteria) {
        if (criteria != null && !criteria.isEmpty()) {
            criteria = criteria.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("=", "");
            criteria = criteria.replaceAll("IPGroups.IP_GROUP_ID", "").replaceAll("IN", "").trim();
            if ("-1".equals(criteria)) {
                return null;
            }
            String ipCrit[] = criteria.split(",");
            ArrayList<Long> associatedIds = new ArrayList();
            for (String ipId : ipCrit) {
                // A non-numeric piece throws NumberFormatException to the caller.
                associatedIds.add(Long.valueOf(ipId.trim()));
            }
            return associatedIds;
        }
        return null;
    }

    /**
     * Moves files recursively from srcDir into desDir, creating destination folders as needed and
     * replacing same-named files; the source folders themselves stay behind, emptied. A missing
     * source or a source that is a plain file does nothing, and an empty folder only gets its
     * destination created.
     */
    public void moveDirectory(String srcDir, String desDir) throws IOException {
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
        if (children == null || children.length == 0) {
            return;
        }
        for (int i = 0; i < children.length; i++) {
            File srcTemp = new File(srcDir, children[i]);
            if (srcTemp.isDirectory()) {
                moveDirectory(srcDir + File.separator + children[i], desDir + File.separator + children[i]);
            } else {
                moveFile(new File(srcDir + File.separator + children[i]), new File(desDir + File.separator + children[i]));
            }
        }
    }

    /**
     * Moves the file, replacing any existing desFile, so after a successful move it exists only
     * at desFile. A failed move throws IOException.
     */
    public void moveFile(File srcFile, File desFile) throws IOException {
        // Files.move renames within one file store and otherwise copies and then deletes the
        // source.
        Files.move(srcFile.toPath(), desFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Brings waas.properties and the waas folder from <nfaPath>/conf/netflow into the destination.
     * Without a destination waas.properties the file is moved; otherwise source values overwrite
     * same-named destination keys, destination-only keys stay, and the merged set is stored.
     * Failures are printed only.
     */
    public void moveWaasProps(String opmPath, String nfaPath) {
        OutputStream output = null;
        try {
            File srcWaas = new File(nfaPath + File.separator + "conf" + File.separator + "netflow" + File.separator + "waas.properties");
            if (srcWaas.exists()) {
                File destWaas = new File(opmPath + File.separator + "conf" + File.separator + "netflow" + File.separator + "waas.properties");
                if (!destWaas.exists()) {
                    moveFile(srcWaas, destWaas);
                } else {
                    Properties srcProp = new Properties();
                    srcProp.load(new FileInputStream(srcWaas));
                    Properties destProp = new Properties();
                    destProp.load(new FileInputStream(destWaas));
                    // The output is opened only after both files are loaded, because opening a
                    // FileOutputStream truncates destWaas.
                    output = new FileOutputStream(destWaas);
                    for (String key : srcProp.stringPropertyNames()) {
                        if (srcProp.getProperty(key) != null) {
                            destProp.setProperty(key, srcProp.getProperty(key));
                        }
                    }
                    destProp.store(output, null);
                }
            }
            moveDirectory(nfaPath + File.separator + "conf" + File.separator + "netflow" + File.separator + "waas", opmPath + File.separator + "conf" + File.separator + "netflow" + File.separator + "waas");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Brings the source nfa.properties into the destination: when the destination has none and the
     * source conf/netflow folder exists, the file is moved whole; otherwise five keys,
     * NETFLOW_LISTENER_PORT through RawSplit, are copied into the destination file. Failures are
     * printed only.
     */
    public void handleNFAProperties(String nfaPath, String opmPath) {
        Properties nfaProp;
        Properties opmNfaProp;
        FileOutputStream fileOut = null;
        try {
            File dst = new File(opmPath + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfa.properties");
            File src = new File(nfaPath + File.separator + "conf" + File.separator + "netflow");
            if (!dst.exists() && src.exists()) {
                moveFile(new File(nfaPath + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfa.properties"), dst);
            } else {
                nfaProp = new Properties();
                // Without a conf/netflow folder the source file is read from <nfaPath>/netflow,
                // the other install layout.
                if (src.exists()) {
                    nfaProp.load(new FileInputStream(nfaPath + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfa.properties"));
                } else {
                    nfaProp.load(new FileInputStream(nfaPath + File.separator + "netflow" + File.separator + "nfa.properties"));
                }
                opmNfaProp = new Properties();
                opmNfaProp.load(new FileInputStream(opmPath + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfa.properties"));
                // Opened only after both files are loaded, since the stream truncates the file it
                // writes.
                fileOut = new FileOutputStream(dst);
                opmNfaProp.setProperty("NETFLOW_LISTENER_PORT", nfaProp.getProperty("NETFLOW_LISTENER_PORT"));
                opmNfaProp.setProperty("ExcludeWeekdays", nfaProp.getProperty("ExcludeWeekdays"));
                opmNfaProp.setProperty("vw_raw_cleanup_hours", nfaProp.getProperty("vw_raw_cleanup_hours"));
                opmNfaProp.setProperty("VectorwiseRawSplit", nfaProp.getProperty("VectorwiseRawSplit"));
                opmNfaProp.setProperty("RawSplit", nfaProp.getProperty("RawSplit"));
                opmNfaProp.store(fileOut, (String) null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Upserts a flag row: an existing CATEGORY/PARAMETER row is updated through its PARAMETER,
     * otherwise a row is inserted with max(PROP_ID)+1, for example 41 when the largest is 40.
     * Errors are logged and printed, never thrown.
     */
    private void migrationStatus(Statement stmtDst, String category, String parameter, String paramValue) {
        ResultSet rs = null;
        try {
            String sysProp = "select max(PROP_ID) from System_Properties";
            rs = stmtDst.executeQuery(sysProp);
            if (rs.next()) {
                long maxID = rs.getLong(1) + 1;
                rs = stmtDst.executeQuery("Select * from System_Properties where CATEGORY='" + category + "' and PARAMETER='" + parameter + "'");
                if (rs.next()) {
                    stmtDst.executeUpdate("Update System_Properties SET PARAMVALUE='" + paramValue + "' where PARAMETER='" + parameter + "'");
                } else {
                    stmtDst.executeUpdate("insert into System_Properties values (" + maxID + ",'" + category + "','" + parameter + "','" + paramValue + "')");
                }
            }
        } catch (Exception e) {
            LOG.log(Level.INFO, e.toString());
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * True only when the destination meta table has a row for the lookup table and that lookup
     * table holds at least one row; any error, a missing table included, gives false.
     * MediaTrace_MetaTable keys its rows by ARCHIVETABLENAME, the others by LOOKUP_TABLENAME.
     */
    private boolean checkTable(String metaTableName, String lookUpTableName, Statement stmtDst) {
        ResultSet rsDes = null;
        try {
            String query = null;
            if (!metaTableName.equalsIgnoreCase("MediaTrace_MetaTable")) {
                query = "select * from " + metaTableName + " where LOOKUP_TABLENAME = '" + lookUpTableName + "'";
            } else {
                query = "select * from " + metaTableName + " where ARCHIVETABLENAME = '" + lookUpTableName + "'";
            }
            rsDes = stmtDst.executeQuery(query);
            if (rsDes.next()) {
                String query1 = "select * from " + lookUpTableName;
                rsDes = stmtDst.executeQuery(query1);
                if (rsDes.next()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            String excep = e.toString();
            if (excep.contains("does not exist")) {
                return false;
            }
        } finally {
            try {
                if (rsDes != null) {
                    rsDes.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Adds the meta-table row for a lookup table when the destination lacks it, built from the
     * source row: <meta>_SelQry is filtered to that lookup table, and each $i in <meta>_InsertQry,
     * for i from 1 to <meta>_Cols, becomes column i as text. A template values ('$1',$2) with
     * columns T_5 and 100 becomes values ('T_5',100). Nothing is inserted when the source has no
     * row; errors are rethrown.
     */
    private void insertInMetaTable(String metaTableName, String lookUpTableName, Statement stmtOrg, Statement stmtDst, Properties prop) throws Exception {
        ResultSet rsSrc = null;
        ResultSet res = null;
        try {
            String query = null;
            if (!metaTableName.equalsIgnoreCase("MediaTrace_MetaTable")) {
                query = "select * from " + metaTableName + " where LOOKUP_TABLENAME = '" + lookUpTableName + "'";
            } else {
                query = "select * from " + metaTableName + " where ARCHIVETABLENAME = '" + lookUpTableName + "'";
            }
            res = stmtDst.executeQuery(query);
            if (!res.next()) {
                String selQry = prop.getProperty(metaTableName + "_SelQry");
                String insQry = prop.getProperty(metaTableName + "_InsertQry");
                LOG.log(Level.INFO, "<<<<<<<<============Insert Qry into metatable:: " + insQry + "===>>>>>>>>");
                if (!metaTableName.equalsIgnoreCase("MediaTrace_MetaTable")) {
                    selQry = selQry + " where LOOKUP_TABLENAME = '" + lookUpTableName + "'";
                } else {
                    selQry = selQry + " where ARCHIVETABLENAME = '" + lookUpTableName + "'";
                }
                rsSrc = stmtOrg.executeQuery(selQry);
                long col = Long.valueOf(prop.getProperty(metaTableName + "_Cols"));
                if (rsSrc.next()) {
                    for (int i = 1; i <= col; i++) {
                        insQry = insQry.replace("$" + i, rsSrc.getString(i));
                    }
                    LOG.log(Level.INFO, "<<<<<<<<============Insert Qry into metatable:: " + insQry + "===>>>>>>>>");
                    stmtDst.executeUpdate(insQry);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rsSrc != null) {
                    rsSrc.close();
                }
                if (res != null) {
                    res.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets CONFIGURATION_MIGRATED, AGGREGATE_DATA_MIGRATED and RAW_DATA_MIGRATED back to "false"
     * wherever they are "true", so the next run redoes those phases.
     */
    private void updateMigrationStatus(Statement stmtDst) throws Exception {
        String query = null;
        if (getMigrationStatus("DATAMIGRATION", "CONFIGURATION_MIGRATED", stmtDst)) {
            query = "Update System_Properties SET PARAMVALUE='false' where PARAMETER='CONFIGURATION_MIGRATED'";
            stmtDst.executeUpdate(query);
        }
        if (getMigrationStatus("DATAMIGRATION", "AGGREGATE_DATA_MIGRATED", stmtDst)) {
            query = "Update System_Properties SET PARAMVALUE='false' where PARAMETER='AGGREGATE_DATA_MIGRATED'";
            stmtDst.executeUpdate(query);
        }
        if (getMigrationStatus("DATAMIGRATION", "RAW_DATA_MIGRATED", stmtDst)) {
            query = "Update System_Properties SET PARAMVALUE='false' where PARAMETER='RAW_DATA_MIGRATED'";
            stmtDst.executeUpdate(query);
        }
    }

    /**
     * True only when the row exists and PARAMVALUE equals "true" ignoring case; a missing row, any
     * other value or any error gives false.
     */
    public boolean getMigrationStatus(String category, String parameter, Statement stmtDst) {
        boolean migrationStatus = false;
        ResultSet rs = null;
        try {
            String query = "Select * from System_Properties where CATEGORY='" + category + "' and PARAMETER='" + parameter + "'";
            rs = stmtDst.executeQuery(query);
            if (rs.next() && ("true".equalsIgnoreCase(rs.getString("PARAMVALUE")))) {
                migrationStatus = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return migrationStatus;
    }
    
    /**
     * Opens an https URL with a direct connection that bypasses any proxy, and an http URL with
     * the default proxy settings; whichever connection was opened is returned.
     */
    private HttpURLConnection getConnection(URL baseURL) throws Exception {
        HttpURLConnection conn = null;
        HttpsURLConnection httpsconn = null;
        if("https".equals(baseURL.getProtocol())) {
            httpsconn = (HttpsURLConnection)baseURL.openConnection(Proxy.NO_PROXY);
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return true;
                }
            };
            httpsconn.setHostnameVerifier(hostnameVerifier);
        }
        else {
            conn = (HttpURLConnection)baseURL.openConnection();
        }
        return conn==null?httpsconn:conn;
    }
}
