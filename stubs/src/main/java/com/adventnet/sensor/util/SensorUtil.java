/*
 * Stand-in for the host's sensor module (the probes it places on the network), not rebuilt: this
 * host has no sensors, so there is none to initialise.
 */
package com.adventnet.sensor.util;

import java.util.logging.Logger;

public class SensorUtil
{
	private static SensorUtil sensorUtil = null;

	public static synchronized SensorUtil getInstance()
	{
		if (sensorUtil == null) {
			sensorUtil = new SensorUtil();
		}
		return sensorUtil;
	}

	public void initialize(Boolean coldStart) throws Exception
	{
		Logger.getLogger("com.adventnet.sensor").info("no sensors to initialise (cold start " + coldStart + ")");
	}
}
