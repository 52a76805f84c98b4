/*
 * Copies data from the installation at nfaPath into the installation at opmPath. main first
 * collects a comma-separated list of choices, either from console prompts in consoleExecution or
 * from InstallationCheck. It splits that list into the static productInfo array and turns the
 * data-type choice into one of the constant strings, which it stores in userChoice. The first
 * constructor reads productInfo and calls buildUrl, which loads both installations' database
 * settings, ends the process on setups it does not support, and returns source and destination
 * JDBC URLs with decrypted credentials. Once isValidBuildNumber confirms matching builds,
 * handledataMigration passes the URLs, config paths and data type to the MSSQL or PGSQL migration
 * class.
 */
package com.adventnet.netflow.migration;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static fields such as productInfo, userChoice, console, nfaPath and opmPath are shared by the
 * static helpers and the instance, so main must fill productInfo and userChoice before it
 * constructs an instance.
 */
public class NFAOPMDataIntegration {

  private static final long STANDALONE = 0;
  /**
   * Compared with productInfo[0] and with the source WORKING_MODE. In consoleExecution the
   * same-machine choice yields 1 and manual copy yields 2. The shared-folder choice yields 3,
   * which has no named constant and is tested as a literal.
   */
  private static final long REPORTING_SERVER = 1;
  private static final long COLLECTOR_SERVER = 2;
  public static String opmPath = null;
  public static String nfaPath = null;
  private String opmUrl = null;
  private String nfaUrl = null;
  private String tableConf = null;
  private String createTableConf = null;
  public static long migrationType;
  private String domainName = null;
  private String userName = null;
  private String password = null;
  private String url = null;
  private static String userChoice = null;
  /**
   * When true, messages go to ConsoleOut; otherwise they are shown in JOptionPane dialogs. main
   * sets it only when args[1] is "console".
   */
  public static boolean console = false;
  private boolean isMSSQL = false;
  public ShareFile sf;
  public static final Logger LOG = Logger.getLogger(StatusLogger.class.getName());
  public static String[] productInfo;
  /**
   * The strings that userChoice and handledataMigration carry. The migration classes receive one
   * of them as the last element of their argument array.
   */
  public static final String CONF_AGG_ONLY = "Conf,AggData";
  public static final String CONF_ONLY = "Conf";
  public static final String AGG_ONLY = "AggData";
  public static final String RAW_ONLY = "RawData";
  public static final String CONF_RAW_ONLY = "Conf,RawData";
  public boolean isPlugin = true;
  public static final String ALL_DATA = "Conf,AggData,RawData";

  /**
   * Requires productInfo to be set first, because it reads productInfo[0], [1] and [3] and the
   * buildUrl it calls reads productInfo[0] and [2].
   */
  public NFAOPMDataIntegration(String path) throws IOException {
    opmPath = path;
    nfaPath = productInfo[1];
    migrationType = Long.parseLong(productInfo[0]);
    this.url = productInfo[3];
    // Domain, user and password are read only when productInfo has more than four fields; they are
    // used when buildUrl opens the shared folder for type 3.
    if (productInfo.length > 4) {
      LOG.log(Level.INFO, "Domain Not empty");
      this.domainName = productInfo[4];
      this.userName = productInfo[5];
      this.password = productInfo[6];
    }
    // buildUrl can end the process instead of returning, so the fields below are set only when
    // both URLs were built.
    String[] paths = buildUrl(nfaPath, opmPath);
    opmUrl = paths[0];
    nfaUrl = paths[1];
    tableConf = path + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfaOpmdatamigration.conf";
    createTableConf = path + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfaOpmcreateTbl.properties";
    // Any destination URL without "jdbc:postgresql" is treated as MSSQL, and this flag picks the
    // migration class in handledataMigration.
    isMSSQL = opmUrl.indexOf("jdbc:postgresql") == -1 ? true : false;
  }

  /**
   * Takes ready-made URLs and does not read productInfo or call buildUrl, so sf stays null and
   * migrationType and nfaPath are left unchanged.
   */
  public NFAOPMDataIntegration(String path, String opmUri, String nfaUri) {
    opmPath = path;
    opmUrl = opmUri;
    nfaUrl = nfaUri;

    tableConf = path + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfaOpmdatamigration.conf";
    createTableConf = path + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfaOpmcreateTbl.conf";
    
    isMSSQL = opmUrl.indexOf("jdbc:postgresql") == -1 ? true : false;

    isPlugin = false;
  }
  
  /**
   * Returns true only when the source nfa.properties exists and its isNpm entry equals "true"
   * ignoring case. A missing entry defaults to "false".
   */
  public static boolean isNFAPluginExist(String nfapath) throws Exception {

      File file = new File(nfapath + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfa.properties");
      if (!file.exists()) {
          return false;
      } else {
          java.util.Properties srcProp = NFAOPMPGSQLDataMigration.loadProperty(nfapath + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfa.properties");
          String str = srcProp.getProperty("isNpm", "false");
          return str.equalsIgnoreCase("true");
      }
  }

  /**
   * Builds {source URL, destination URL} for JDBC. It loads the source database_params.conf and
   * nfa.properties from a layout that depends on productInfo[0], and gets the crypt tag from
   * customer-config.xml. Any exception logs, shows a message and exits with status 1; the final
   * return null only satisfies the compiler.
   */
  public String[] buildUrl(String nfaPath, String opmPath) {
    try {
      java.util.Properties nfaDbProp = new java.util.Properties();
      java.util.Properties opmDbProp = new java.util.Properties();
      java.util.Properties nfaProps = new java.util.Properties();
      java.util.Properties opmProps = null;
      opmProps = NmsUtil.loadInterfacesList();
      File persisFile = null;
      String cryptTag = null;
      String serverRoleImpl = opmProps.getProperty("serverRole");
      // Type 1 reads files under nfaPath/conf. Types 2 and 3 read them under nfaPath/netflow, the
      // folder that consoleExecution points to for copied or fetched files.
      if (Long.parseLong(productInfo[0]) == REPORTING_SERVER) {
        nfaDbProp.load(new FileInputStream(nfaPath + File.separator + "conf" + File.separator + "database_params.conf"));
        nfaProps.load(new FileInputStream(nfaPath + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfa.properties"));
        persisFile = new File(nfaPath + File.separator + "conf" + File.separator + "customer-config.xml");
      } else if (Long.parseLong(productInfo[0]) == COLLECTOR_SERVER) {
        nfaDbProp.load(new FileInputStream(nfaPath + File.separator + "netflow" + File.separator + "database_params.conf"));
        nfaProps.load(new FileInputStream(nfaPath + File.separator + "netflow" + File.separator + "nfa.properties"));
        persisFile = new File(nfaPath + File.separator + "netflow" + File.separator + "customer-config.xml");
      } else if (Long.parseLong(productInfo[0]) == 3) {
         LOG.log(Level.INFO,"domainName = "+domainName+"\nuserName = "+userName);
        sf = new ShareFile(domainName, userName, password, url, opmPath);
        
         // userChoice must already be set by main. When it equals AGG_ONLY, the share's preProcess
         // step is skipped, although the files below are still read from nfaPath/netflow.
         if(!"AggData".equalsIgnoreCase(userChoice)){
        sf.preProcess();
         }
        
        nfaDbProp.load(new FileInputStream(nfaPath + File.separator + "netflow" + File.separator + "database_params.conf"));
        nfaProps.load(new FileInputStream(nfaPath + File.separator + "netflow" + File.separator + "nfa.properties"));
        persisFile = new File(nfaPath + File.separator + "netflow" + File.separator + "customer-config.xml");
      }
      // serverRole has already been read, before this load adds the destination nfa.properties
      // entries to the same Properties object.
      opmProps.load(new FileInputStream(opmPath + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfa.properties"));
      long nfaWorkMode = Long.parseLong(nfaProps.getProperty("WORKING_MODE"));
      LOG.log(Level.INFO, "nfaWorkMode ====" + nfaWorkMode+" serverRoleImpl ==="+serverRoleImpl);
      // A source whose WORKING_MODE is 1, or a destination whose serverRole mentions
      // InitializeCentral, stops the run with exit status 0.
      if (nfaWorkMode == REPORTING_SERVER || (serverRoleImpl != null && serverRoleImpl.indexOf("InitializeCentral") != -1)) {
        if (!console) {
          JOptionPane.showMessageDialog(null, "Data Migration is not supported in Central server/Reporting server");
          System.exit(0);
        } else {
          ConsoleOut.println("Data Migration is not supported in Central server/Reporting server");
          System.exit(0);
        }
      }
      // The source password below can only be decrypted with this tag, so a missing tag, file or
      // CryptTag entry ends the run.
      cryptTag = getCryptTag(persisFile);
      if (cryptTag == null) {
        if (!console) {
          JOptionPane.showMessageDialog(null, "Choose correct NetFlow path / Check if customer-config.xml is found in NetFlow conf Folder or in OpManager/NFAFiles/DataMigration/netflow Folder");
          System.exit(0);
        } else {
          ConsoleOut.println("Choose correct NetFlow path / Check if customer-config.xml is found in NetFlow conf Folder or in OpManager/NFAFiles/DataMigration/netflow Folder");
          System.exit(0);
        }
      }
      opmDbProp.load(new FileInputStream(opmPath + File.separator + "conf" + File.separator + "database_params.conf"));
      String nfaDBUrl = nfaDbProp.getProperty("url");
      LOG.log(Level.INFO, "srcDb url === " + nfaDBUrl);

      if (Long.parseLong(productInfo[0]) == COLLECTOR_SERVER || Long.parseLong(productInfo[0]) ==3) 
      {
        nfaDBUrl = nfaDBUrl.replaceAll("localhost", productInfo[2]);
      }
      long sIndex = nfaDBUrl.contains("?") ? nfaDBUrl.indexOf('?') : nfaDBUrl.length();
      LOG.log(Level.INFO, "sIndex === " + sIndex);
      // Keeps only the text before the first space. For example, "dbuser extra" becomes "dbuser".
      String srcUser = nfaDbProp.getProperty("username").replaceAll(" .*", "");
      String srcPass = nfaDbProp.getProperty("password");

      String dstDBurl = opmDbProp.getProperty("url");
     
      // A source and destination that are one postgres and one sqlserver end the run; only
      // same-kind database pairs continue.
      if( (nfaDBUrl.contains("sqlserver") && dstDBurl.contains("postgres"))
           || (nfaDBUrl.contains("postgres") && dstDBurl.contains("sqlserver"))) 
      {
         if (!console) 
        {
          JOptionPane.showMessageDialog(null, "Cross DB Migration not supported");
          System.exit(0);
        } 
        else 
        {
          ConsoleOut.println("Cross DB Migration not supported");
          System.exit(0);
        }
      }
      
      // When both sides are postgres, the destination's database start script is run from
      // opmPath/bin, and the code waits for it to exit before building the URLs.
      if( nfaDBUrl.contains("postgres") && dstDBurl.contains("postgres") )
      {
          LOG.log(Level.INFO, "IS postgresDB");
         String osName = System.getProperty("os.name");

            LOG.log(Level.INFO, "os == " + osName);

            String opmFilePath = opmPath + File.separator + "bin" + File.separator;

            LOG.log(Level.INFO, "file path = " + opmFilePath);
            ArrayList<String> cmds = new ArrayList<String>();
            // The .sh script is chosen only when os.name equals "Linux" ignoring case; every other
            // OS name gets the .bat script.
            cmds.add(opmFilePath + ("Linux".equalsIgnoreCase(osName) ? "startPgSQL.sh" : "startPgSQL.bat"));
            LOG.log(Level.INFO, "process path== " + opmFilePath);

            ProcessBuilder pb = new ProcessBuilder(cmds);
            pb.directory(new File(opmFilePath));
            Process process = pb.start();
            process.waitFor();
            LOG.log(Level.INFO, "DB Started");
      }
      // Only postgres destination URLs are cut at '?'. A sqlserver URL is kept whole and gets
      // ";user=..." appended.
      long dbUrlLen = dstDBurl.contains("postgres") && dstDBurl.contains("?") ? dstDBurl.indexOf('?') : dstDBurl.length();
      String opmFilePath = opmDbProp.getProperty("username");
      String dstPass = opmDbProp.getProperty("password");
      StringBuilder src = new StringBuilder(nfaDBUrl.substring(0, (int) sIndex));
      src.append(nfaDBUrl.contains("postgres") ? "?" : ";");
      src.append("user=");
      src.append(srcUser);
      if (srcPass != null && srcPass.trim().length() > 0) {
        // The source password is decrypted with the source crypt tag. The destination password
        // below uses the two-argument overload without a tag.
        srcPass = CryptoUtil.decrypt(srcPass, 2, cryptTag);
        src.append(nfaDBUrl.contains("postgres") ? "&password=" : ";password=");
        src.append(srcPass);
      }
      StringBuilder dst = new StringBuilder(dstDBurl.substring(0, (int) dbUrlLen));
      dst.append(dstDBurl.contains("postgres") ? "?" : ";");
      dst.append("user=");
      dst.append(opmFilePath);
      if (dstPass != null && dstPass.trim().length() > 0) {
        dstPass = CryptoUtil.decrypt(dstPass, 2);
        dst.append(dstDBurl.contains("postgres") ? "&password=" : ";password=");
        dst.append(dstPass);
      }
      String[] params = {src.toString(), dst.toString()};
      // Each password value up to the next ';' or '&' is replaced with asterisks before logging.
      LOG.log(Level.INFO, "<<=== NetFlow DB URL====>> " + params[0].replaceAll("password=[^;&]*", "password=*****") + " <<======OpManager DB URL======>> " + params[1].replaceAll("password=[^;&]*", "password=*****"));

      return params;
    } catch (Exception e) {
      LOG.log(Level.INFO, e.toString());
      if (!console) {
        JOptionPane.showMessageDialog(null, "Check if given input is correct and try again.");
        System.exit(1);

      } else {
        ConsoleOut.println("Check if given input is correct and try again.");
        System.exit(1);
      }
      return null;
    }

  }

  /**
   * Reads BUILD_NUMBER from both About.properties files, using "10000" when the entry is absent.
   * The source file's location depends on productInfo[0], in the same way as in buildUrl.
   */
  public static boolean isValidBuildNumber(String nfaPath, String opmPath)
          throws Exception {

    java.util.Properties nfaAboutProp = null;
    if (Long.parseLong(productInfo[0]) == REPORTING_SERVER) {
      nfaAboutProp = NFAOPMPGSQLDataMigration.loadProperty(nfaPath + File.separator + "html" + File.separator + "About.properties");
    } else if (Long.parseLong(productInfo[0]) == COLLECTOR_SERVER || Long.parseLong(productInfo[0]) == 3) {
      nfaAboutProp = NFAOPMPGSQLDataMigration.loadProperty(nfaPath + File.separator + "netflow" + File.separator + "About.properties");
    }
    String nfaVersionNo = nfaAboutProp.getProperty("BUILD_NUMBER", "10000");

    java.util.Properties opmAboutProp = NFAOPMPGSQLDataMigration.loadProperty(opmPath + File.separator + "html" + File.separator + "About.properties");
    String opmVerNo = opmAboutProp.getProperty("BUILD_NUMBER", "10000");

    long versionNo = Long.parseLong(opmVerNo);
    LOG.info(" nfa version:" + nfaVersionNo + "  opmVerNo :" + opmVerNo);
      // Passes only when the trimmed source build equals the destination build text and the
      // destination build is at least 123304. For example, 123400 and 123400 pass, while 123300
      // and 123400 fail. A non-numeric destination build throws NumberFormatException.
      return nfaVersionNo.trim().equals(opmVerNo) && versionNo >= 123304;
  }

  /**
   * A null dataType falls back to CONF_AGG_ONLY. The order of the args array is what both
   * migration classes receive, and sf is null unless buildUrl ran for type 3.
   */
  public void handledataMigration(String dataType) throws Exception {
    dataType = dataType == null ? CONF_AGG_ONLY : dataType;
    String args[] = {opmUrl, nfaUrl, tableConf, createTableConf, nfaPath, opmPath, dataType};

    if (isMSSQL) {
      NFAOPMMSSQLDataMigration dataMig = new NFAOPMMSSQLDataMigration();
      dataMig.handleDataMigration(args, sf);
    } else {
      NFAOPMPGSQLDataMigration dataMig = new NFAOPMPGSQLDataMigration();
      dataMig.loadAllData(args, sf);
    }
    // createNewFile returns false and leaves the file alone when pluginLicense.conf already
    // exists; the result is only logged.
    File licHandler = new File(opmPath + File.separator + "pluginLicense.conf");
       boolean isFileCreated = licHandler.createNewFile();
       LOG.log(Level.INFO,"<<<<<<<<============Creating license file to handle Addon wield corruption ======>>>>>>>>"+licHandler.getCanonicalFile()+" and file name "+licHandler.getName()+" is File Created "+isFileCreated);
  }

  /**
   * Prompts on stdin and returns
   * "machineLoc,nfaLoc,nfaIpAddress,url,domainName,userName,password,datatype". Unused fields
   * appear as the text "null". Invalid input or any exception ends the process with exit status 0
   * instead of returning.
   */
  public static String consoleExecution(String opmPath) {
    String machineLoc = null;
    String nfaLoc = null;
    String nfaIpAddress = null;
    String nfaFolPath = null;
    String userName = null;
    String password = null;
    String domainName = null;
    String url = null;
    String productDetails = null;
    String datatype = null;

    try {
      BufferedReader buff = new BufferedReader(new InputStreamReader(System.in));
      ConsoleOut.println("*****************Data Migration************************");
      ConsoleOut.println("Select Machine Location :\n1.NetFlow and OpManager are in same machine\n2.NetFlow and OpManager are in different machine.\nEnter Choice:");
      machineLoc = buff.readLine();

      // The nested menu turns 1 (manual copy) into type "2" and 2 (shared folder) into type "3".
      // Only type "1" comes from the first menu alone.
      if ("2".equalsIgnoreCase(machineLoc)) {
        ConsoleOut.println("\t 1.Manual Copy\n\t 2.Shared NetFlow Folder\nEnter Choice:");
        machineLoc = buff.readLine();
        if (!("1".equalsIgnoreCase(machineLoc) || "2".equalsIgnoreCase(machineLoc))) {
          ConsoleOut.println("Incorrect Choice");
          System.exit(0);
        } else {
          machineLoc = "1".equalsIgnoreCase(machineLoc) ? "2" : "3";
        }
      } else if (!"1".equalsIgnoreCase(machineLoc)) {
        ConsoleOut.println("Incorrect Choice");
        System.exit(0);
      }
      LOG.log(Level.INFO, "machine Location" + machineLoc);

      if ("1".equalsIgnoreCase(machineLoc)) {
        ConsoleOut.println("\nEnter NetFlow Folder location:");
        nfaLoc = buff.readLine();
        File file = new File(nfaLoc + File.separator + "html" + File.separator + "About.properties");
        if (!file.exists()) {
          LOG.log(Level.INFO, "Incorrect Path entered");
          ConsoleOut.println("Incorrect Path entered");
          System.exit(0);
        }
      } else if ("2".equalsIgnoreCase(machineLoc)) {
        // Manual copy needs the source files already placed under
        // opmPath/NFAFiles/DataMigration/netflow, which is where buildUrl later reads them for
        // type 2.
        File file = new File(opmPath + File.separator + "NFAFiles" + File.separator + "DataMigration" + File.separator + "netflow" + File.separator + "About.properties");
        if (!file.exists()) {
          ConsoleOut.println("Please copy database_params.conf,server.xml,About.properties and nfa.properties files from NetFlow Server to OpManager Server before starting");
          System.exit(0);
        }
        String patt = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
        ConsoleOut.println("Enter NetFlow Server IPAddress :");
        nfaIpAddress = buff.readLine();
        Pattern pattern = Pattern.compile(patt);
        Matcher match = pattern.matcher(nfaIpAddress);
        if (!match.matches()) {
          ConsoleOut.println("Incorrect IPAddress");
          System.exit(0);

        }
        nfaLoc = opmPath + File.separator + "NFAFiles" + File.separator + "DataMigration";
      } else if ("3".equalsIgnoreCase(machineLoc)) {
        Console con = System.console();
        ConsoleOut.println("\nEnter NetFlow Folder Path as <NetFlow_Server_IPAddress>/<path_to_shared_folder> (eg. 203.0.113.1/NFA/OpManager)");
        nfaFolPath = buff.readLine();
        ConsoleOut.println("\nEnter NetFlow Machine UserName:");
        userName = buff.readLine();
        char[] pass = con.readPassword("\nEnter NetFlow Machine Password:");
        password = new String(pass);
        ConsoleOut.println("Enter NetFlow Machine Domain:");
        domainName = buff.readLine();

        nfaFolPath = nfaFolPath.replace('\\', '/');
        ConsoleOut.println("shared path =" + nfaFolPath);
        String[] path = nfaFolPath.split("/");
        ConsoleOut.println("ips == " + path);
        nfaIpAddress = path[0];

        url = "smb://" + nfaFolPath;
        ShareFile shareFile = new ShareFile(domainName, userName, password, url, opmPath);

        nfaLoc = opmPath + File.separator + "NFAFiles" + File.separator + "DataMigration";
        LOG.log(Level.INFO, "url = " + url + "\t nfaFolPath = " + nfaFolPath + "userName = " + userName);
        // Checks the share with the entered credentials before going on, so wrong credentials end
        // the run here instead of inside buildUrl.
        if ("failed".equalsIgnoreCase(shareFile.checkNetworkShareConnection())) {
          ConsoleOut.println("Please enter correct NetFlow Folder Path, UserName, Password and Domain");
          System.exit(0);
        }

      }

      ConsoleOut.println("\nSelect Data To Migrate :\n1.Configuration Data\n2.Configuration and Aggregate Data\n3.Configuration and Raw Data\n4.ALL Data (Conf,Agg,Raw)");
      datatype = buff.readLine();
      // Only 1 to 4 are accepted, and main maps them to CONF_ONLY, CONF_AGG_ONLY, CONF_RAW_ONLY
      // and ALL_DATA.
      if (!(datatype.equalsIgnoreCase("1") || datatype.equalsIgnoreCase("2") || datatype.equalsIgnoreCase("3") || datatype.equalsIgnoreCase("4"))) {
        ConsoleOut.println("Please nSelect correct Data To Migrate");
        System.exit(0);
      }
    } catch (Exception e) {
      LOG.log(Level.INFO, e.toString());
      ConsoleOut.println("Error while Parsing data. Try Again");
      System.exit(0);
    }
    // Field order must match the productInfo indexes read by the constructor, buildUrl and main.
    productDetails = machineLoc + "," + nfaLoc + "," + nfaIpAddress + "," + url + "," + domainName + "," + userName + "," + password + "," + datatype;
    // the seventh field holds the password and is masked in the log
    LOG.log(Level.INFO, "<<<<<<<<<<<<result===" + productDetails.replaceAll("^((?:[^,]*,){6})[^,]*", "$1*****"));
    return productDetails;
  }

  /**
   * args[0] is the destination install path. When args[1] is "console", prompts go to the console;
   * otherwise dialogs and InstallationCheck are used.
   */
  public static void main(String[] args) throws Exception {
    StatusLogger.getInstance();
      
    String productDetails = null;
    String dataType = null;
    BufferedReader buff = null;

    if (args.length > 1 && "console".equalsIgnoreCase(args[1])) {
      console = true;
      ConsoleOut.println("Please take Backup before continuing. [1] to continue\t[2] to quit");
      buff = new BufferedReader(new InputStreamReader(System.in));
      String op = buff.readLine();
      if ("1".equalsIgnoreCase(op)) {
        productDetails = consoleExecution(args[0]);
      } else {
        System.exit(0);
      }
    } else {
      JOptionPane.showMessageDialog(null, "Please ensure that a Backup of the product has been taken before continuing.");
      //NetFlow Server installation check for data migration
      InstallationCheck detailsCheck = new InstallationCheck(args[0]);
      productDetails = detailsCheck.getData();
      // the seventh field holds the password and is masked in the log
      LOG.log(Level.INFO, "data fetched " + (productDetails == null ? null : productDetails.replaceAll("^((?:[^,]*,){6})[^,]*", "$1*****")));
    }

    // Splitting on commas assumes no entered value contains a comma, or every later index would
    // shift.
    productInfo = productDetails.split(",");
    
    // A type of "0" ends the run before any migration.
    if ("0".equals(productInfo[0])) {
      System.exit(0);
    }
    LOG.log(Level.INFO, "<<<<<<<<============Going to Dump all data======>>>>>>>>");
    LOG.log(Level.INFO, "CHOICE = " + productInfo[7]);
    // A value outside 1 to 4 only logs and returns without migrating; a non-numeric value throws
    // NumberFormatException.
    long typeOfData = Long.parseLong(productInfo[7]);
    if (typeOfData == 1) {
      dataType = CONF_ONLY;
      LOG.log(Level.INFO, "<<<<<<<<============Going to Dump CONF data only======>>>>>>>>");
    } else if (typeOfData == 2) {
      dataType = CONF_AGG_ONLY;
      LOG.log(Level.INFO, "<<<<<<<<============Going to Dump AGG data only======>>>>>>>>");
    } else if (typeOfData == 3) {
      dataType = CONF_RAW_ONLY;
      LOG.log(Level.INFO, "<<<<<<<<============Going to Dump RAW data only======>>>>>>>>");
    } else if (typeOfData == 4) {
      dataType = ALL_DATA;
      LOG.log(Level.INFO, "<<<<<<<<============Going to Dump CONF & AGG data only======>>>>>>>>");
    } else {
      LOG.log(Level.INFO, "invalid arguement");
      return;
    }
    LOG.log(Level.INFO, "USERCHOICE = " + dataType);
    // Must be set before the constructor, because buildUrl reads userChoice when it decides
    // whether to run the share's preProcess.
    userChoice = dataType;

    NFAOPMDataIntegration nfaOPM = new NFAOPMDataIntegration(args[0]);
    LOG.log(Level.INFO, "nfaPath :" + nfaPath + "  opmPath :" + opmPath);
    LOG.log(Level.INFO, "\n<<<<<<<<==============Version Check=============>>>>>>>\n");
    // Checked after construction, so buildUrl's exits and database start script have already run
    // even when the build check fails.
    if (isValidBuildNumber(nfaPath, opmPath)) {
      LOG.log(Level.INFO, "********NFA  and OPM  Migration begins*********");

      nfaOPM.handledataMigration(dataType);
    } else {
      // In dialog mode a failed check only shows a message and main returns; console mode exits
      // with status 0.
      if (!console) {
        JOptionPane.showMessageDialog(null, "Kindly check the version number and try again");
      } else {
        ConsoleOut.println("Kindly check the version number and try again");
        System.exit(0);
      }

    }
  }

  /**
   * Same result as isNFAPluginExist, but each call is logged.
   */
  public static boolean isNFAPlugin(String nfapath) throws Exception {
    File file = new File(nfapath + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfa.properties");
    if (!file.exists()) {
      LOG.log(Level.INFO, "*** isNFAPlugin  : false ***");
      return false;
    } else {
      java.util.Properties srcProp = NFAOPMPGSQLDataMigration.loadProperty(nfapath + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfa.properties");
      String isNpm = srcProp.getProperty("isNpm", "false");
      LOG.log(Level.INFO, "*** isNFAPlugin  : true ***");
      return isNpm.equalsIgnoreCase("true");
    }
  }

  /**
   * Returns the value attribute of the first "configuration" element whose name attribute is
   * "CryptTag", or null if none is found. Parse errors and elements without the attribute raise
   * exceptions that are caught, so the result is null.
   */
  public static String getCryptTag(File persisFile) {
    try {
      Document doc = XmlUtil.parseXML(persisFile);
      NodeList nodeList = doc.getDocumentElement().getElementsByTagName("configuration");
      for (int k = 0; k < nodeList.getLength(); k++) {
        Node node = nodeList.item(k);

        if (node instanceof Element) {
          // getNamedItem returns null when the element has no name attribute, so the next call
          // throws and the whole scan ends with null.
          String name = node.getAttributes().getNamedItem("name").getNodeValue();
          if (name.equals("CryptTag")) {
            return node.getAttributes().getNamedItem("value").getNodeValue();
          }
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

}
