/*
 * Plain data holder for one flow exporter, with public fields that callers fill. The SNMP defaults
 * are port 161, a 5-second timeout and one retry. NetFlowWriter reads isWLCRouter to send a
 * controller's flows to the WLC table.
 */
package com.adventnet.netflow.flow.util;

import com.manageengine.opmanager.server.util.SNMPV3Credential;
import java.util.Hashtable;


/**
 * A flow exporting device: its id, address and SNMP settings.
 */
public class Router
{
	public long id;

	public String ipAddress;

	public String community;

	public long snmpPort = 161;

	/**
	 * Set when the device is reached with SNMP v3.
	 */
	public SNMPV3Credential v3Credential = null;

	public boolean snmpSupported = false;

	/**
	 * Seconds.
	 */
	public long snmpTimeout = 5;

	public long snmpRetries = 1;

	/**
	 * The device's interfaces: ifIndex (Long) to interface id (Long).
	 */
	public Hashtable ifHash = new Hashtable();
    public long flowType = 0;
    /**
     * False by default, so a Router counts as an ordinary exporter until a caller sets it.
     */
    public boolean isWLCrouter = false;

    public boolean isWLCRouter()
    {
        return isWLCrouter;
    }

    /**
     * A wireless LAN controller's access points: AP key (String) to interface id (Long).
     */
    public Hashtable apHash = new Hashtable();
}
