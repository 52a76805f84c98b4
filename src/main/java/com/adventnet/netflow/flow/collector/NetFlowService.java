/*
 * Runs the flow-analysis module's service lifecycle. create() picks the SSO cookie name. start()
 * decides between a prepopulation, cold or warm start, runs the initializers and calls
 * sartProcess(). sartProcess() checks licences, then either starts only the storage and crunching
 * parts or runs StartProcess on a new thread. StartProcess prepares directories, caches, per-table
 * writer threads and storage, then hands cache loading and collector start-up to a
 * CollectorProcess thread while it goes on to start the schedulers. The static isProStart flag,
 * set once the full start is launched, makes later sartProcess() calls return at once and tells
 * stop() whether the threads exist to stop and flush.
 */
package com.adventnet.netflow.flow.collector;

import EDU.oswego.cs.dl.util.concurrent.ClockDaemon;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.netflow.alerting.AlertFilterCatalog;
import com.adventnet.netflow.alerting.AlertThread;
import com.adventnet.netflow.alerting.SendAlertMail;
import com.adventnet.netflow.appmonitoring.AppMonitoringService;
import com.adventnet.netflow.cloudflow.vpc.collectors.CloudFlowCollector;
import com.adventnet.netflow.cloudflow.vpc.utils.CloudFlowUtil;
import com.adventnet.netflow.cstore.CstoreUtil;
import com.adventnet.netflow.dbutils.PortCheckerUtil;
import com.adventnet.netflow.dflows.FlowSeqDataHandler;
import com.adventnet.netflow.dflows.NFAFlowSequenceNumber;
import com.adventnet.netflow.dynamictable.DataSpaceHandler;
import com.adventnet.netflow.flow.util.AggLoader;
import com.adventnet.netflow.flow.util.AggregatedAlertFilter;
import com.adventnet.netflow.flow.util.ExtendedFlowDumper;
import com.adventnet.netflow.flow.util.FileDump;
import com.adventnet.netflow.flow.util.FlowDumper;
import com.adventnet.netflow.flow.util.FlowLogger;
import com.adventnet.netflow.flow.util.InterfaceStatusUtil;
import com.adventnet.netflow.flow.util.NBAR2AppDumper;
import com.adventnet.netflow.flow.util.NFDataWriter;
import com.adventnet.netflow.flow.util.NFDumperTask;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.NetFlowWriter;
import com.adventnet.netflow.flow.util.RawDataLoader;
import com.adventnet.netflow.flow.util.TRHandler;
import com.adventnet.netflow.flow.util.TrafficInMemoryHolder;
import com.adventnet.netflow.flow.util.WlcCacheDumper;
import com.adventnet.netflow.help.HelpUtil;
import com.adventnet.netflow.help.MessagingUtil;
import com.adventnet.netflow.la.util.dm.DMDebugger;
import com.adventnet.netflow.la.util.dm.DMDebuggerThread;
import com.adventnet.netflow.meta.NFMetaTable;
import com.adventnet.netflow.meta.NFTableQueryInfo;
import com.adventnet.netflow.migration.NFAOPMPGSQLDataMigration;
import com.adventnet.netflow.nbar.NbarWarmStart;
import com.adventnet.netflow.qos.QosWarmStart;
import com.adventnet.netflow.scalability.DynamicTableProccessor;
import com.adventnet.netflow.sflow.SFPacket;
import com.adventnet.netflow.snmp.SnmpScanThread;
import com.adventnet.netflow.tablesize.TableSizeConfHandler;
import com.adventnet.netflow.tuning.TunerThread;
import com.adventnet.netflow.utils.IfInfo;
import com.adventnet.netflow.utils.PortCheckApiHandler;
import com.adventnet.netflow.utils.dm.DMScheduler;
import com.adventnet.netflow.waas.WAASService;
import com.adventnet.nfaee.service.NFAEEInitialize;
import com.adventnet.nfaee.service.SendFiles;
import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.opmeenfa.service.OPMEENFAInitialize;
import com.adventnet.opmeenfa.service.OPMEENFAUtil;
import com.adventnet.opmeenfa.util.ProbeDataMigrationHandler;
import com.adventnet.opmeenfa.util.ProbeStartupHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.adventnet.sensor.util.SensorUtil;
import com.adventnet.start.checks.StartupLogUtil;
import com.manageengine.opmanager.server.util.DeviceSynchHandler;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class NetFlowService implements NetFlowServiceMBean {

	/**
	 * Registers HTTPS only on a collector server, then sets the Tomcat SSO cookie-name property.
	 * The prefix is "NFACS_" on a reporting server and "NFA_" otherwise; because "_SSO" is
	 * appended to a prefix that already ends in an underscore, the value becomes, for example,
	 * "NFA__SSO".
	 */
	public void create(DataObject data)
	{
		if (NFAEEUtil.getInstance().isCollectorServer())
		{
			NFAEEInitialize.getInstance().registerHttps();
		}
		String jkey = "NFA_";
		if (NFAEEUtil.getInstance().isReportingServer())
		{
			jkey = "NFACS_";
		} 
		System.setProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME", jkey + "_SSO");
	}
	
		  /**
		   * Runs on the caller's thread and takes exactly one of three start paths, then always
		   * ends in sartProcess(). An exception thrown before the try block leaves start() without
		   * reaching sartProcess().
		   */
		  public void start() throws Exception {
		   long startTime = System.currentTimeMillis();
		   StartupLogUtil.getInstance().logMessage("NetflowService","[Start Method Called]");
		   // The returned database type is kept for the "mssql" check further down;
		   // startAllSheduler() calls the same setter again later.
		   String dBType = NetFlowUtil.setSystemVariableForDBType();
		   // Skipped when internal collection is allowed or the server role is 1. The same pair of
		   // conditions gates much of the table, writer and collector work in this class.
		   if (!NFAEEUtil.getInstance().allowForInternalColl())
		   {
			   if (NmsUtil.getServerRole() != 1)
			   {
				   HelpUtil.getInstance().checkNFAPort();
				}
		   }
		   Logger.getLogger(NetFlowService.class.getName()).log(Level.INFO, "NetFlowUtil.isMetaTablePopulated() is "+NetFlowUtil.isMetaTablePopulated());
		   NetFlowUtil.getInstance().loadModulePrePopulatetable();
		   
		   // Prepopulation path, taken when dbPopulatedList maps "NFA" to "true" (case ignored).
		   // The entry is written back as "false" below, so the next start takes the cold or warm
		   // path. coldStart here depends only on whether this is the enterprise edition.
		   if ("true".equalsIgnoreCase((String)NetFlowUtil.dbPopulatedList.get("NFA")))
		   {
			   Logger.getLogger("com.adventnet.netflow.prepopulation").log(Level.INFO, "Prepopulation Start=TRUE");
			   NetFlowUtil.getInstance().updateLocale();
			   NetFlowUtil.getInstance().updateTZone();
			   if (!NFAEEUtil.getInstance().allowForInternalColl())
			   {
				   if (NmsUtil.getServerRole() != 1)
				   {
					   NetFlowUtil.getInstance().updateMetaTable_Startindex();
				   }
			   }
			   // Runs before the prepopulation flag is cleared. If the process stops between the
			   // two calls, the next start repeats the group cleanup.
			   deldefIpGrps();
			   NetFlowUtil.getInstance().updatePrePopulatePropValue("NFA", "false");
			   if (NFAEEUtil.getInstance().isEnterpriseEdition()) 
			   {
				   NetFlowUtil.coldStart = Boolean.valueOf(true);
				} 
			   else 
			   {
				   NetFlowUtil.coldStart = Boolean.valueOf(false);
				}
         	} 
		   else if (NetFlowUtil.isMetaTablePopulated() == false) 
		   {
			   Logger.getLogger(NetFlowService.class.getName()).log(Level.INFO, "populating NetFlowProperties table from xml file");
        	
        	   NetFlowUtil.coldStart = Boolean.valueOf(true);
         	   NetFlowUtil.populateNetFlowProperties();
         	   loadLicenseTask();
				
         	   TableSizeConfHandler.getInstance().addSchedulers();
           	   Logger.getLogger(NetFlowService.class.getName()).log(Level.INFO, "1netflow util cold start is="+NetFlowUtil.isColdStart("string"));
		   } 
		   else 
		   {
			   Logger.getLogger(NetFlowService.class.getName()).log(Level.INFO, "getting the locale value from the Db during the warm start");
           	   // Warm start is the only path that sets warmStart to true. Every path assigns
           	   // coldStart, so the value handed to the initializers below is always explicit.
           	   NetFlowUtil.warmStart = Boolean.valueOf(true);
           	   NetFlowUtil.coldStart = Boolean.valueOf(false);
				
           	   if (!NFAEEUtil.getInstance().allowForInternalColl())
           	   {
           		   if (NmsUtil.getServerRole() != 1)
           		   {
           			   addMissingDeviceToOpm();
           		   }
				   }
           	   NetFlowUtil.populateSSIDCache();
         	   // Runs the SNMP part of the data migration only when the configuration has already
         	   // been migrated and the SNMP data has not.
         	   if(NetFlowUtil.getInstance().getMigrationStatus("DATAMIGRATION", "CONFIGURATION_MIGRATED")  && ( !NetFlowUtil.getInstance().getMigrationStatus("DATAMIGRATION", "SNMP_DATA_MIGRATED")) ){
         		   NFAOPMPGSQLDataMigration aoDm = new NFAOPMPGSQLDataMigration();
                   aoDm.handleSNMPforMigratedDetails();
               }
		   }
		   if( NmsUtil.isOPMProbe && NetFlowUtil.getInstance().getMigrationStatus("Application", "OPMEE_PROBE_NFA_ONEMIN_SCH_FILE_RENAME_NEEDED")) {
			   ProbeStartupHandler.getInstance().checkAndDoOPMEEProbeOneMinSchDirectoryRename();
		   }
		   // The master key and certificate are created only when the database type string equals
		   // "mssql" exactly (case-sensitive).
		   if(dBType.equals("mssql")){
			   NetFlowUtil.createMasterKeyAndCertificate();
		   }
		   Logger.getLogger(NetFlowService.class.getName()).log(Level.INFO,"VOLUME_CALC_WITH_1024 value ="+NetFlowUtil.volCalcWith1024);
		   // In the enterprise edition, checkNBAIfStatus is forced to false whatever it was
		   // before, and the log line below shows the result.
		   if( NFAEEUtil.getInstance().isEnterpriseEdition()) {
			   NetFlowUtil.checkNBAIfStatus = false;
		   }
		   Logger.getLogger(NetFlowService.class.getName()).log(Level.INFO,"IfStatus SE:"+NetFlowUtil.checkNBAIfStatus);	   
		   long cTime = System.currentTimeMillis();
		   // The start time is recorded before any initializer runs, so it marks the start attempt
		   // even if initialization fails.
		   NetFlowUtil.getInstance().setServerStartTime(cTime);
		   // If any of these four calls throws, the remaining ones are skipped and isStartupFailed
		   // is set. start() still goes on into sartProcess(). Both initializers receive the
		   // coldStart value chosen by the branches above.
		   try{
			   NetFlowUtil.getInstance().init();
			   NFAEEInitialize.getInstance().initialize(NetFlowUtil.coldStart);
			   OPMEENFAInitialize.getInstance().initialize(NetFlowUtil.coldStart);
			   NetFlowUtil.getInstance().initiateIDGen();
			 }
		   catch(Exception ex ){
			   ex.printStackTrace();
			   NetFlowUtil.isStartupFailed = true;
			 }
		   sartProcess();
		   StartupLogUtil.getInstance().logMessage("NetflowService","[Started]", System.currentTimeMillis() - startTime);
	}
		     
	    /**
	     * Queues every router returned by getMissingDevList() for device synchronisation. Each
	     * list value holds the router IP at index 0 and the IPSLAMONITOR value at index 1, in the
	     * order getMissingDevList() adds them. credentialID is null whenever getSNMPID() fails.
	     * The vendor and type entries are added only when the second value equals "true", case
	     * ignored.
	     */
	    private void addMissingDeviceToOpm()
	     {
	    	 HashMap devList = getMissingDevList();
	    	 Logger.getLogger(NetFlowService.class.getName()).log(Level.INFO,"Going to Add Device in ManagedObject");
	    	 if (devList != null) 
	    	 {
	    		 Iterator it = devList.entrySet().iterator();
	    		 while (it.hasNext()) 
	    		 {
	    			 Map.Entry map = (Map.Entry) it.next();
			    	 Long router_id = (Long) map.getKey();
			    	 ArrayList dev = (ArrayList) map.getValue();
			    	 Long snmp_id = getSNMPID(router_id);
			    	 Logger.getLogger(NetFlowService.class.getName()).log( Level.INFO, " ROUTER_ID = "+router_id+ " ROUTER_IP = "+dev.get(0)+"IPSLAENABLED = "+dev.get(1)+" SNMP_ID = "+snmp_id);
			    	 HashMap deviceMap = new HashMap();
			    	 deviceMap.put("module", "NFA");
			    	 deviceMap.put("ipAddress", (String)dev.get(0));
			    	 deviceMap.put("id", router_id);
			    	 deviceMap.put("name", null);
			    	 deviceMap.put("credentialID", snmp_id);
			    	 if ("true".equalsIgnoreCase((String)dev.get(1)))
			    	 {
			    		 deviceMap.put("vendor", "Cisco");
			    		 deviceMap.put("type", "Cisco");
			    	 }
			    	 DeviceSynchHandler.getInstance().addDeviceInQueue(deviceMap);
			     }
	    	 }
	    }
		   
	    /**
	     * Static, so it is shared by every instance of the service. It is set only when
	     * sartProcess() reaches the full start; the NPS/DPI-only branch returns without setting
	     * it, so stop() then skips the thread shutdown and flushing it guards.
	     */
	    private static boolean isProStart = false;
	    
	    /**
	     * Returns early if the full start already ran or the module is unavailable. Licence cases:
	     * on an OPM or OPM Plus install with allowed count(10) ≤ 0, no "DPI" module and count(20)
	     * ≤ 0, nothing starts. With count(10) ≤ 0 but "DPI" present or count(20) > 0, only
	     * storage, the DM scheduler, the warm cruncher and the sensor start. Any other combination
	     * leads to the full start.
	     */
	    public void sartProcess()
	    {
        	if (isProStart){
	        	return;
        	}
	   
			if (!NetFlowUtil.getInstance().isNFAAvailable())
			{
				return;
			}
        
			if ((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && (LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(10) <= 0) && !(LicenseFrameWorkAPI.getInstance().isModulePresent("DPI")) && (LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(20) <= 0))
			{
				Logger.getLogger(NetFlowService.class.getName()).log( Level.INFO,"This is a OPM / OPMPlus installation, NetFlow module disabled as interface count is 0 ");
				return;
			}
			else if ((LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(10) <= 0) && ((LicenseFrameWorkAPI.getInstance().isModulePresent("DPI")) || (LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(20)>0)))
			{
				Logger.getLogger(NetFlowService.class.getName()).log( Level.INFO,"This is a OPM / OPMPlus installation, Going to enable NPS / DPI module");
				// Starts the vector engine instead of the column store only when the add-on is
				// enabled and getHighPerfVersion() returns "NA". Otherwise the column store is
				// initialized. StartProcess makes the same choice.
				if ((VWServiceUtil.getInstance().isVWAddonEnabled()) && ("NA".equals(CstoreUtil.getInstance().getHighPerfVersion())))
				{
					startVectorwise();
					Logger.getLogger(NetFlowService.class.getName()).log( Level.INFO, "CStore is not initialized as HighPerf(Vector) addon available in license.xml");
				} 
				else 
				{
					CstoreUtil.getInstance().initializeCstore();
				}
				DMScheduler.getInstance().startDM();				
				startWarmCruncherForRawAndNbar();	
				try
				{
					// A sensor initialization failure is printed, and the method still returns
					// normally.
					SensorUtil.getInstance().initialize(NetFlowUtil.coldStart);
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return;
			}
			if (NmsUtil.isNetFlow) {
				NetFlowUtil.getInstance().updateOPUSettings();
			}
			// The flag is set before the thread starts, so a second call returns immediately even
			// while StartProcess is still running.
			isProStart = true;
			Thread processThread = new Thread(new StartProcess());
			processThread.start();
			// getInstance() runs first; its result is not used, and checkMsgConfigCentral() is
			// then called statically.
			MessagingUtil.getInstance();MessagingUtil.checkMsgConfigCentral();
		}
	    
	    /**
	     * Performs the ordered set-up of the full start on its own thread. It covers service init,
	     * directories and alert filters, dynamic tables (when gated in), caches on a warm start,
	     * the LAN/WAN query, writer threads and storage, then launches CollectorProcess, loads
	     * caches and starts the schedulers.
	     */
	    class StartProcess  implements Runnable 
	    {
			public void run() 
			{
			   NetFlowUtil.getInstance().initService();
			   CloudFlowUtil.getInstance();
			   setupNFADirectory();
			   AlertFilterCatalog.getInstance().reinit();
			   AggregatedAlertFilter.getInstance().loadAggregatedAlertList(true);
			   if (!NFAEEUtil.getInstance().allowForInternalColl())
			   {
			   if (NmsUtil.getServerRole() != 1)
			   {
			   if (DMDebugger.getInstance().isDebuggerEnabled()) 
			      {
				   	DMDebuggerThread.getInstance().startThread();
			      }
			   DataSpaceHandler.getSingletonInstance().addDynamicMetaTable();
			   NFAFlowSequenceNumber.getInstance().checkAndCreateMissingTables();
			   }
			   }
			   // Caches are filled from the database only when coldStart is false; a cold start
			   // skips both this and the sFlow router list.
			   if (!NetFlowUtil.coldStart)
				   {
			      NetFlowUtil.getInstance().populateCache();
			      SFPacket.populateSflowRouter();	        		            		
				   }
			   if (!NFAEEUtil.getInstance().allowForInternalColl())
			   {
				   if (NmsUtil.getServerRole() != 1)
				   {
					   NetFlowExtendedUtil.getInstance().populateAutoCIDRDeviceList();
				   }
			   }
			   // A failure while building the LAN/WAN report query is printed and logged, and
			   // set-up continues.
			   try {
					NetFlowExtendedUtil.getInstance().populateLANWANReportQuery();
			   } catch (Exception e) {
					e.printStackTrace();
					Logger.getLogger(NetFlowService.class.getName()).info("Exception in Populating LAN IPs for LANWAN report");
			   }
			   if (!NFAEEUtil.getInstance().allowForInternalColl())
			   {
				   if (NmsUtil.getServerRole() != 1)
				   {
					   // Writer and raw-loader threads start before storage is initialized and
					   // before the two XML dumper threads start.
					   NetFlowService.LoadWriterInstance();
					   if ((VWServiceUtil.getInstance().isVWAddonEnabled()) && ("NA".equals(CstoreUtil.getInstance().getHighPerfVersion())))
					   {
						   startVectorwise();
						   Logger.getLogger(NetFlowService.class.getName()).log( Level.INFO, "CStore is not initialized as HighPerf(Vector) addon available in license.xml");
					   } 
					   else 
					   {
						   CstoreUtil.getInstance().initializeCstore();
					   }
					   NetFlowService.startNbar2AppNameXmlDumper();
					   NetFlowService.startWlcCacheXmlDumper();
				   }
			   }
			   if (NFAEEUtil.getInstance().isReportingServer())
			   {
				   NetFlowUtil.getInstance().getSkippedWidgetDataSourceListForCS();
			   }
			   // The configuration file swap happens before the collector thread is launched.
			   moveUpdateConfFile();
		
			   // The collector runs on its own thread, so StartProcess carries on with widget
			   // loading, firewall rules and schedulers without waiting for the caches or the
			   // collector to come up.
			   CollectorProcess collectorProcess=new CollectorProcess();
			   Thread processThread=new Thread(collectorProcess);
			   processThread.start();
			   NetFlowUtil.loadWidgetType();
			   if (NFAEEUtil.getInstance().isReportingServer())
			   {
				   try {
					   // Opens the HTTPS port in the firewall only on a reporting server. A
					   // failure is printed and does not stop start-up.
					   PortCheckApiHandler.getInstance().addFireWallPort("NetFlowCentralPortAllow", String.valueOf(NFAEEConstants.httpsPort), "NetFlow", "TCP", "Block", "Allow", "IN");
				   } catch (Exception e) {

					   e.printStackTrace();
				   }
			   }
			   if (NFAEEUtil.getInstance().isEssentialEdition())
			   {
				   AppMonitoringService.getInstance().start();
       		}
			   NetFlowExtendedUtil.populateManagementIPCache();
			   NetFlowExtendedUtil.populateApMacNameCache();
			   NetFlowExtendedUtil.populateDPICache();
			   NetFlowExtendedUtil.populateSensorCache();
			   if (!NFAEEUtil.getInstance().allowForInternalColl())
			   {
				   if (NmsUtil.getServerRole() != 1)
				   {
					   // Schedulers start last in this thread, and only under the same
					   // internal-collection and role checks as the writers.
					   NetFlowService.startAllSheduler();
					   Logger.getLogger("com.adventnet.netflow.prepopulation").log(Level.INFO, "DYNAMIC TABLE CREATION COMPLETED");
				   }
			   }
			}
			/**
			 * Creates the "data" directory under the shared path or home directory with mkdir(),
			 * so its parent must already exist. It creates NFAFiles under server.home with
			 * mkdirs(), including parents, then deletes the CheckAggTables and nfaee directories
			 * recursively if present. A deletion failure is printed and ignored.
			 */
			private void setupNFADirectory() {
				File dataFile = new File(ITOMFosUtil.getInstance().getSharedPathOrHomeDir() + "data");
				if (!dataFile.exists())
				{
					dataFile.mkdir();
				}
				if (!new File(System.getProperty("server.home") + File.separator + "NFAFiles").exists())
				{
					new File(System.getProperty("server.home") + File.separator + "NFAFiles").mkdirs();
				}
				try {
					if (new File(System.getProperty("server.home") + File.separator + "CheckAggTables").exists())
					{
						FileUtils.deleteDirectory(new File(System.getProperty("server.home") + File.separator + "CheckAggTables"));
					}
					if (new File(System.getProperty("server.home") + File.separator + "nfaee").exists())
					{
						FileUtils.deleteDirectory(new File(System.getProperty("server.home") + File.separator + "nfaee"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    }

	        /**
	         * Does nothing when update_conf_opm.xml is absent from server.home/conf. Otherwise
	         * update_conf.xml is deleted, with the result logged, and the source is moved over it
	         * with REPLACE_EXISTING, so the target ends up holding the former update_conf_opm.xml
	         * content.
	         */
	        private void moveUpdateConfFile() {
               Logger  LOGGER = Logger.getLogger("com.adventnet.netflow");
               LOGGER.info( "Moving Update_conf.xml file..!!");
               String path = System.getProperty("server.home") + File.separator + "conf" + File.separator;
               try {

                   Path from = Paths.get(path + File.separator + "update_conf_opm.xml");
                   Path to = Paths.get(path + File.separator + "update_conf.xml");
                   if (!from.toFile().exists()) {
                       return;
                   }

                   LOGGER.info( "Is File " + to.getFileName() + " deleted " + to.toFile().delete());
                   LOGGER.info( "Move src " + from.getFileName() + " to dst " + to.getFileName());
                   Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
               }catch (IOException e){
                   e.printStackTrace();
               }
           }
	    
	      /**
	       * Joins Snmp_Connection to Router_Snmp_Map on SNMP_ID, filters on the router id, and
	       * parses the first row's SNMP_STRING as a long. Any failure gives null: a query error,
	       * no matching row, a null value or a non-numeric string.
	       */
	      public Long getSNMPID(long routerID)
	      {
			   String snmpTableName = "Snmp_Connection";
			   String routerMapTableName = "Router_Snmp_Map";
			   SelectQuery query = new SelectQueryImpl(new Table(snmpTableName));
			   query.addJoin(new Join(snmpTableName, routerMapTableName, new Criteria(new Column(snmpTableName, "SNMP_ID"), new Column(routerMapTableName, "SNMP_ID"), 0), 2));
			   query.setCriteria(new Criteria(new Column(routerMapTableName, "ROUTER_ID"), Long.valueOf(routerID), 0));
			   query.addSelectColumn(new Column(snmpTableName, "SNMP_STRING"));
			   query.addSelectColumn(new Column(routerMapTableName, "ROUTER_ID"));
			   query.addSelectColumn(new Column(snmpTableName, "SNMP_ID"));
        		try 
        		{
        			DataObject doj = DataAccess.get(query);
        			Row row = doj.getFirstRow(snmpTableName);
        			Logger.getLogger(NetFlowService.class.getName()).log(Level.FINER,"SNMP getobject query ="+doj.toString());
        			String value = (String)row.get("SNMP_STRING");
        			return Long.parseLong(value);
        		}
        		catch (Exception e) 
        		{
        			return null;
        		}
        	} 
        /**
         * Leaves an already set javax.net.ssl.trustStore untouched. Otherwise it looks for
         * conf/netflow.truststore one level above user.dir and sets the trust-store properties
         * only if that file exists. For example, user.dir "C:\app\bin" gives
         * "C:/app/bin/../conf/netflow.truststore". Exceptions are printed and leave the properties
         * as they were.
         */
        public void setNPMTrustStore()
           {
        	   try
        {
          Logger npmLogger=Logger.getLogger(NetFlowService.class.getName());
          if( System.getProperty("javax.net.ssl.trustStore") != null )
          {
           npmLogger.log(Level.INFO, "NPM javax.net.ssl.trustStore = "+System.getProperty("javax.net.ssl.trustStore"));
           return;
          }
          String npmTStore=File.separator + ".." + File.separator + "conf" + File.separator + "netflow.truststore";
          String npmTStorePasswd="netflow";
          File npmtStoreF = new File(System.getProperty("user.dir")+npmTStore);
          if( npmtStoreF.exists() )
          {
        	  // the property value uses forward slashes only
           String npmTStoreVal = npmtStoreF.getAbsolutePath().replaceAll("\\\\","/"); 
           npmLogger.log(Level.INFO, " NPM sslTrustore value = "+npmTStoreVal+ " Actual value = "+ npmtStoreF.getAbsolutePath());
           System.setProperty("javax.net.ssl.trustStore", npmTStoreVal);
           System.setProperty("javax.net.ssl.trustStorePassword", npmTStorePasswd);
          }
       }
       catch( Exception ex )
        {
         ex.printStackTrace();
        }
     }
	    	  
	  /**
	   * Wires one dumper and writer pair per meta table from NFTableQueryInfo and starts it. A
	   * table named "WLC-Flow" (case ignored) marks its writer as the WLC writer, and count-flow
	   * tables get setTask(0L). Raw-loader threads start before each table's dumper thread, which
	   * is named after the table. initWriterInstance() runs only after every table's threads have
	   * been started.
	   */
	  private static void LoadWriterInstance() 
	  {
		  Logger avcLogger=Logger.getLogger(NetFlowService.class.getName());
	      NFMetaTable metaTbls[]=NFTableQueryInfo.getInstance().getMetaTableList();
	      avcLogger.info(" NetFlowService. Going to Start all the TableThread for MetaTables:");
	      for( int metaI=0;metaI<metaTbls.length;metaI++) 
	      {
			  NFMetaTable metaTbl=metaTbls[metaI];
			  NFDumperTask nftask= metaTbl.getDataDumper();
	          nftask.setNFDataWriter(metaTbl.getWriter());
	          if( "WLC-Flow".equalsIgnoreCase(metaTbl.getName() )) 
	          {
	        	  metaTbl.getWriter().setWLCwriter();
	          }
	          if (metaTbl.isCountFlows())
	          {	
	        	  nftask.setTask(0L);
	          } 
			  // Links the dumper back into its writer so that the two reference each other.
			  nftask.getSingleWriterInsance().setDumper(nftask);
			  startRawLoaderThreads(metaTbl);
	          Thread dumpThread=new Thread((Runnable) nftask);
	          dumpThread.setName(metaTbl.getName());
	          avcLogger.info(metaTbl.getName()+" Thread Starts Here ===>");
	          dumpThread.start();
	      	}
		  NetFlowWriter.initWriterInstance();
	  }	    
		  /**
		   * Runs the singleton on a thread named "Nbar2AppName-Dumper" and gives the instance its
		   * thread reference before starting it. stop() later calls stop() on the same singleton.
		   */
		  private static void startNbar2AppNameXmlDumper(){
			   Logger logger= Logger.getLogger(NetFlowService.class.getName());
			   NBAR2AppDumper nbarappdump=NBAR2AppDumper.getInstance();
			   Thread nbar2AppThread=new Thread(nbarappdump);
			   nbar2AppThread.setName("Nbar2AppName-Dumper");
			   nbarappdump.setThreadRefernce(nbar2AppThread);
			   nbar2AppThread.start();
			   logger.info("NetFlowService. NBAR2AppFlow Thread Starts==>");
		   }	    	
		 /**
		  * Same pattern as the NBAR2 dumper, for the WLC cache, with a thread named
		  * "WlcCache-Dumper".
		  */
		 private static void startWlcCacheXmlDumper(){
 			   Logger logger= Logger.getLogger(NetFlowService.class.getName());
 			   WlcCacheDumper wlcCachedump=WlcCacheDumper.getInstance();
			   Thread wlcCacheThread=new Thread(wlcCachedump);
			   wlcCacheThread.setName("WlcCache-Dumper");
			   wlcCachedump.setThreadRefernce(wlcCacheThread);
			   wlcCacheThread.start();
			   logger.info("NetFlowService. WlcCacheDumper Thread Starts==>");
		 }	    
	  /**
	   * One RawDataLoader per table is attached to the table's writer and shared by
	   * getThreadCount() threads, numbered downward. A count of 3 on table "X" starts
	   * "X_RDLThread3", "X_RDLThread2" and "X_RDLThread1". A count of 0 or less attaches the
	   * loader but starts no thread.
	   */
	  private static void startRawLoaderThreads( NFMetaTable metaTbl )
	  {
        Logger logger= Logger.getLogger(NetFlowService.class.getName());
	      	String name = metaTbl.getName()+"_RawDataLoader" ;
      	logger.log( Level.INFO, "NetFlow service starting raw loader: {0}", name );
        RawDataLoader rawDataLoader = new RawDataLoader(name);
        metaTbl.getWriter().setRawDataLoader(rawDataLoader);
        for(int threadCnt = (int) metaTbl.getThreadCount(); threadCnt > 0 ; threadCnt-- )
        {
         	String thName = metaTbl.getName()+"_RDLThread"+threadCnt ;
         	logger.log( Level.INFO, "NetFlow service starting raw loader thread: {0}", thName );
       	new Thread(rawDataLoader, thName).start();
        }
	  }
	  
	 /**
	  * Starts the periodic and background work of a full start. It adds a UDP firewall rule for
	  * the flow port (a failure is printed), then prepares the aggregation loader in the order:
	  * create directory, add old files, delete unreferenced files, start. Then it starts the DM
	  * scheduler, the file dumper, the alert timer, the interface-status poller, the warm
	  * cruncher, the reports directory, NBA, sequence generators, WAAS, the tuner and the SNMP
	  * scan.
	  */
	 public static void startAllSheduler() 
	 {
		 try {
			 PortCheckApiHandler.getInstance().addFireWallPort("NetFlowListenerAllow", PortCheckerUtil.getNetFlowPort(), "NetFlow Packets", "UDP", "Block", "Allow", "IN");
		 } catch (Exception e) {

			 e.printStackTrace();
		 }
		 Logger sysout = Logger.getLogger("systemprint");
		 NetFlowUtil.setSystemVariableForDBType();
		 AggLoader.getInstance().createAggDataDirectory();
		 AggLoader.getInstance().addOldFiles();
		 AggLoader.getInstance().deleteAggUnreferencedFile();
		 AggLoader.getInstance().startAggLoader();
		 DMScheduler.getInstance().startDM();
		 FileDump filedmp = FileDump.getInstance();
		 Thread filedumper=new Thread((Runnable)filedmp);
		 filedumper.setName("file-Dumper");
		 filedmp.setThreadReference(filedumper);
		 filedumper.start();
		 Timer alrtTimer = new java.util.Timer("Alert Process Thread");
		 // Aligns the first alert run to the next whole minute. At 12:03:27.500 the value floors
		 // to 12:03:00.000 and then becomes 12:04:00.000; AlertThread then runs every 60 000 ms at
		 // a fixed rate.
		 long oneminBase = (System.currentTimeMillis() / (60000)) * (60000);
		 oneminBase += 60000;
		 alrtTimer.scheduleAtFixedRate( new AlertThread(), new Date(oneminBase), 60000);
	 
		 InterfaceStatusUtil interfaceStatusUtil = InterfaceStatusUtil.getInstance();
		 long it2 = interfaceStatusUtil.getInterval();
		 // A new ClockDaemon runs InterfaceStatusUtil every getInterval() milliseconds.
		 ClockDaemon scheduler2 = new ClockDaemon();
		 scheduler2.executePeriodically(it2, interfaceStatusUtil,false); 	      
		 startWarmCruncherForRawAndNbar();
		 File reportFile = new File( ITOMFosUtil.getInstance().getSharedPathOrHomeDir() + "reports" );
		 if( !reportFile.exists() ){
			 reportFile.mkdir();
		 }
		 IfInfo.getIfInfoInstance();
		 try {
			 // NBA catalogs load and alert filters reinitialize whatever the licence state. The
			 // engine and the session named by nbaSessionName start only when the NBA licence is
			 // available. Any exception in this block is printed, and the remaining start-up
			 // continues.
			 boolean isNbaEnabled = LicenseFrameWorkAPI.getInstance().isNetFlowNBAAvailable();
			 NbaServiceUtil.loadNBACtlgs();
			 AlertFilterCatalog.getInstance().reinit();
			 if (isNbaEnabled) {
				 boolean isNbaEngRunning = NbaServiceUtil.startNbaEngine();
				 if (isNbaEngRunning) {
					 sysout.info("-----------------Nba Engine started------------------");
					 if(!NbaServiceUtil.createSession(NetFlowUtil.nbaSessionName)) {
						 sysout.info("NBA Session creation failed with session name" + NetFlowUtil.nbaSessionName);
					 }
				 } else {
			       sysout.info("-----------------NBA Engine failed to start.----------");
			     }
			 } else {
				 sysout.info("NBA Addon license not found or expired");
			 }
		 } catch (Exception nba) {
			 nba.printStackTrace();
		 }
		 SendAlertMail.getInstance();
		 // If the definition lookup fails, tbleDef stays null, and that null is passed to
		 // initGeneratorValues(); each failure is logged at SEVERE.
		 TableDefinition tbleDef = null;
		try {
			tbleDef = MetaDataUtil.getTableDefinitionByName("SeqIDGen");
		} catch (MetaDataException ex) {
	        Logger.getLogger(NetFlowService.class.getName()).log(Level.SEVERE, null, ex);
	    }
		try {
			SequenceGeneratorRepository.initGeneratorValues(tbleDef);
		} catch (PersistenceException ex) {
	            Logger.getLogger(NetFlowService.class.getName()).log(Level.SEVERE, null, ex);
	    }
		WAASService.getInstance().callWAASService();
		boolean status = TunerThread.startTuningThread();
		Logger.getLogger(NetFlowService.class.getName()).log(Level.SEVERE, "Tuning Thread Started ="+status);
		SnmpScanThread.init();
	 }
	 
	 /**
	  * Starts a thread named "Warm-Cruncher" over the object getSingletonInstance() returns for
	  * the DM scheduler's processor. It is reached from the NPS/DPI-only branch and from
	  * startAllSheduler(), and each call starts another thread.
	  */
	 public static void startWarmCruncherForRawAndNbar( )
	 {	       
		 CruncherProcess cruncher = CruncherProcess.getSingletonInstance(DMScheduler.getInstance().getDMProcessorRef());
		 Thread cruncherThread =new Thread(cruncher);
		 cruncherThread.setName("Warm-Cruncher");
		 cruncherThread.start();
	 }
	 
	 /**
	  * Returns 0 regardless of configuration; the setter below discards its argument.
	  */
	 public long getNetFlowListenerPort()
	 {
		    return 0;
	 }

	 public void setNetFlowListenerPort(long port) 
	 {	    
		 
	 }

	 /**
	  * Shuts down in stages. First, when the full start ran, the tuner stops; then the
	  * probe-migration shutdown flag is set and device-view hashes are written to file. Next, the
	  * collector channels close before each table's dumper stops and its writer deletes temp files
	  * and flags its raw loader. After that, in-memory traffic is flushed, the storage engines and
	  * NBA stop, and the edition-specific services stop.
	  */
	 public void stop() 
	 {
		long stopTime = System.currentTimeMillis();
		StartupLogUtil.getInstance().logMessage("NetflowService","[Stop Method Called]");
		if (isProStart)
		{
			boolean status = TunerThread.stopTuningThread();
			Logger.getLogger(NetFlowService.class.getName()).log(Level.SEVERE, "Tuning Thread Stopped ="+status);
		}
		ConsoleOut.println("Shutdown Message has been posted to NetFlow Analyzer Service");
		ConsoleOut.println("Writing Data to persistent storage.Please wait...");
		ProbeDataMigrationHandler.getInstance().setShutdownFlag(true);
		NetFlowCacheMgr.getSingletonInstance().updateDevViewHashtoFile();
	   			// Thread and channel shutdown happens only when isProStart is true, internal
	   			// collection is not allowed and the server role is not 1. A writer that is null
	   			// skips its temp-file and loader steps.
	   			if (isProStart) {
	   			if (!NFAEEUtil.getInstance().allowForInternalColl())
				   {
					   if (NmsUtil.getServerRole() != 1)
					   {
		     Collector.closeChannels();
		     NFMetaTable metaTbls[]=NFTableQueryInfo.getInstance().getMetaTableList();
		     for( int metaI=0;metaI<metaTbls.length;metaI++)
		     {
		     	NFMetaTable metaTbl=metaTbls[metaI];
		    	NFDumperTask nftask= metaTbl.getDataDumper();
		    	nftask.stop();
		    	NFDataWriter nfw= metaTbl.getWriter();
		    	if(nfw != null)
	      {
		      nfw.deleteTempFiles();
						nfw.getRawDataLoader().setShutDownFlag(true);
				    }
		    }
		     NBAR2AppDumper.getInstance().stop();
		     WlcCacheDumper.getInstance().stop();
			}
			}
			}
		    try
		    {
		         if(isProStart) 
		         {
		        	 ConcurrentHashMap refHash =  TRHandler.getHandlerInstance().getTopHash();
		         	 FlowLogger fl = FlowLogger.getInstance();
		         	 FlowDumper fd = new FlowDumper();
		         	 // Copying into a TreeMap orders the time buckets ascending, so they are
		         	 // written oldest first.
		         	 TreeMap sortedList = new TreeMap();
		         	 if(fd.getDumpStatus()) {
		         		 Iterator itr = refHash.keySet().iterator();
		         		 while(itr.hasNext()) {
		         			 Long time = (Long)itr.next();
		         			 ConcurrentHashMap ltTopHash = (ConcurrentHashMap)refHash.get(time);
		         			 sortedList.put(time,ltTopHash);
		         		 }
		         		 itr = sortedList.keySet().iterator();
		         		 // Floors the current time to a 10-minute boundary. At 12:37:15, cTime is
		         		 // 12:30:00; buckets after 12:40:00 are skipped, buckets before 12:30:00
		         		 // update alert traffic with 1, and buckets from 12:30:00 to 12:40:00
		         		 // update it with 0. Each bucket is written to the flow log and the dump
		         		 // adapter before its alert update.
		         		 long cTime = (System.currentTimeMillis()/(600000))*(600000);
		         		 while(itr.hasNext()) {
		         			 Long time = (Long)itr.next();
		         			 if(time > (cTime+600000)) continue;
		         			
		         			 ConcurrentHashMap ltTopHash = (ConcurrentHashMap)sortedList.get(time);
		         			 fl.writeToFile(ltTopHash,time);
		         			 fd.dumpAdapter(ltTopHash,time);
		         			 if(time < cTime){
		         				AggregatedAlertFilter.getInstance().updateTrafficForDevices(ltTopHash,time, 1l);
		         			 }
		         			 else{
		         				AggregatedAlertFilter.getInstance().updateTrafficForDevices(ltTopHash,time, 0l);
		         			 }
		         	     }
		         		 // The aggregated alert state is written to the database once, after every
		         		 // bucket has been processed; a failure is only logged.
		         		 if (!AggregatedAlertFilter.getInstance().updateAllAggregatedAlertInDB())
		         		 {
		         			 Logger.getLogger(NetFlowService.class.getName()).log(Level.SEVERE, "UNABLE TO UPDATE THE AGGREGATED ALERT PROFILE MEMORY INTO DB");
		         		 }
		         	 	}
		         	 if (!NFAEEUtil.getInstance().allowForInternalColl())
		         	 {
		         		 if (NmsUtil.getServerRole() != 1)
		         		 {
				         	// Flow sequences are dumped into the FlowDumper's aggregation folder,
				         	// and the loader's file details are written, even when the dump status
				         	// is false.
				         	FlowSeqDataHandler.getInstance().dumpAllFlowSeqDetails(fd.getAggFolderName());
				         	AggLoader.getInstance().writeFileDetails();
		         		 }
		         	}
		          }
		         // Storage and NBA shutdown depend only on the internal-collection and role
		         // checks, not on isProStart. The vector engine stops only when isVWDB() is true,
		         // the column store stop is always called in this branch, and the NBA engine stops
		         // only when it reports running.
		         if (!NFAEEUtil.getInstance().allowForInternalColl())
		         {
		        	 if (NmsUtil.getServerRole() != 1)
		        	 {
		        		 try {
		        			 if (VWServiceUtil.isVWDB()) {
		        				 Logger.getLogger(NetFlowService.class.getName()).info("HighPerf shutting down...");
		        				 VWServiceUtil.getInstance().stopVWEngine();
		        			 }
		        			 CstoreUtil.getInstance().stopCstore();
		        			 NbaServiceUtil.unloadNBACtlgs();
		        			 if(NbaServiceUtil.isNbaEngineRunning()) {
		        				 boolean nbaServiceStatus = NbaServiceUtil.stopNbaEngine();
		        				 if (nbaServiceStatus) {
		        					 Logger.getLogger(NetFlowService.class.getName()).info("Successfully shutdowned Nba Engine");
		        				 } else {
		        					 Logger.getLogger(NetFlowService.class.getName()).info("Cannot shutdown Nba Engine");
		        				 }
		        			 }
		        		 } catch (Exception excep) {
		        			 excep.printStackTrace();
		        		 }
		        	 }
		         }
				   // Exceptions from anywhere in this try block are printed, and the elapsed stop
				   // time is still logged afterwards.
				   if (NFAEEUtil.getInstance().isEssentialEdition())
				   {
	       			AppMonitoringService.getInstance().stop();
	       		   }
				   if (NFAEEUtil.getInstance().isCollectorServer()) {
					   SendFiles.getInstance().addDataFilesToTable();
				   }
				   if (OPMEENFAUtil.getInstance().isOPMEEProbe()) {
					   OPMEENFAInitialize.getInstance().stopAllProcess();
				   }
		     } catch(Exception e) {
		    	 e.printStackTrace();
		     }
		     StartupLogUtil.getInstance().logMessage("NetflowService", "[Stopped]", System.currentTimeMillis()-stopTime);
		}
	 
	 public void destroy() 
	 {    
	 }
	 /**
	 * <p> Loads the flow caches and starts the flow collectors.
	 * </p> 
	 */
	    class CollectorProcess implements Runnable 
	    {
	        /**
	         * Create a new CollectorProcess object.
	         */
	        public CollectorProcess() 
	        {
	        }

	        /**
	         * Runs on the thread started by StartProcess. Under the usual checks it fills
	         * managed-interface values and schedules the flow dumper, then loads the flow filter
	         * and the six caches. On a warm start it also polls NBAR, starts QoS and indexes the
	         * file meta table, before starting the collectors and sensors.
	         */
	        public void run() 
	        {
	            NetFlowUtil util = NetFlowUtil.getInstance();
	                     
	        DynamicTableProccessor.getInstance();
		 if (!NFAEEUtil.getInstance().allowForInternalColl())
		 {
			 if (NmsUtil.getServerRole() != 1)
		 {
	     TrafficInMemoryHolder.getInstance().fillTempValueforManagedInf();
		// The inner class is not static, so it reaches the outer service instance through
		// NetFlowService.this.
		NetFlowService.this.startFlowDumper();
		 }
		 }
		 NetFlowUtil.loadFlowFilter();
		    	 
		 NetFlowCacheMgr cache = NetFlowCacheMgr.getSingletonInstance();
		 cache.loadNBAR2App();
	         cache.loadAppIDCache();
	         cache.loadASInfoCache();
	         cache.loadIntrfcRouterIDHash();
	         cache.loadProtIdHash();
		 cache.loadDeviceViewHash();
		 if (!NFAEEUtil.getInstance().allowForInternalColl())
		 {
			 if (NmsUtil.getServerRole() != 1)
			 {
		 // NBAR polling runs on this thread, while the QoS warm start gets its own thread.
		 if (NetFlowUtil.isMetaTablePopulated()) 
	    	{
			 NbarWarmStart.poll();
			 new Thread(new QosWarmStart()).start();
			 long fttime = System.currentTimeMillis();
			 util.populateFileMetaTableEndIndex();
	     	 Logger.getLogger(NetFlowService.class.getName()).info("Total timetaken to add endIndex in FileMetaTable is : (ms) " + (System.currentTimeMillis() - fttime));
	     }
	     Collector.getInstance().start();
	     // run() is called directly, so the cloud-flow collector executes on this thread, and
	     // sensor initialization waits until it returns.
	     CloudFlowCollector.getInstance().run();
	     try
	     {
	    	 SensorUtil.getInstance().initialize(NetFlowUtil.coldStart);
	     }
	     catch (Exception e) {
	    	 e.printStackTrace();
		}
			 }
		 }
		 }       
	    }
	       
	    /**
	     * Aligns ExtendedFlowDumper to 10-minute marks. At minute 23 the offset is 3, so a single
	     * run is scheduled at minute 30, keeping the current seconds. At minute 57 the value
	     * becomes 60, which Date rolls into minute 00 of the next hour. Only when the current
	     * minute is already a multiple of 10 does this method schedule repeating 600 000 ms runs
	     * and set tenMinScheduler.
	     */
	    private void startFlowDumper()
	    {
	     long cTime = System.currentTimeMillis();
	     Date date = new Date(cTime);
	     long curMin = date.getMinutes();
	     long offSet = curMin%10;
	     if( offSet != 0 )
	     {
	      long skipMin = (curMin + ( 10 - offSet));
	      date.setMinutes((int)skipMin);
	      ClockDaemon shortRun= new ClockDaemon();
         	shortRun.executeAt(date,new ExtendedFlowDumper());
	     }
	     else
	     {
	      long interval = 600000;
	      ClockDaemon scheduler = new ClockDaemon();
	      scheduler.executePeriodically(interval,new ExtendedFlowDumper(),false);
	      FlowDumper.tenMinScheduler = true;
       	 }
	    }
	    
	 /**
	  * Returns routers that have an interface whose STATE is not 3 and whose INTERFACE_INDEX is
	  * not 0, or whose WLC_STATUS is 1, and that are absent from OPMToNFAMapping. A router with no
	  * interfaces gets NULLs from the left join, so it qualifies only through WLC_STATUS = 1. On
	  * an exception, whatever was collected so far is returned, possibly empty, never null.
	  */
	 public HashMap getMissingDevList()
	 {
	    	HashMap<Long, ArrayList> map = new HashMap();
	    	ResultSet rs = null;
	    	Connection conn = null;
	    	Statement stmt = null;
	    	try 
	    	{
	    		conn = RelationalAPI.getInstance().getConnection();
	    		stmt = conn.createStatement();
	    		rs = stmt.executeQuery("SELECT NetFlow_Router.ROUTER_ID,NetFlow_Router.ROUTER_IP,NetFlow_Router.IPSLAMONITOR from NetFlow_Router LEFT JOIN NetFlow_Interface ON NetFlow_Router.ROUTER_ID=NetFlow_Interface.ROUTER_ID where ((NetFlow_Interface.STATE!=3 AND NetFlow_Interface.INTERFACE_INDEX!=0) OR NetFlow_Router.WLC_STATUS=1 ) AND NetFlow_Router.ROUTER_ID NOT IN (select ROUTERID from OPMToNFAMapping)  GROUP BY NetFlow_Router.ROUTER_ID,NetFlow_Router.ROUTER_IP,NetFlow_Router.IPSLAMONITOR");	
	    		
	    		while (rs.next()) {
	    			ArrayList tempArr = new ArrayList();
	    			tempArr.add(rs.getString(2));
	    			tempArr.add(rs.getString(3));
	    			// Keyed by ROUTER_ID; if the same id came back twice, the later row would
	    			// replace the earlier one.
	    			map.put(rs.getLong(1),tempArr);
	    		}  		
	    	} 
	    	catch (Exception e)
	    	{
	    		Logger.getLogger(NetFlowService.class.getName()).log(Level.SEVERE, "exception is "+e.getMessage());
			e.printStackTrace();
	    	} 
	    	finally 
	    	{
	    		// Closes the result set, the statement and the connection in that order, skipping
	    		// nulls; a close failure is only logged.
	    		try {	      	
	    			if(rs != null)
	    	      {
	    	      	rs.close();
	    	      	}
	    	      if(stmt != null)
	    	      {
	    	        stmt.close();
	    	      }
	    	      if(conn != null)
	    	      {
	    	        conn.close();
	    	      }
	    			
	    		}
	    		catch(Exception ee)
	    		{
				Logger.getLogger(NetFlowService.class.getName()).log(Level.SEVERE, "exception 2 is "+ee.getMessage());
	    		}
	    	}
	    	return map;
	    }
	  
	        
	   
	    
	    /**
	     * For every IPGroups row, deletes the AaaRole rows whose NAME equals the group name and
	     * the AaaPermission rows named "ViewRoutersOf<name>Only"; for example, group "Branch"
	     * gives "ViewRoutersOfBranchOnly". The row is then removed through the iterator, and the
	     * final update() persists those removals. A group whose deletes throw keeps its row.
	     */
	    public void deldefIpGrps() {
	    	 try
	         {
	        	 Table ipGrpTable = new Table("IPGroups");
	        	 Column ipidColumn= new Column("IPGroups","*");
	        	 SelectQueryImpl selectIfProps = new SelectQueryImpl(ipGrpTable);
	        	 selectIfProps.addSelectColumn(ipidColumn);
	        	 DataObject queryDataObj=NetFlowPersistenceRemote.getPersistence().get(selectIfProps);
	        	 Iterator iter= queryDataObj.getRows("IPGroups");
	        	 while(iter.hasNext())
	        	 {
	        		 Row interfaceRecord= (Row) iter.next();
	        		 Long ipid = (Long) interfaceRecord.get("IP_GROUP_ID");
	        		 String gName = (String) interfaceRecord.get("IP_GROUP_NAME");
	        		 String pName = "ViewRoutersOf"+gName+"Only";
	        		 try 
	        		 {
	        			 Criteria criteria = new Criteria(new Column("AaaRole", "NAME"),gName, 0);
	        			 NetFlowPersistenceRemote.getPersistence().delete(criteria);
	        			 Criteria criteria1 = new Criteria(new Column("AaaPermission", "PERMISSION_NAME"),pName, 0);
	        			 NetFlowPersistenceRemote.getPersistence().delete(criteria1);
	        			 iter.remove(); 	            	
	        		 }
	        		 catch(Exception e) 
	        		 {
	        			 e.printStackTrace();
	        		 }
	        	 }
	             NetFlowPersistenceRemote.getPersistence().update(queryDataObj);
	            Logger.getLogger(NetFlowService.class.getName()).info("succesfully deleted defIPGrps in ja and chin installation");
	         }
	         catch(Exception ee){
	          	Logger.getLogger(NetFlowService.class.getName()).severe("Exception while deleting defIPGrps in ja n chin install");
	          ee.printStackTrace();
	         }
	    }
	    /**
	     * Adds five TaskEngine_Task rows in one update, all using the same class name under
	     * different task names. It is called only on the cold-start path of start(), and a failure
	     * is printed.
	     */
	    public void loadLicenseTask()
	    {
	    	try 
	    	{
	    		DataObject dataObj = NetFlowPersistenceRemote.getPersistence().constructDataObject();
	    		Row taskEngine_Task = new Row("TaskEngine_Task");
	    		taskEngine_Task.set("TASK_NAME","CBQoSNBARLicMgmt");
	    		taskEngine_Task.set("CLASS_NAME", "com.adventnet.netflow.license.DefaultLicenseManagement");
	    		dataObj.addRow(taskEngine_Task);
	                
	    		Row taskEngine_Task1 = new Row("TaskEngine_Task");
	    		taskEngine_Task1.set("TASK_NAME","CapPlanLicMgmt");
	    		taskEngine_Task1.set("CLASS_NAME", "com.adventnet.netflow.license.DefaultLicenseManagement");
	    		dataObj.addRow(taskEngine_Task1);
	      		
	    		Row taskEngine_Task2 = new Row("TaskEngine_Task");
	    		taskEngine_Task2.set("TASK_NAME","FailOverLicMgmt");
	    		taskEngine_Task2.set("CLASS_NAME", "com.adventnet.netflow.license.DefaultLicenseManagement");
	    		dataObj.addRow(taskEngine_Task2);
	                
	    		Row taskEngine_Task3 = new Row("TaskEngine_Task");
	    		taskEngine_Task3.set("TASK_NAME","BillingLicMgmt");
	    		taskEngine_Task3.set("CLASS_NAME", "com.adventnet.netflow.license.DefaultLicenseManagement");
	    		dataObj.addRow(taskEngine_Task3);                
	                
	    		Row taskEngine_Task4 = new Row("TaskEngine_Task");
	    		taskEngine_Task4.set("TASK_NAME","DPILicMgmt");
	    		taskEngine_Task4.set("CLASS_NAME", "com.adventnet.netflow.license.DefaultLicenseManagement");
	    		dataObj.addRow(taskEngine_Task4);
	    		
	    		NetFlowPersistenceRemote.getPersistence().update(dataObj);
	    	} 
	    	catch (Exception ex) 
	    	{
	    		ex.printStackTrace();
	    	}
	    }
	  /**
	   * Both callers in this class reach here only after isVWAddonEnabled() returned true. With
	   * the setting unchanged, DPI_TABLE_CHANGE is written when the engine is not installed, and
	   * the start thread is launched; the licence log line is reached only if the add-on setting
	   * changed in between.
	   */
	  private void startVectorwise()
	  {
		 if((!(VWServiceUtil.getInstance().isVWAddonEnabled())) || (!(VWServiceUtil.getInstance().isVWInstalled())))
		 {
		   NetFlowUtil.getInstance().updateSystemProp("DPI_TABLE_CHANGE", "true");
		 }
		 Logger sysout = Logger.getLogger("systemprint");
		 VWServiceUtil vwserviceutil = VWServiceUtil.getInstance();
		 if (vwserviceutil.isVWAddonEnabled()) 
		 {
		      vwserviceutil.startVWstrtTh();
		 } 
		 else 
		 {
		      sysout.info("<=====HPRE License Not Found / Expired =======>");
		 }
		}
		
		
}
