/*
 * Stand-in for the host's device synchronisation: the devices a module asks the host to manage
 * are queued (and logged); getQueuedDevices answers what was queued.
 */
package com.manageengine.opmanager.server.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class DeviceSynchHandler
{
	private static DeviceSynchHandler handler = null;
	private final List<HashMap> queue = Collections.synchronizedList(new ArrayList<HashMap>());

	public static synchronized DeviceSynchHandler getInstance()
	{
		if (handler == null) {
			handler = new DeviceSynchHandler();
		}
		return handler;
	}

	/** A device map: module, ipAddress, id, name, credentialID, and vendor and type when known. */
	public void addDeviceInQueue(HashMap deviceMap)
	{
		queue.add(deviceMap);
		Logger.getLogger("com.adventnet.me.opmanager").info("device queued for the host: " + deviceMap);
	}

	public List<HashMap> getQueuedDevices()
	{
		return queue;
	}
}
