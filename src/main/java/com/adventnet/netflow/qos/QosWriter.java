/*
 * Buffers QoS records for two directions, inbound and outbound, as text lines in two append-mode
 * files under the server home tmp directory, then bulk-loads them into one raw table per
 * direction. getWriterInstance creates the single instance, opens both writers and resolves the
 * current table names through getTableName, which reads or creates the open rows (END_INDEX -1) in
 * QOS_MetaTable. Callers add lines with saveInData or saveOutData and periodically call updateDB,
 * which closes the files, loads them with bcp for mssql or a psql loader for postgres, deletes
 * them and reopens fresh writers. The static record counters drive rollover: once a direction
 * holds 250000 records after a load, a new timestamp-named table takes its place.
 */
package com.adventnet.netflow.qos;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.flow.util.MssqlBcpWriter;
import com.adventnet.netflow.help.HelpUtil;
import com.adventnet.netflow.utils.DBDumpUtil;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.logging.Logger;

/**
 * <code>QosWriter</code> appends the received data into the file.
 * This file is loaded into the DB table using bcp.
 * 
 */

public class QosWriter {

    /**
     * Only file names are kept here; every path is built as server.home, then tmp, then the name.
     */
    private static String inFileName = "inqosdata.txt";
    private static String outFileName = "outqosdata.txt";

    /**
     * The writers are static and belong to the singleton, and autoflush is off, so lines can sit
     * in the buffer until updateDB flushes and closes them; updateDB then replaces both writers.
     */
    private static java.io.PrintWriter inWriter = null;
    private static java.io.FileWriter inFileWriter=null;

    private static java.io.PrintWriter  outWriter = null;
    private static java.io.FileWriter outFileWriter =null;

    /**
     * These are the current target tables. They stay null until getTableName runs, and dumpToDB
     * reassigns them on rollover.
     */
    private static String inTableName =null;
    private static String  outTableName = null; 
    
    /**
     * Each counter holds the rows already in the current table plus the lines saved since.
     * getTableName seeds it from count(*), each save adds one, and rollover resets it to 0.
     */
    private static long inRecordCount =0;
    private static long outRecordCount = 0;
    
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow.qos");

    /**
     * The branches below handle only the values "mssql" and "postgres".
     */
    private static String dbType = "";
    static{
        dbType = System.getProperty("dbType");
    }
    
    private static QosWriter qosWriter=null;

    /**
     * The constructor is private, so the only instance comes from getWriterInstance.
     */
    private QosWriter(){
        //do nothing
    }
    /**
     * Get the table name
     */
    private static void getTableName(){
        
        String sql = null;
        Connection con=null;
        PreparedStatement stmt=null;
        PreparedStatement stmt1=null;
        ResultSet rs =null;
        try{
            RelationalAPI rapi = RelationalAPI.getInstance();
            con=rapi.getConnection();
            // Rows with END_INDEX -1 are the open tables. POLICY_DIRECTION 1 means inbound and any
            // other value outbound, and at most two rows are read.
            String q = "select POLICY_DIRECTION,LOOKUP_TABLENAME from QOS_MetaTable where END_INDEX=-1";
            stmt=con.prepareStatement(q);
            rs = stmt.executeQuery();
    
            // If an open row exists, the existing tables are reused and the counters come from
            // their row counts; otherwise both tables are created and registered.
            if(rs.next()){
                if(rs.getLong(1)==1)
                    inTableName = rs.getString(2);
                else
                    outTableName = rs.getString(2);

                
                // A second open row fills in the other direction's table name.
                if(rs.next()){
                if(rs.getLong(1)==1)
                    inTableName = rs.getString(2);
                else
                    outTableName = rs.getString(2);
                }

                // Counting existing rows lets the 250000 rollover threshold include data loaded
                // before a restart.
                String query = "select count(*) from "+inTableName;
                nfLogger.fine("QosWriter : record count query.."+query);
                stmt1=con.prepareStatement(query);
                rs = stmt1.executeQuery();
                if(rs.next()){
                    inRecordCount=rs.getLong(1);
                    nfLogger.fine("QosWriter : record Count beginning"+inRecordCount);
                }

                query = "select count(*) from "+outTableName;
                nfLogger.fine("QosWriter : record count query.."+query);
                stmt1=con.prepareStatement(query);
                rs = stmt1.executeQuery();
                if(rs.next()){
                    outRecordCount=rs.getLong(1);
                    nfLogger.fine("QosWriter : record Count beginning"+outRecordCount);
                }
            }else{
                nfLogger.fine("QosWriter : Creating QOS raw table ..");
                // One timestamp serves both names and both meta rows, so the IN and OUT tables
                // share the same 14-digit suffix and start value.
                long time=System.currentTimeMillis();
                inTableName ="IN_QOS_data_"+getDateFormatString(new Timestamp(time));
                outTableName = "OUT_QOS_data_"+getDateFormatString(new Timestamp(time));
                
                String inCreateTblQry = "";
                String outCreateTblQry = ""; 
                // The create statement is picked by database type; the builders use IF NOT EXISTS,
                // so an existing table of that name is not recreated.
                if(dbType.equals("mssql")){
                    inCreateTblQry = getCreateTableQueryForMssql(inTableName);
                    outCreateTblQry = getCreateTableQueryForMssql(outTableName);
                }else if(dbType.equals("postgres")){
                    inCreateTblQry = getCreateTableQueryForPostgres(inTableName);
                    outCreateTblQry = getCreateTableQueryForPostgres(outTableName);
                }
                
                stmt1=con.prepareStatement(inCreateTblQry);
                stmt1.executeUpdate();
                
                stmt1=con.prepareStatement(outCreateTblQry);
                stmt1.executeUpdate();
                
                // Values go in column order: direction (1 for inbound, 2 for outbound), creation
                // time in milliseconds, END_INDEX -1 marking the table as open, and the table
                // name.
                stmt1=con.prepareStatement("insert into QOS_MetaTable values (?, ? , ?, ?)");
                
                stmt1.setLong(1,1);
                stmt1.setLong(2,time);
                stmt1.setLong(3,-1);
                stmt1.setString(4,inTableName);

                stmt1.executeUpdate();

                stmt1=con.prepareStatement("insert into QOS_MetaTable values (?, ? , ?, ?)");
                
                stmt1.setLong(1,2);
                stmt1.setLong(2,time);
                stmt1.setLong(3,-1);
                stmt1.setString(4,outTableName);
                
                stmt1.executeUpdate();
                
            }
        }catch(Exception ex){
            // Failures are logged and not rethrown, so the table names keep whatever value they
            // had reached.
            nfLogger.fine("QosWriter :Exception while checking tablename  :: \n"+ex.getMessage());
            ex.printStackTrace();
        }finally{
        
            try {
                if(rs!=null) {
                    rs.close();
                }
                if(stmt!=null) {
                    stmt.close();
                }
                if(con!=null) {
                    con.close();
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Return a instance of QosWriter
     * @return instance of QosWriter
     */
    public static QosWriter getWriterInstance(){
        // The first call opens both files in append mode, so lines left by an earlier run are kept
        // and loaded on the next updateDB. It then resolves the table names.
        if(qosWriter == null){
            qosWriter = new QosWriter();
            try{
                inFileWriter=new java.io.FileWriter(System.getProperty("server.home")+java.io.File.separator+"tmp"+java.io.File.separator+inFileName,true);
                inWriter = new java.io.PrintWriter(new java.io.BufferedWriter(inFileWriter),false);

                outFileWriter=new java.io.FileWriter(System.getProperty("server.home")+java.io.File.separator+"tmp"+java.io.File.separator+outFileName,true);
                outWriter = new java.io.PrintWriter(new java.io.BufferedWriter(outFileWriter),false);
                
                getTableName();
            }catch(Exception e){
                // The instance is already stored before the try, so it is still returned after a
                // failure here.
                e.printStackTrace();
                nfLogger.fine("QosWriter : unable to create file ");
            }
        }
        return qosWriter;
    }
    /**
     * Writes the data into file
     * @param qosData data to write into file
     */
    public void saveInData(String qosData){
        nfLogger.fine("QosWriter : writing data into IN file :"+qosData);
        // Each record is one line. For postgres the loader is given "," as the delimiter, so
        // fields should be comma-separated in table column order.
        inWriter.println(qosData);
        // The count covers lines not yet loaded, so rollover is judged on rows present after the
        // next load.
        inRecordCount++;
    }
    /**
     * Writes the data into file
     * @param qosData data to write into file
     */
    public void saveOutData(String qosData){
        nfLogger.fine("QosWriter : writing data into OUT file :"+qosData);
        // Outbound lines follow the same rules and feed the outbound counter.
        outWriter.println(qosData);
        outRecordCount++;
    }
    
    private static String getCreateTableQueryForMssql(String newTblName){
        
        // Builds one T-SQL batch: a CREATE TABLE guarded by a sysobjects check for a user table
        // (xtype 'U') of that name, then four nonclustered indexes on interface id, policy name,
        // class name and collection time.
        String createTbl = "IF NOT EXISTS (select * from sysobjects where name='"+newTblName+"' and xtype='U') "
                         + "CREATE TABLE "+newTblName+" (INTERFACE_ID BIGINT NOT NULL,"
                                                      + "POLICY_NAME VARCHAR(75) NOT NULL,"
                                                      + "CLASS_NAME VARCHAR(75) NOT NULL,"
                                                      + "PRE_POLICY_PACKET  BIGINT NOT NULL,"
                                                      + "PRE_POLICY_BYTE BIGINT NOT NULL,"
                                                      + "PACKET_DROPPED BIGINT NOT NULL,"
                                                      + "BYTE_DROPPED BIGINT NOT NULL,"
                                                      + "NO_BUF_DROPPED BIGINT NOT NULL,"
                                                      + "COLLECTION_INTERVAL INTEGER NOT NULL,"
                                                      + "COLLECTION_TIME datetime  NOT NULL,"
                                                      + "PARENTCLASS_NAME VARCHAR(75) NOT NULL,"
                                                      + "PARENT_POLICY_NAME VARCHAR(75) DEFAULT NULL) "
                         + "CREATE NONCLUSTERED INDEX ["+newTblName+"_IDX0] ON "+newTblName+" ([INTERFACE_ID]) "
                         + "CREATE NONCLUSTERED INDEX ["+newTblName+"_IDX1] ON "+newTblName+" ([POLICY_NAME]) "
                         + "CREATE NONCLUSTERED INDEX ["+newTblName+"_IDX2] ON "+newTblName+" ([CLASS_NAME]) "
                         + "CREATE NONCLUSTERED INDEX ["+newTblName+"_IDX3] ON "+newTblName+" ([COLLECTION_TIME])";
        
        return createTbl;
    }
    
    private static String getCreateTableQueryForPostgres(String newTblName){
        
        // The postgres version has the same twelve columns, with timestamp in place of datetime.
        // Its semicolon-separated statements go out as a single string.
        String createTbl = " CREATE TABLE IF NOT EXISTS "+newTblName+" (INTERFACE_ID BIGINT NOT NULL,"
                         + "POLICY_NAME VARCHAR(75) NOT NULL,"
                         + "CLASS_NAME VARCHAR(75) NOT NULL,"
                         + "PRE_POLICY_PACKET  BIGINT NOT NULL,"
                         + "PRE_POLICY_BYTE BIGINT NOT NULL,"
                         + "PACKET_DROPPED BIGINT NOT NULL,"
                         + "BYTE_DROPPED BIGINT NOT NULL,"
                         + "NO_BUF_DROPPED BIGINT NOT NULL,"
                         + "COLLECTION_INTERVAL INTEGER NOT NULL,"
                         + "COLLECTION_TIME timestamp  NOT NULL,"
                         + "PARENTCLASS_NAME VARCHAR(75) NOT NULL,"
                         + "PARENT_POLICY_NAME VARCHAR(75) DEFAULT NULL); "
                         + "CREATE INDEX "+newTblName+"_IDX0 ON "+newTblName+" (INTERFACE_ID); "
                         + "CREATE INDEX "+newTblName+"_IDX1 ON "+newTblName+" (POLICY_NAME); "
                         + "CREATE INDEX "+newTblName+"_IDX2 ON "+newTblName+" (CLASS_NAME); "
                         + "CREATE INDEX "+newTblName+"_IDX3 ON "+newTblName+" (COLLECTION_TIME);";
        
        return createTbl;
    }
    public static String getDateFormatString(Timestamp tt){
        // A fresh SimpleDateFormat is made per call, so no formatter is shared between threads; it
        // formats in the default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        return df.format(tt);
    }
    
    /**
     * Load the data file to database
     */
    public void updateDB(){
        //Load  the file into database
        try {
            // Both files are flushed and closed before loading so the loader sees every buffered
            // line; dumpToDB deletes the files afterwards.
            inWriter.flush();
            inWriter.close();
            inFileWriter.close();
            
            outWriter.flush();
            outWriter.close();
            outFileWriter.close();
            
            dumpToDB();
            
            // The files are reopened in append mode; since dumpToDB has just deleted them, new
            // lines start an empty file.
            inFileWriter= new java.io.FileWriter(System.getProperty("server.home")+java.io.File.separator+"tmp"+java.io.File.separator+inFileName,true);
            inWriter=new java.io.PrintWriter(new java.io.BufferedWriter(inFileWriter),false);
            
            outFileWriter= new java.io.FileWriter(System.getProperty("server.home")+java.io.File.separator+"tmp"+java.io.File.separator+outFileName,true);
            outWriter=new java.io.PrintWriter(new java.io.BufferedWriter(outFileWriter),false);
            
        }catch (IOException e) {
            nfLogger.fine("QosWriter : Exception occured while closing the QOS data file.");
        }
    }
    
    private void dumpToDB() {
        java.io.File tmpFile = null;
        java.io.File tmpFile1 = null;
        String inSql=null;
        String outSql=null;
        Connection con=null;
        PreparedStatement stmt=null;
        try{
            RelationalAPI rapi = RelationalAPI.getInstance();
            con=rapi.getConnection();
            
            // These paths must match the ones the writers used, since the loaders read these
            // files.
            tmpFile= new java.io.File(System.getProperty("server.home")+java.io.File.separator+"tmp"+java.io.File.separator+inFileName);
            tmpFile1= new java.io.File(System.getProperty("server.home")+java.io.File.separator+"tmp"+java.io.File.separator+outFileName);
            
            String inFilePath = tmpFile.getCanonicalPath();
            // Backslashes become forward slashes, so the path passed to the loader has one
            // separator style.
            inFilePath =  inFilePath.replace('\\', '/');

            String outFilePath = tmpFile1.getCanonicalPath();
            outFilePath =  outFilePath.replace('\\', '/');
                
            if(dbType.equals("mssql")){
                 
                // Each file is loaded only if it exists. bcp runs as a separate process with its
                // own error file under LOGS_DIR, and waitFor blocks until it ends, so the file is
                // deleted only after the load finishes.
                if(tmpFile.exists()){
                    ProcessBuilder pb = MssqlBcpWriter.getInstance().getProcessBuilderForBCP(inFilePath, inTableName, null, null, null, FileConstants.LOGS_DIR+"INQossqlerr.txt",false,false);
                
                    Process bcpWriteProcess = pb.start();
                    MssqlBcpWriter.getInstance().printProcess(bcpWriteProcess);
                    bcpWriteProcess.waitFor();
                }
                if(tmpFile1.exists()){
                    ProcessBuilder pb = MssqlBcpWriter.getInstance().getProcessBuilderForBCP(outFilePath, outTableName, null, null, null, FileConstants.LOGS_DIR+"OUTQossqlerr.txt",false,false);
                
                    Process bcpWriteProcess = pb.start();
                    MssqlBcpWriter.getInstance().printProcess(bcpWriteProcess);
                    bcpWriteProcess.waitFor();
                }
            }else if (dbType.equals("postgres")){
                
                if(tmpFile.exists()){
                    // The postgres loader reuses this method's connection, with "," as the field
                    // delimiter.
                    DBDumpUtil.getInstance().loadPSqlTable(inFilePath, inTableName, ",", con, null, null);
                    
                }
                if(tmpFile1.exists()){
                    DBDumpUtil.getInstance().loadPSqlTable(outFilePath, outTableName, ",", con, null, null);
                }
            }
            nfLogger.fine("QosWriter : oUT record Coount dumpDB:"+outRecordCount);
            nfLogger.fine("QosWriter : record Coount dumpDB:"+inRecordCount);
            // Rollover happens after the load. For example, with 250000 inbound records, a new IN
            // table named from the current time is created, the open direction-1 meta row gets
            // END_INDEX set to that time, a new open row is inserted, and the counter drops to 0.
            if(inRecordCount>=250000){
                nfLogger.fine("QosWriter : record Count splitting :"+inRecordCount);
                long time=System.currentTimeMillis();
                inTableName ="IN_QOS_data_"+getDateFormatString(new Timestamp(time));
                
                String inCreateTblQry = "";
                if(dbType.equals("mssql")){
                    inCreateTblQry = getCreateTableQueryForMssql(inTableName);
                }else if(dbType.equals("postgres")){
                    inCreateTblQry = getCreateTableQueryForPostgres(inTableName);
                }
                stmt=con.prepareStatement(inCreateTblQry);
                stmt.executeUpdate();
                stmt.close();

                // Setting END_INDEX to the rollover time closes the old table's row. The new row
                // carries -1, so getTableName finds it after a restart.
                stmt=con.prepareStatement("update QOS_MetaTable set END_INDEX = ? where END_INDEX = ? and POLICY_DIRECTION = ?");
                stmt.setLong(1,time);
                stmt.setLong(2,-1);
                stmt.setLong(3,1);
                stmt.executeUpdate();
                stmt.close();

                stmt=con.prepareStatement("insert into QOS_MetaTable values (? ,? , ? , ?);");
                
                stmt.setLong(1,1);
                stmt.setLong(2,time);
                stmt.setLong(3,-1);
                stmt.setString(4,inTableName);

                stmt.executeUpdate();
                inRecordCount=0;
            }
            
            // The outbound rollover mirrors the inbound one, using direction 2 and the OUT prefix.
            if(outRecordCount>=250000){
                nfLogger.fine("QosWriter : record Count splitting :"+outRecordCount);
                long time=System.currentTimeMillis();
                outTableName ="OUT_QOS_data_"+getDateFormatString(new Timestamp(time));
                
                String outCreateTblQry = "";
                if(dbType.equals("mssql")){
                    outCreateTblQry = getCreateTableQueryForMssql(outTableName);
                }else if(dbType.equals("postgres")){
                    outCreateTblQry = getCreateTableQueryForPostgres(outTableName);
                }
                stmt=con.prepareStatement(outCreateTblQry);
                stmt.executeUpdate();
                stmt.close();

                stmt=con.prepareStatement("update QOS_MetaTable set END_INDEX = ? where END_INDEX = ? and POLICY_DIRECTION = ?");
                stmt.setLong(1,time);
                stmt.setLong(2,-1);
                stmt.setLong(3,2);
                stmt.executeUpdate();
                stmt.close();

                stmt=con.prepareStatement("insert into QOS_MetaTable values (? ,? , ? , ?)");
                
                stmt.setLong(1,2);
                stmt.setLong(2,time);
                stmt.setLong(3,-1);
                stmt.setString(4,outTableName);

                stmt.executeUpdate();
                outRecordCount=0;
            }
        }catch(Exception ex){
            // A failed load or rollover is logged and passed to HelpUtil, and the finally block
            // still deletes both files.
            nfLogger.fine("QosWriter :Exception while loading to raw table  :: " + " \n" + inSql + " - " + ex.getMessage());
            HelpUtil.getInstance().addErrorMessageToBcp(ex.getMessage());
            ex.printStackTrace();
        }finally{
            try {
                if(stmt!=null) {
                    stmt.close();
                }
                if(con!=null) {
                    con.close();
                }
                // Both deletions depend on tmpFile having been set, which happens right after the
                // connection is obtained.
                if(tmpFile != null){
                    boolean del = tmpFile.delete();
                    nfLogger.fine("QosWriter : Deletion of flow log file :"+tmpFile+"::"+del);
                    tmpFile=null;
                    del = tmpFile1.delete();
                    nfLogger.fine("QosWriter : Deletion of flow log file :"+tmpFile1+"::"+del);
                    tmpFile1=null;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies src over dst byte for byte in 1024-byte chunks, creating dst if missing and
     * truncating it otherwise. IOExceptions are printed, not thrown.
     */
    public void copyFile(File src, File dst) {
        final int BUFF_LENGTH = 1024 ;
        InputStream in = null ;
        OutputStream out = null ;
        try {
            if (!dst.exists()) {
                dst.createNewFile() ;
            }
            in = new FileInputStream(src) ;
            out = new FileOutputStream(dst) ;
            byte[] buf = new byte[BUFF_LENGTH] ;
            long len ;

            // read returns -1 at end of stream, so the loop stops at the first non-positive count.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, (int)len) ;
            }
        } catch (IOException ex) {
            System.out.println("Could not copy the file :" + src.getName()) ;
        } finally {
            try {
                if (in != null) {
                    in.close() ;
                }
                if (out != null) {
                    out.close() ;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
