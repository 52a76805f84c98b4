/*
 * Makes per-instance copies of configured template tables and records each copy in a metadata
 * table. createNewTable finds the task group named like the template and sends each template and
 * instance pair to createDynamicTable. That method names the table template + "_" + instance. Two
 * lowercase name sets, shared through the single instance, remember which tables exist and which
 * already have a metadata row, so repeat calls skip the database work.
 */
package com.adventnet.netflow.scalability;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.la.util.dm.DMProcessConfig;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Logger;

public class DynamicTable
{
    private static final DynamicTable DYNAMICTBL_INS= new DynamicTable();		
    /**
     * Lowercased names of tables known to exist, whether created here or registered through
     * addToTblList. Lookups lowercase too, so "Foo_1" and "foo_1" count as one table.
     */
    private HashSet<String> tblList= new HashSet<String> ();
    /**
     * Lowercased names of tables that already have, or are treated as having, a metadata row. This
     * keeps each table to one row.
     */
    private HashSet<String> metaTblEntryList= new HashSet<String> ();

    public static DynamicTable getInstance()
    {
        return DYNAMICTBL_INS;
    }
    private static final Logger NFLOGGER = Logger.getLogger("com.adventnet.netflow");
    /**
     * The task name is matched ignoring case, and nothing happens if no group matches. Every
     * template in the group is paired with every instance name, so 2 templates and 3 instances
     * give 6 calls.
     */
    public void createNewTable(String tmptbl_name, String[] newtbl_name) {
        try {
           DynamicTableProccessor proccesor = DynamicTableProccessor.getInstance();
           String[]  dataSpcPtr=null;
           DTConfiguration DTConfig = proccesor.getDTConfig();
           Vector tskgrp = DTConfig.getTaskGrp();
           long tsk_len = tskgrp.size();
           for (int i = 0; i < tsk_len ; i++) {
            DTtaskGroup tsk = (DTtaskGroup) tskgrp.get(i);
            if(tsk.getTask_name().equalsIgnoreCase(tmptbl_name))
             {
                    dataSpcPtr = newtbl_name;
                    Vector vec = tsk.getTemplateVec();
                    for (int j = 0; j < vec.size(); j++) {
                        DTtemplatetable  temp = (DTtemplatetable)vec.get(j);
                        String templateTbl = temp.gettemplatetblName();
                        for(int k = 0; k < dataSpcPtr.length; k++) {                                
                                createDynamicTable(dataSpcPtr[k], templateTbl, temp);
                        }
                    }

            }

          }
       }
       catch (Exception e) {e.printStackTrace();}
    }
  private void createDynamicTable(String instanceId, String lookUpTable, DTtemplatetable temp)
        {
            try
            {     
                // The table is already known, for example registered through addToTblList, and a
                // meta table is set, but it has no metadata row yet. So the row is dated from the
                // table's earliest COLLECTION_TIME instead of now.
                if (((temp.getMetaTable() != null) && (temp.getMetaTable().length() != 0))&&this.doesExitInTblList((lookUpTable+"_"+instanceId))&&(!doesExitInMetaTblEntryList((lookUpTable+"_"+instanceId))))
                {
                    Long startTime = getStartTimeFromTable(lookUpTable+"_"+instanceId);
                    addNewRowinMetaTable(instanceId,  lookUpTable,temp.getMetaTable(), startTime);
                    addToMetaTblEntryList((lookUpTable+"_"+instanceId));
                }
                else
                {
                // The table is recorded only after both the create and the alter succeed. If
                // either fails, the name stays out of the set and the next call tries again.
                if (!this.doesExitInTblList((lookUpTable+"_"+instanceId))) 
                {
                    DataAccess.createTableInstance(lookUpTable,instanceId,null);
                    executeGivenQry(temp.getAltrQryStr(), lookUpTable+"_"+instanceId);
                    addToTblList((lookUpTable+"_"+instanceId));
                }
                // New tables get a row dated now. The name is marked even when no meta table is
                // set, because addNewRowinMetaTable then does nothing.
                if(!doesExitInMetaTblEntryList((lookUpTable+"_"+instanceId))){
                    addNewRowinMetaTable(instanceId,  lookUpTable,temp.getMetaTable(), System.currentTimeMillis());
                    addToMetaTblEntryList((lookUpTable+"_"+instanceId));
                }
            }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                // A message containing "already exists", in any case, is logged at finer level.
                // Neither set gains the name.
                if(ex.getMessage() != null && (ex.getMessage().toLowerCase()).indexOf("already exists") !=-1)
                {
                NFLOGGER.finer("Warning::"+ instanceId+" - already defined table.");
                }
                else{
                    ex.printStackTrace();
                }
            }
        }

        private boolean doesExitInTblList(String that){
            return (tblList.contains(that.toLowerCase()));

        }
        public void addToTblList(String tableName){
            tblList.add(tableName.toLowerCase());
        }

         private boolean doesExitInMetaTblEntryList(String that){
            return (metaTblEntryList.contains(that.toLowerCase()));

        }
        public void addToMetaTblEntryList(String tableName){
            metaTblEntryList.add(tableName.toLowerCase());
        }



        /**
         * Fills one row by column index: 1 gets the template name, 2 the start time, 3 gets -1 and
         * 4 the full table name. Other meta tables also get 0 in column 5 and the instance id in
         * column 7. The two TopStats tables take the instance id in column 6 instead. Nothing is
         * done when metaTableName is null or empty.
         */
        private void addNewRowinMetaTable(String instanceid,String templatable,String metaTableName, Long startTime)
        {
            if((metaTableName!=null) && (metaTableName.length() != 0)){
            try
            {

                DataObject metaDataObj = NetFlowPersistenceRemote.getPersistence().constructDataObject();


                String tblname = templatable+"_"+instanceid;
                Row metaTblRecord = new Row(metaTableName);
                metaTblRecord.set(1,templatable );
                metaTblRecord.set(2, startTime);
                metaTblRecord.set(3, -1L);
                metaTblRecord.set(4, tblname);
                if(!("TopStatsMetaTable".equalsIgnoreCase(metaTableName)) && !("WlcTopStatsMetaTable".equalsIgnoreCase(metaTableName))) {
                    metaTblRecord.set(5, 0L);
                    metaTblRecord.set(7, instanceid);
                }
                else {
                    metaTblRecord.set(6,instanceid);
                }
                metaDataObj.addRow(metaTblRecord);
                // When dbType is 1, the insert runs under a write lock named after the meta table,
                // and the finally block releases it.
                if(NetFlowUtil.dbType == 1 )
                   DMProcessConfig.writeLock(metaTableName);
                NetFlowPersistenceRemote.getPersistence().add(metaDataObj);
            }catch(Exception ex){ex.printStackTrace();}
            finally {
                if(NetFlowUtil.dbType == 1)
                   DMProcessConfig.writeUnlock(metaTableName);
            }
            }

    }

    /**
     * Replaces each literal $$template_TblName$$ with replaceStr and runs one update. For example,
     * "ALTER TABLE $$template_TblName$$ ADD ..." with "Flows_7" becomes "ALTER TABLE Flows_7 ADD
     * ...". A null or empty qry does nothing, and SQL errors reach the caller.
     */
    private void executeGivenQry(String qry, String replaceStr) throws Exception {
	if ( (qry == null) || qry.length() == 0 ) {return;}
    if (replaceStr != null){
        qry=qry.replaceAll("\\$\\$template_TblName\\$\\$",replaceStr);
    }
    Connection con = null;
    java.sql.PreparedStatement stmt = null;
    try {
            con = RelationalAPI.getInstance().getConnection();
            stmt  = con.prepareStatement(qry);
            stmt.executeUpdate();
        }
    finally{
           try {
                      if(stmt!=null){stmt.close(); }
                      if(con!=null){con.close();}
           }catch(Exception e) {e.printStackTrace();}
   }
    }

    /**
     * Starts from the current time. If the query fails, or the minimum is null because the table
     * is empty, the exception is caught and that default is returned.
     */
    private Long getStartTimeFromTable(String tableName)throws Exception{
        Long  startTime = System.currentTimeMillis();
        Connection con=null;
        java.sql.PreparedStatement stmt= null;
        java.sql.ResultSet rs=null;
        try{
            con = RelationalAPI.getInstance().getConnection();
            stmt = con.prepareStatement("select min(COLLECTION_TIME) from "+tableName);
            rs= stmt.executeQuery();
            if (rs.next()){
                        java.sql.Timestamp dat = rs.getTimestamp(1);
                        startTime = dat.getTime();
            }
        }catch(Exception ex) {ex.printStackTrace();}
        finally {
           try {
                if(rs!=null){rs.close();}
                if(stmt!=null){stmt.close(); }
                if(con!=null){con.close();}
           }catch(Exception e) {e.printStackTrace();}
        }
        return startTime;
    }

}
