/*
 * Stand-in for the host's device synchronisation queue, through which the flow module hands its
 * devices to the host's inventory: the host has no inventory here, so a queued device is logged
 * and counted as known (OpManagerDBUtil.switchRouterMap).
 */
package com.manageengine.opmanager.server.util;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;

import java.util.HashMap;
import java.util.logging.Logger;

public class DeviceSynchHandler
{
	private static DeviceSynchHandler handler = null;

	public static synchronized DeviceSynchHandler getInstance()
	{
		if (handler == null) {
			handler = new DeviceSynchHandler();
		}
		return handler;
	}

	public void addDeviceInQueue(String ipAddress, String module, Long id)
	{
		HashMap device = new HashMap();
		device.put("ipAddress", ipAddress);
		device.put("module", module);
		device.put("id", id);
		addDeviceInQueue(device);
	}

	/** The device's keys: module, ipAddress, id, name, credentialID, vendor, type. */
	public void addDeviceInQueue(HashMap device)
	{
		OpManagerDBUtil.switchRouterMap.put(device.get("ipAddress"), device);
		Logger.getLogger("com.adventnet.me.opmanager").info("device queued for the host: " + device);
	}
}
