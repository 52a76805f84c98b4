/*
 * Stand-in for the host's SNMP helper. The host keeps per-device SNMP v3 key tables; this
 * stand-in keeps none (v3 requests go without authentication), so there is nothing to rebuild.
 */
package com.adventnet.me.opmanager.server.snmp;

public class OPMSNMPUtils
{
	public static void reCreateV3TablesForDevice(String ip, Long moId)
	{
	}
}
