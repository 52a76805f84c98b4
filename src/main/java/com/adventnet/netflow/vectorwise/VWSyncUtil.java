/*
 * Builds the VectorWise copies of the NetFlow tables and fills them from the main database.
 * syncNetFlowTables runs four steps in order. Meta tables are created only when missing.
 * Configuration tables are dropped and recreated on every call. ProtocolMap is created and loaded
 * only when missing. Finally the configuration tables are reloaded. Each load goes through
 * loadTable, which exports the table to a temporary text file, passes it to VWEngine.executeVWLoad
 * and deletes it. Exceptions are printed and swallowed, so a failing step does not stop the steps
 * after it.
 */
package com.adventnet.netflow.vectorwise;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.flow.util.MssqlBcpWriter;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.help.HelpUtil;
import com.adventnet.netflow.meta.NFMetaTable;
import com.adventnet.netflow.meta.NFTableQueryInfo;
import com.adventnet.netflow.utils.DBDumpUtil;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

public class VWSyncUtil {
	private static VWEngineLogger vwLogger = VWEngineLogger.getInstance();
	/*
	 *Create all the required tables in VW database and load the configuration tables
	 */
	public static void syncNetFlowTables(){
		// Order matters: createConfTables empties the configuration tables by recreating them, so
		// loadConfigTables must run after it, while ProtocolMap loads itself inside its own step.
		createRawMetaTables();
		createConfTables();
		syncProtocolMapTable();
		loadConfigTables();
	}
	
/**
 * this method will create meta tables
 */
	public static void createRawMetaTables(){
		Connection conn=null;
		Statement stmt=null;
		String createQry="";
		try{
			conn = VWEngine.getInstance().getVWConnection();
			stmt = conn.createStatement();
			NFMetaTable[] rawmetatables = NFTableQueryInfo.getInstance().getMetaTableList();
			for(int j=0;j<rawmetatables.length;j++){
				String metatblname = rawmetatables[j].getMetaTableName();
				// Existing meta tables are left untouched, so repeated runs keep the rows already
				// stored in them.
				if(VWEngine.getInstance().isNotTableExists(metatblname)){
					vwLogger.write(" Create MetaTable :" + metatblname);
					
					// Each row covers an index range START_INDEX to END_INDEX for one device, and
					// the UNIQUE constraint lets any lookup table name appear in only one row.
					createQry = "create table "+metatblname+"(START_INDEX integer8 NOT NULL, END_INDEX integer8 NOT NULL, LOOKUP_TABLENAME varchar(200) NOT NULL, " +
							"DEVICE_ID integer8  NOT NULL, PRIMARY KEY(LOOKUP_TABLENAME,START_INDEX, END_INDEX), "+ 
							"UNIQUE (LOOKUP_TABLENAME))"+
							"with structure=vectorwise";
					stmt.executeUpdate(createQry);
				}
			}
			if(VWEngine.getInstance().isNotTableExists("DPI_MetaTable")){
				// Same layout as the per-table meta tables, but keyed by AGENT_ID and with TYPE
				// added to the primary key, while LOOKUP_TABLENAME alone stays unique.
				createQry = "create table DPI_MetaTable ( START_INDEX integer8 NOT NULL, END_INDEX integer8 NOT NULL, LOOKUP_TABLENAME varchar(200) NOT NULL, " +
						"AGENT_ID integer8  NOT NULL, TYPE varchar(20) NOT NULL, PRIMARY KEY(LOOKUP_TABLENAME,START_INDEX, END_INDEX, TYPE), "+ 
						"UNIQUE (LOOKUP_TABLENAME) ) "+
						"with structure=vectorwise";
				vwLogger.write("Create table called " +createQry);
				stmt.executeUpdate(createQry);
			}
			
			if(VWEngine.getInstance().isNotTableExists("OFFLINEPCAP_MetaTable")){
				createQry = "create table OFFLINEPCAP_MetaTable ( FILE_NAME varchar(200) NOT NULL, LOOKUP_TABLENAME varchar(200) NOT NULL, UPLOAD_TIME integer8 NOT NULL , " +
							"START_TIME timestamp , END_TIME timestamp , TYPE varchar(20) NOT NULL, PRIMARY KEY(LOOKUP_TABLENAME,FILE_NAME,TYPE), "+ 
							"UNIQUE (LOOKUP_TABLENAME) ) "+
							"with structure=vectorwise";
				vwLogger.write("Create table called " +createQry);
				stmt.executeUpdate(createQry);
			}
		
		}
		catch(Exception ex){
			// An exception here skips the remaining creates in this method, though the statement
			// and connection are still closed below.
			ex.printStackTrace();
		}
		finally{
			try{
				if(stmt!= null){
					stmt.close();
				}
				if(conn!= null){
					conn.close();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		// Logged even when a create failed.
		vwLogger.write("VectorWise MetaTables created");
	}
/**
 * This method will create configuration(non-partition tables) of netflow data
 */
	public static void createConfTables(){
		Connection conn=null;
		Statement stmt=null;
		String createQry="";
		String dropQry = "";
		try{
			conn = VWEngine.getInstance().getVWConnection();
			stmt = conn.createStatement();

			NetFlowUtil.addLock("DscpGroupInfo");
            // Unlike the meta tables, every configuration table that exists is dropped and
            // rebuilt, so its VectorWise rows are lost until loadConfigTables runs.
            if(!VWEngine.getInstance().isNotTableExists("DscpGroupInfo")){
                dropQry = "drop table DscpGroupInfo";
				stmt.executeUpdate(dropQry);
			}
			createQry = "create table DscpGroupInfo(GROUP_ID integer8 NOT NULL PRIMARY KEY, GROUP_NAME varchar(50) NOT NULL UNIQUE, GROUP_DESC varchar(100) ) "+
						"with structure=vectorwise";
			stmt.executeUpdate(createQry);
            
			NetFlowUtil.addLock("DscpGroupMap");
            if(!VWEngine.getInstance().isNotTableExists("DscpGroupMap")){
                dropQry = "drop table DscpGroupMap";
				stmt.executeUpdate(dropQry);
			}
			// DscpGroupMap is created after DscpGroupInfo because its GROUP_ID references that
			// table; AppGroupMap follows the same order below.
			createQry = "create table DscpGroupMap(GROUP_ID integer8 NOT NULL CONSTRAINT dscpgrp_cons REFERENCES DscpGroupInfo(GROUP_ID),"+
						"CODE_POINTS integer8 NOT NULL, PRIMARY KEY(GROUP_ID, CODE_POINTS)) "+
						"with structure=vectorwise";
			stmt.executeUpdate(createQry);
            
			NetFlowUtil.addLock("AppGroupInfo");
            if(!VWEngine.getInstance().isNotTableExists("AppGroupInfo")){
                dropQry = "drop table AppGroupInfo";
				stmt.executeUpdate(dropQry);
			}
			createQry = "create table AppGroupInfo(GROUP_ID integer8 NOT NULL, GROUP_NAME varchar(50) NOT NULL, GROUP_DESC varchar(100) , "+
						"PRIMARY KEY(GROUP_ID), UNIQUE  (GROUP_NAME)) with structure=vectorwise";
				stmt.executeUpdate(createQry);

			NetFlowUtil.addLock("AppGroupMap");
			if(!VWEngine.getInstance().isNotTableExists("AppGroupMap")){
                dropQry = "drop table AppGroupMap";
				stmt.executeUpdate(dropQry);
			}
			createQry = "create table AppGroupMap (GROUP_ID integer8 NOT NULL, APP_NAME varchar(50) NOT NULL, "+
						"PRIMARY KEY(GROUP_ID,APP_NAME), "+ 
						"CONSTRAINT appgrp_cons FOREIGN KEY(GROUP_ID) REFERENCES AppGroupInfo(GROUP_ID)) "+
						"with structure=vectorwise";
			stmt.executeUpdate(createQry);
			
			NetFlowUtil.addLock("ApplicationNames");
			if(!VWEngine.getInstance().isNotTableExists("ApplicationNames")){
                dropQry = "drop table ApplicationNames";
				stmt.executeUpdate(dropQry);
			}
			// The UNIQUE key spans the protocol, the port range and every IP column, so the same
			// port range may repeat when the IP criteria differ.
			createQry = "create table ApplicationNames(APP_ID integer8 NOT NULL, PROT_ID integer8 NOT NULL, PORT integer8 NOT NULL, " +
					"END_PORT integer8 NOT NULL, APP_NAME varchar(255) NOT NULL, IP_ADDRESS varchar(255) NOT NULL default -1, " +
					"IP_NETWORK varchar(255) NOT NULL default -1, IP_START_ADDRESS varchar(255)  NOT NULL default -1, " +
					"IP_END_ADDRESS varchar(255)  NOT NULL default -1, IP_NETMASK varchar(255)  NOT NULL default -1, " +
					"APP_TYPE integer8 NOT NULL default 0, PRIMARY KEY(APP_ID), UNIQUE(PROT_ID,PORT,END_PORT,IP_ADDRESS," +
					"IP_NETWORK,IP_NETMASK,IP_START_ADDRESS,IP_END_ADDRESS)) with structure=vectorwise";
			stmt.executeUpdate(createQry);
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
			 if(stmt!= null){
				stmt.close();
			  }
			  if(conn!= null){
				conn.close();
			}
		  }
		catch(Exception e){
			e.printStackTrace();
		  }
		}
		vwLogger.write("VectorWise Configuration tables created ");
	}
	
/**
 * this method will create the ProtocolMap table in VW and load its data when the table does not exist yet
 */
		public static void syncProtocolMapTable() {
			Connection conn = null;
			Statement stmt=null;
			String createQry="";
		try{
			NetFlowUtil.addLock("ProtocolMap");
			conn = VWEngine.getInstance().getVWConnection();
			stmt =conn.createStatement();
			// Data is loaded only when the table is newly created here; an existing ProtocolMap is
			// neither rebuilt nor reloaded.
			if(VWEngine.getInstance().isNotTableExists("ProtocolMap")){
				createQry = "create table ProtocolMap(PROT_ID integer8 NOT NULL,PROTOCOLNAME varchar(255) NOT NULL, "+
							"PRIMARY KEY(PROT_ID), UNIQUE(PROTOCOLNAME)) with structure=vectorwise";
				stmt.executeUpdate(createQry);
				// loadTable opens its own connection to the main database while this VectorWise
				// connection is still open.
				loadProtocolMapTable();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			try{
				if(stmt!= null){
					stmt.close();
				}
				if(conn!= null){
					conn.close();
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		// Logged even when the table already existed and nothing was created.
		vwLogger.write("VectorWise protocolMap tables created and loaded");
	}
	
	public static void loadConfigTables(){		
		// Group info tables load before their map tables, matching the foreign keys declared in
		// createConfTables.
		loadDscpGroupInfoTable();	
		loadDscpGroupMapTable();	
		loadAppGroupInfoTable();	
		loadAppGroupMapTable();
		loadAppNamesTable();
	}
	
	public static void loadDscpGroupInfoTable(){
		loadTable("DscpGroupInfo");
	}
	
	public static void loadDscpGroupMapTable(){
		loadTable("DscpGroupMap");
	}
	
	public static void loadAppGroupInfoTable(){
		loadTable("AppGroupInfo");
	}
	
	public static void loadAppGroupMapTable(){
		loadTable("AppGroupMap");
	}
	
	public static void loadProtocolMapTable(){
		loadTable("ProtocolMap");
	}
	
	public static void loadAppNamesTable(){
		loadTable("ApplicationNames");
	}

	/**
	 * Quotes the file path passed: single quotes around the canonical path for dbType 0,
	 * otherwise double quotes with escaped separators
	 * @param fPath - file path
	 * @return the quoted path, or null on error
	 */
	public static String getFormattedPath(String fPath){
		try{
			// With dbType 0 the path is made canonical and wrapped in single quotes. Otherwise
			// each separator is prefixed with a backslash, so on Windows C:\tmp\a.txt becomes
			// "C:\\tmp\\a.txt".
			if(NetFlowUtil.dbType == 0){
				return "'" + new File(fPath).getCanonicalPath() + "'";
			}
			return  "\"" + fPath.replace(File.separator, "\\" + File.separator) + "\"";
		}catch(Exception e){
			e.printStackTrace();
		}
		// Reached when resolving the canonical path fails or fPath is null.
		return null;
	}
	
	/**
	 * Deletes the passed file
	 * @param fileName
	 */
	public static void cleanupFile(String fileName) {
		File fil = new File(fileName);
		if (fil.exists()) { 
			// The result of delete is ignored, so a file that cannot be removed stays in place.
			fil.delete();
		}   
	}	
	/**
	 * Copies one table from the main database into VectorWise through a temporary file. On any
	 * exception the error message is passed to HelpUtil, and the temporary file is not deleted.
	 */
	public static void loadTable(String tableName){
		Connection conn = null;
		try{	
			conn = RelationalAPI.getInstance().getConnection();
			// For example, table AppGroupMap with server.home set to /opt/nf gives
			// /opt/nf/tmp/load_AppGroupMap.txt.
			String fileName = System.getProperty("server.home") + File.separator + "tmp" + File.separator + "load_" + tableName + ".txt";
			if(NetFlowUtil.dbType == 0){
				DBDumpUtil.getInstance().copyPSqlTableToFile(fileName, tableName, ",", conn, null);
			}
			else{
				// The BCP export writes its errors to vwloaderr.txt in the logs directory.
				ProcessBuilder pb = MssqlBcpWriter.getInstance().getProcessBuilderForBCP(getFormattedPath(fileName), tableName,
						null, null, null, FileConstants.LOGS_DIR+ "vwloaderr.txt", true, false);
				Process bcpWriteProcess = pb.start();
				MssqlBcpWriter.getInstance().printProcess(bcpWriteProcess);
				// Blocking until the export process ends ensures the file is complete before
				// VectorWise reads it.
				bcpWriteProcess.waitFor();
			}
			VWEngine.getInstance().executeVWLoad(fileName,tableName);
			cleanupFile(fileName);
		}
		catch(Exception e){
			e.printStackTrace();
			HelpUtil.getInstance().addErrorMessageToBcp(e.getMessage());
		}
		finally{
			try{
			  if(conn!= null){
				conn.close();
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		// Logged even after a failed load.
		vwLogger.write("Vector "+tableName+" table loaded ");
		}
}
