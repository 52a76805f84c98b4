package com.adventnet.netflow.ipgrp;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Receives the requests from the clients and handles them by invoking the appropriate module.
 * This is singleton by each subApp, in this case ipgrp
 * 
**/

public class SubAppApi
{

 private static SubAppApi subApp = null;

 private Logger nflogger = null;

    private  HashMap hm ;
    
      static
    {
        // Built at class load, so getInstance never returns null.
        subApp = new SubAppApi();
    }
    
    
    private SubAppApi() 
    {
     nflogger = Logger.getLogger("com.adventnet.netflow");
     hm = new HashMap();
    }
    
    public static SubAppApi getInstance()
    {
        return subApp;
    }

    /**
     * To get the nf-logger for this IpGroup SubApp.
    */
    public Logger getLogger()
    {
        return nflogger;
    }

    public void setLogger(Logger nflogger)
    {
        // A null logger is ignored, keeping the current one.
        if(nflogger != null)
        {
        this.nflogger = nflogger; 
        }
    }

    /**
     * To get the IpGroup Session stored under the given id.
     */
    public IpGroupSession getSession(long id)
    {
        IpGroupSession ipGses=null;
    		 // The id is boxed to Long, matching keys stored by setSession; returns null when
    		 // absent.
    		 if(!(hm.isEmpty())&&hm.containsKey(id))
   			 ipGses = (IpGroupSession)this.hm.get(id);
   		return ipGses;
		
    }
    
    /**
     * To set the IpGroup Session.
     */
    public void setSession(long id,IpGroupSession ipGses)
  	{
  		// A null session is ignored, so an existing entry is never cleared.
  		if(ipGses != null)
  		{
  			hm.put(id,ipGses);
  		}
  	}
    
    /**
     * To prepare or build the IpGroup Session Objects.
     */
    public IpGroupSession buildSession(long ctgy)
    {
        // Only categories 0 and 1 build a session; others get null.
        if(ctgy >= 0 && ctgy <= 1)
        {
        IpGroupSession ipGses = new IpGroupSession(ctgy);
        ipGses.setLogger(nflogger);
        ipGses.build(false,true);
        return ipGses;
        }
        return null;
    }

}
