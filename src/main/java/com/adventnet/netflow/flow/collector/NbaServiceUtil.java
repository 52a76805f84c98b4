/*
 * Wraps the singleton NbaEngine in static helpers that build, start, stop, block and unblock it,
 * and that load or reload its meta catalogs by class name. A shared static flag, isNbaStarted, is
 * set only after build() and start() both return, and both stop paths clear it whatever happens.
 * startNbaEngine(String) adds an early exit when the flag is already set and a license check, then
 * creates a named session. The catalog refresh methods find each catalog's static getInstance
 * through reflection and call reinit on the result.
 */
package com.adventnet.netflow.flow.collector;

import com.adventnet.nba.engine.NbaEngine;
import com.adventnet.nba.meta.Catalog;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterCatalog;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.lang.reflect.Method;
import java.util.logging.Logger;

public class NbaServiceUtil
{
	/**
	 * Becomes true only when build() and start() in one of the start methods both return without
	 * an exception; shutdownNbaEngine and stopNbaEngine reset it to false.
	 */
	public static boolean isNbaStarted =false;
	public static java.util.logging.Logger sysout = java.util.logging.Logger.getLogger("systemprint");
	
	/**
	 * These catalogs are passed as class names and are built and unbuilt together by loadNBACtlgs
	 * and unloadNBACtlgs.
	 */
	private static String[] alertnbactlgs = { "com.adventnet.nba.meta.DataTypeCatalog", "com.adventnet.nba.meta.FieldCatalog", "com.adventnet.nba.meta.FormatCatalog", "com.adventnet.nba.meta.DataCtgyCatalog", "com.adventnet.nba.meta.ParameterCatalog", "com.adventnet.nba.meta.StreamCatalog", "com.adventnet.netflow.nba.meta.IcmpPortCatalog","com.adventnet.netflow.nba.meta.IpCtgyCatalog"};
	

    /**
     * Starts the engine unless the isNBAShutdown parameter exists with a value other than "false",
     * compared case-insensitively. For example, "FALSE" or a missing parameter lets the start go
     * ahead, while "true" or "yes" skips it. Unlike the session overload, this version has no
     * license check and no already-running check.
     */
    public static boolean startNbaEngine()
	{
        try
        {
        	//check shut down parameter in DB
			Parameter pram = ParameterCatalog.getInstance().get("isNBAShutdown");
			if(pram != null && !(pram.getValue().equalsIgnoreCase("false"))) {
				sysout.info("NBA Engine shutdown");
			}
			else {
        	NbaEngine nbaengi = NbaEngine.getInstance();
			sysout.info("NdMaxRows:"+com.adventnet.nba.engine.NbaEngine.ndMaxRows);
            nbaengi.build();
            nbaengi.start();
            isNbaStarted=true;
			}
        }
        catch(Exception e)
        {
           // A failure in build or start leaves isNbaStarted unchanged, so the caller gets back
           // whatever value the flag held before.
           e.printStackTrace(); 
        }
        return isNbaStarted;
	}
	
	public static boolean isNbaEngineRunning(){
		return isNbaStarted;
	}
    
    public static boolean isNbaAddOnEnabled(){
        boolean isNetFlowNBAAvailable = LicenseFrameWorkAPI.getInstance().isNetFlowNBAAvailable();
        return isNetFlowNBAAvailable;
    }
	
	/**
	 * Calls shutdown() and then unbuilds the listed catalogs. Because the return sits in the
	 * finally block, this method returns false on every path.
	 */
	public static boolean shutdownNbaEngine(){
		try
        {
        	String[] nbacatalogs=   { "com.adventnet.nba.meta.ResourceTypeCatalog", "com.adventnet.nba.meta.ResourceContextCatalog", "com.adventnet.nba.meta.ProblemClassCatalog", "com.adventnet.nba.meta.ProblemCatalog","com.adventnet.nba.meta.SeverityCatalog", "com.adventnet.nba.meta.StatusCatalog", "com.adventnet.nba.meta.DataKindcatalog", "com.adventnet.nba.meta.ParameterCatalog", "com.adventnet.nba.meta.RuleCatalog", "com.adventnet.nba.meta.WorkLoadCatalog", "com.adventnet.nba.meta.FilterCatalog", "com.adventnet.netflow.nba.meta.ProtocolCatalog", "com.adventnet.netflow.nba.meta.ApplicationCatalog", "com.adventnet.netflow.nba.meta.TcpFlagsCatalog", "com.adventnet.netflow.nba.meta.AgentMetricCatalog"} ;
            NbaEngine.getInstance().shutdown();
            NbaEngine.getInstance().unbuild(nbacatalogs);
        }
        catch(Exception e)
        {
           e.printStackTrace(); 
        }
        finally
        {
			isNbaStarted = false;
			return isNbaStarted;
        }
	}
	
	/**
	 * Uses stop() rather than shutdown(), and only when the flag says the engine is running.
	 * Otherwise it just clears the flag and returns false.
	 */
	public static boolean stopNbaEngine()
	{		
		if(isNbaEngineRunning())
		{
			try
			{
				String[] nbacatalogs=   { "com.adventnet.nba.meta.ResourceTypeCatalog", "com.adventnet.nba.meta.ResourceContextCatalog", "com.adventnet.nba.meta.ProblemClassCatalog", "com.adventnet.nba.meta.ProblemCatalog","com.adventnet.nba.meta.SeverityCatalog", "com.adventnet.nba.meta.StatusCatalog", "com.adventnet.nba.meta.DataKindCatalog", "com.adventnet.nba.meta.ParameterCatalog", "com.adventnet.nba.meta.RuleCatalog", "com.adventnet.nba.meta.WorkLoadCatalog", "com.adventnet.nba.meta.FilterCatalog", "com.adventnet.netflow.nba.meta.ProtocolCatalog", "com.adventnet.netflow.nba.meta.ApplicationCatalog", "com.adventnet.netflow.nba.meta.TcpFlagsCatalog", "com.adventnet.netflow.nba.meta.AgentMetricCatalog"} ;
				NbaEngine.getInstance().stop();
				NbaEngine.getInstance().unbuild(nbacatalogs);
			}
			catch(Exception e)
			{
			   e.printStackTrace(); 
			}
			finally
			{
				isNbaStarted = false;
				return isNbaStarted;
			}
		}
		else
		{
			isNbaStarted = false;
			return isNbaStarted;
		}
	}	
	
	/**
	 * The result comes from the engine's state after the attempt. If block() throws while the
	 * engine is already BLOCKED, this still returns true.
	 */
	public static boolean blockNbaEngine(){
		try
		{
            NbaEngine.getInstance().block();
		}
		catch(Exception e)
		{
           e.printStackTrace(); 
		}
		// state 3 means blocked
		if(NbaEngine.getInstance().getState() == NbaEngine.BLOCKED)
		return true;
		else
		return false;
	}
	
	
	/**
	 * Returns true only if the state is RUNNING after the call, whether or not Unblock() threw.
	 */
	public static boolean UnblockNbaEngine(){
		try
		{
            NbaEngine.getInstance().Unblock();
		}
		catch(Exception e)
		{
           e.printStackTrace(); 
		}
		// state 2 means running
		if(NbaEngine.getInstance().getState() == NbaEngine.RUNNING)
		return true;
		else
		return false;
	}
	
	public static boolean createSession(String sessionName){
		Object sess = NbaEngine.getInstance().generate(sessionName);
		// Success here means only that generate returned a non-null object.
		return (sess==null)?false:true;	
	}

	/**
	 * Works in this order: it returns true at once if the flag is already set, then requires the
	 * NBA add-on license, then honours isNBAShutdown the same way as the no-argument version. The
	 * returned value reports only the engine flag and not whether the session was created.
	 */
	public static boolean startNbaEngine(String sessionName){
		try {
            if(isNbaEngineRunning()) {
                sysout.info("NBA Engine already running.");
                return true;
            }

            if(isNbaAddOnEnabled()){
              NbaEngine nbaengi = NbaEngine.getInstance();
              //check shut down parameter in DB
             Parameter pram = ParameterCatalog.getInstance().get("isNBAShutdown");
             if(pram != null && !(pram.getValue().equalsIgnoreCase("false"))) {
                     sysout.info("NBA Engine shutdown");
             }
             else {
                nbaengi.build();
                nbaengi.start();
                isNbaStarted=true;                
             }
             
             // The session is requested even when the isNBAShutdown parameter kept the engine from
             // starting.
             boolean isCreated = createSession(sessionName);
             if(!isCreated){
                 sysout.info("NBA Session creation failed with session name"+sessionName);
             }
             else
                 sysout.info("-----------------NBA Engine Start Code Called.----------");
           }
           else
               sysout.info("NBA Addon license not found or expired");


		}
		catch(Exception e){
           e.printStackTrace(); 
        }
        return isNbaStarted;
	}

    public static void loadNBACtlgs()
    {
        NbaEngine.getInstance().build(alertnbactlgs);
    }

    public static void unloadNBACtlgs()
    {
        NbaEngine.getInstance().unbuild(alertnbactlgs);
    }
    /**
     * Returns null when either the ParameterCatalog instance or the ALLOWED_USER_ROLES parameter
     * is missing.
     */
    public static String getNbaUserRole(){
        ParameterCatalog pci = ParameterCatalog.getInstance();
        Parameter aurP = (pci==null) ? null : pci.get("ALLOWED_USER_ROLES");
        return (aurP ==null) ? null : aurP.getValue();  
    }
    
    public static void updateFlowInterfaceCatalog(){
        try{
        // The catalog class is resolved by name at run time. A missing class or a missing static
        // getInstance is printed and ignored.
        Class cls = Class.forName("com.adventnet.netflow.nba.meta.FlowInterfaceCatalog");
        Method met = cls.getMethod("getInstance");
        Catalog ctlg = (Catalog)met.invoke(null);
        ctlg.reinit();
        }catch(Exception ex){ex.printStackTrace();}
    }
    
    public static void updateFlowRouterCatalog(){
        // The router catalog is reinitialised before the interface catalog. One shared try covers
        // the loop, so a failure on the router catalog leaves the interface catalog unrefreshed.
        String[] catalogs = {"com.adventnet.netflow.nba.meta.FlowRouterCatalog","com.adventnet.netflow.nba.meta.FlowInterfaceCatalog"};
        try{
            for(int i=0;i<catalogs.length;i++){
              Class cls = Class.forName(catalogs[i]);
              Method met = cls.getMethod("getInstance");
              Catalog ctlg = (Catalog)met.invoke(null);
              ctlg.reinit();
            }
        }catch(Exception ex){ex.printStackTrace();}
    }
	
}
