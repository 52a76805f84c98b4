package com.adventnet.netflow.flow.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings of the flow code kept beside NetFlowUtil.
 */
public class NetFlowExtendedUtil
{
	/**
	 * Router id to the management IP that SNMP requests to the router go to.
	 */
	public static Map<Long, String> ridVsmip = new ConcurrentHashMap<Long, String>();
}
