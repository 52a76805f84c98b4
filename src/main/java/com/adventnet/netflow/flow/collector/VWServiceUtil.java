/*
 * Controls the VectorWise engine, which its log messages call HPRE, and switches flow storage
 * between it and the default database. One eagerly created instance holds the start and stop
 * thread references and a first-service-start flag, while the ThreadLocal isVWDBRaw gives each
 * thread its own flag. switchOverVWDB is the main path: it starts or stops VWEngine, and when the
 * licensed module count is positive it runs changeRawToVW or changeRawToDefault. Each of those
 * flips the engine's isVWDB flag and then reinitialises the file-system instance, temp files, raw
 * dump and query generators in a fixed order. isVWShutdown reads a System_Properties row, and
 * isVWInstalled checks for a directory under server.home.
 */
package com.adventnet.netflow.flow.collector;

import com.adventnet.dpi.db.DPIDataDumper;
import com.adventnet.dpi.utils.DPIConfHandler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.netflow.appflow.AppFlowQueryGenerator;
import com.adventnet.netflow.avc.art.ArtQueryGenerator;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.NetFlowWriter;
import com.adventnet.netflow.flow.util.RawDump;
import com.adventnet.netflow.medianet.MediaNetQueryGenerator;
import com.adventnet.netflow.vectorwise.VWEngine;
import com.adventnet.netflow.vectorwise.VWEngineLogger;
import com.adventnet.netflow.vectorwise.VWStartTask;
import com.adventnet.netflow.vectorwise.VWStopTask;
import com.adventnet.netflow.vectorwise.VWSyncUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Logger;

public class VWServiceUtil
{
    /**
     * The static block creates this instance when the class loads, so getInstance does not return
     * null.
     */
    static VWServiceUtil vwsu=null; 
    
    /**
     * Every thread starts out with false and sees only the value it set itself through setVWDBRaw.
     * A pooled thread keeps its value from one task to the next until it is set again.
     */
    public static ThreadLocal<Boolean> isVWDBRaw = new ThreadLocal<Boolean>() {
    	protected Boolean initialValue() {
    		return false;
    	}
    };
    public static boolean isVWDBRaw() {
        return isVWDBRaw.get();
    }
    public static void setVWDBRaw(boolean b) {
        isVWDBRaw.set(b);
    }
    /**
     * These fields change only through the setters; startVWstrtTh and startVWstopTh do not record
     * the threads they create here.
     */
    private Thread startthread = null;
    private Thread stopthread = null;
 
    /**
     * Starts as true and changes only through setVWFirstServiceStart.
     */
    private boolean servicestart = true;
    Logger sysout= Logger.getLogger("systemprint");
    private static VWEngineLogger vwLogger = VWEngineLogger.getInstance();
    
    static
    {
        vwsu = new VWServiceUtil();        
    }
    public static VWServiceUtil getInstance(){
             return vwsu;
    }

    public Thread getStartThread()
    {
        return startthread;
    }
    
    public void setStartThread(Thread strth)
    {
        startthread = strth;
    }
    
    public Thread getStopThread()
    {
        return stopthread;
    } 
    
    public void setStopThread(Thread strth)
    {
        stopthread = strth;
    } 

    public static boolean isVWDB(){
        return VWEngine.isVWDB();
    }
    
    public boolean isVWAddonEnabled() {
        boolean isNetFlowVectorwiseAvailable = LicenseFrameWorkAPI.getInstance().isNetFlowVectorwiseAvailable();
        return isNetFlowVectorwiseAvailable;
    }
    
    public boolean isVWFirstServiceStart()
    {
        return servicestart;
    }
    
    public void setVWFirstServiceStart(boolean strth)
    {
        servicestart = strth;
    }
    
    /**
     * Runs VWStartTask on a new thread and returns right away, without handing the thread back to
     * the caller.
     */
    public void startVWstrtTh()
    {
        VWStartTask vwstart = new VWStartTask();
        Thread vwthread = new Thread(vwstart);
        vwthread.start();
    }  
    
    public void startVWstopTh()
    {
        VWStopTask vwstoptask = new VWStopTask();
        Thread vwstopth = new Thread(vwstoptask);
        vwstopth.start();
    } 


    /**
     * If VWEngine already reports isVWDB, this returns true without starting anything. On either
     * success path, DPI settings load only when the DPI or DPIEngine module is present. The method
     * returns false only when VWEngine.start() fails.
     */
    public boolean startVWEngine() {
        NetFlowUtil.getInstance().getSystemProp("DPI_TABLE_CHANGE");   
        if (isVWDB()) {
            sysout.info("<=========HPRE is Already Running========>");
            if(LicenseFrameWorkAPI.getInstance().isModulePresent("DPI") || LicenseFrameWorkAPI.getInstance().isModulePresent("DPIEngine"))
            {
               DPIConfHandler.getDPIEnDis();
            }
            return true;
        }
        if(VWEngine.getInstance().start())
        {
             if(LicenseFrameWorkAPI.getInstance().isModulePresent("DPI") || LicenseFrameWorkAPI.getInstance().isModulePresent("DPIEngine"))
              {
                 DPIConfHandler.getDPIEnDis();
              }
              return true;
         }
         return false;
    }

    public void stopVWEngine() {
        // DPI dumping is switched off before the engine is stopped.
        DPIDataDumper.getInstance().setDPIDisableEnable(false);
        VWEngine.getInstance().stop();
        sysout.info("<========HPRE Stopped==========>");
    }

    public void changeRawToDefault() {
            // The mode flag changes before the reinitialisations, in the same order as
            // changeRawToVW, so each later step runs once the engine already reports the default
            // database.
            VWEngine.getInstance().setIsVWDB(false);
            NetFlowUtil.getInstance().setFSInstance();
            NetFlowWriter.reInitTempFiles();
            new RawDump().initializeRawDump();
            // re-init instances for appflows
            AppFlowQueryGenerator.getInstance().reinitAppFlowInstanceForVW(); 
            MediaNetQueryGenerator.getInstance().reinitMediaNetInstanceForVW();
            ArtQueryGenerator.getInstance().reinitInstance();
            vwLogger.write("<=====VectorWise To default database switch over done========>");
    }

    public void changeRawToVW() {
         // Tables are synced before the flag turns true, so the sync finishes before anything sees
         // the VectorWise mode.
         VWSyncUtil.syncNetFlowTables();
         VWEngine.getInstance().setIsVWDB(true);
         NetFlowUtil.getInstance().setFSInstance();
         NetFlowWriter.reInitTempFiles();
         new RawDump().initializeRawDump();
         //re-init instances for appflows
         AppFlowQueryGenerator.getInstance().reinitAppFlowInstanceForVW();       
         MediaNetQueryGenerator.getInstance().reinitMediaNetInstanceForVW();
         ArtQueryGenerator.getInstance().reinitInstance();
         vwLogger.write("<=====Default Database To Vectorwise switch over done========>");
         vwLogger.write("<=========HPRE configuration tables loaded==========>");
    }
    
    /**
     * Any task other than "vwstart", compared case-insensitively, takes the stop branch. For
     * example, "VWStart" starts the engine, while "stop" or "" stops it. When the module count is
     * positive, setRawMetaEndIdex runs before either branch. If start() fails, the mode is left
     * unchanged. The method returns the resulting isVWDB.
     */
    public boolean switchOverVWDB(String task){
        if(LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(10) > 0) 
        new RawDump().setRawMetaEndIdex();
        if(task.equalsIgnoreCase("vwstart"))
        {            
            if(VWEngine.getInstance().start())
            {                
                if(LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(10) > 0) {
                changeRawToVW();
                }
                // This is set true even when a zero module count skipped changeRawToVW.
                VWEngine.getInstance().setIsVWDB(true);
            }
        }
        else
        { 
            if(LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(10) > 0) {
                changeRawToDefault();
            }
            // The flag is cleared before stopVWEngine runs, and this happens regardless of the
            // module count.
            VWEngine.getInstance().setIsVWDB(false);
            stopVWEngine();
        }
        return isVWDB();
   }

    public boolean isVWShutdown(){
        // Defaults to true. No matching row, or any exception including a null value at column
        // index 4, reports the engine as shut down. Only the value "false" in the first row,
        // compared case-insensitively, gives false.
        boolean isVWShutdown = true;
        Table sysTable = new Table("System_Properties");
        Column allParam = new Column("System_Properties", "*");
        Column param = new Column("System_Properties", "PARAMETER");
        SelectQueryImpl sysValue= new SelectQueryImpl(sysTable);     
        sysValue.addSelectColumn(allParam);
        sysValue.setCriteria(new Criteria(param, "ISVWSHUTDOWN", 0));
        try {
            DataObject sysData = NetFlowPersistenceRemote.getPersistence().get(sysValue);
            Iterator iter = sysData.getRows("System_Properties");
            if (iter.hasNext()){
                Row sysProp = (Row) iter.next();
                isVWShutdown = (((String)sysProp.get(4)).equalsIgnoreCase("false")) ? false : true;
            }
            vwLogger.write("VectorWise Addon isVWShutdown  : "+isVWShutdown);            
         } catch (Exception e) {
                    e.printStackTrace();
          }
          return isVWShutdown;
    }
    
    public boolean isVWInstalled(){
        // The path joins the server.home system property, a separator and "Actian". If the
        // property is unset, the concatenation produces a path starting with "null".
        File actian = new File(System.getProperty("server.home")+File.separator+"Actian");
        return actian.exists();
    }
}
