package com.adventnet.netflow.flow.util;

import com.adventnet.netflow.dbutils.PortCheckerUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Keeps one lazily built port checker, which reads its ports from conf/server.xml on first use.
 */
public class NetFlowParamsHandler
{
 	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
 	private static NetFlowParamsHandler npUtil = null;
	private PortCheckerUtil portChker = null;
	
	/**
	 * NetFlow listener port.
	 */
	public static final String NETFLOW_SERVICE_NAME = "NETFLOW_LISTENER_PORT";
	
	/**
	 * Returns the instance of NetFlowParamsHandler.
	 */	
	public static NetFlowParamsHandler getInstance()
	{
		if( npUtil == null) {
			npUtil = new NetFlowParamsHandler();
		}
		return npUtil; 
	}
	
	/**
	 * Updates the ports in the given properties through the port checker
	 * (backed by conf/server.xml).
	 */
	public void updateSeverXML(Properties props)
	{
		if(portChker==null)
		{
			// The checker is built on the first call of any public method, so each method repeats
			// this check.
			createPortUtilInstance();
		}
		portChker.changePort(props,false);
	}
	
	/**
	 * Updates the NetFlow listener ports through the port checker.
	 * Ports already used by other processes (and not previously used by NetFlow)
	 * are skipped and returned as a comma separated string.
	 */
	public String updatePortXml(Properties props)
	{
		String occupied = "";
		
		if(portChker==null)
		{
			createPortUtilInstance();
		}
		
		String ports = props.getProperty(NETFLOW_SERVICE_NAME);
		String validPorts = "";
		boolean isFree = false;
		if(ports!=null)
		{	
			try
			{	
				String[] portarr = ports.split(",");
				long noofports = portarr.length;
				
				// These are the ports NetFlow listens on now. A requested port found here is kept
				// even when the checker reports it taken, because NetFlow itself may hold it.
				String oldports = NetFlowUtil.NETFLOW_LISTENER_PORT;
				String[] oldportarr = oldports.split(",");
				long noofoldports = oldportarr.length;
				boolean oldport;
				
				for(int i=0;i<noofports;i++)
				{
					// Only the requested entries are trimmed. The old list is compared untrimmed,
					// so "2055" matches an old "2055" but not " 2055".
					portarr[i] = portarr[i].trim();
					oldport=false;
					for(int j=0;j<noofoldports;j++)
					{
						if(oldportarr[j].equals(portarr[i]))
						{
							oldport=true;
							break;
						}
					}
					// A non-numeric entry throws here. The catch then returns the requested list and props are
					// left unchanged, because setProperty only runs after the loop.
					isFree = portChker.checkPortAvailability(Long.parseLong(portarr[i]),false);
				/*
				 * checks whether given port is free or not, if it not free checks whether it is pre-occupied port(already used by netflow)  
				 */
					if(isFree || oldport)
					{
						validPorts = validPorts + portarr[i] + ",";
					}
					else
					{
						occupied = occupied + portarr[i] + ",";
					}
				}
				if(!occupied.equals(""))
					occupied = occupied.substring(0,occupied.lastIndexOf(","));
				// If every port is occupied, nothing is written and props keep the requested list.
				if(!validPorts.equals(""))
				{
					validPorts = validPorts.substring(0,validPorts.lastIndexOf(","));
					System.out.println("validPorts="+validPorts);
					props.setProperty(NETFLOW_SERVICE_NAME,validPorts);
					portChker.changePort(props,false); 
				/*
				 * updates props with given validports
				 */
				}
				System.out.println("occupied="+occupied);
			}
			catch(Exception ex)
			{
				// A failure returns the requested list, so no port is reported as applied.
				occupied = ports;
				ex.printStackTrace();
			}	
		}
		return occupied;
	}
	
	public HashMap getWebServerPort()
	{
		if(portChker==null)
		{
			createPortUtilInstance();
		}
		return portChker.getWebServerPort();
	}
	
	public String getPort( String serviceName)
	{
		if(portChker==null)
		{
			createPortUtilInstance();
		}
		String port = portChker.getPort(serviceName,false);
		return port;
	}
		
	private void createPortUtilInstance()
	{
		if (portChker == null) {
			portChker = new PortCheckerUtil();
			// Resolves to <working dir>/../conf/server.xml, so the process must start in a
			// directory beside conf.
			String filePath = System.getProperty("user.dir");
        	filePath = filePath + File.separator + ".." + File.separator + "conf" + File.separator + "server.xml";
        	portChker.parseXml(filePath);
		}
	}	
}
