/* Stand-in for the switch-port mapper's store of switches. */
package com.adventnet.netutils.spm.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SPMUtil
{
	/** The switches added, name by address. */
	public static Map<String, String> switches = new ConcurrentHashMap<String, String>();

	/** The name of the switch at the address, or null when it isn't added. */
	public static String getSwitchName(String ipAddress, String given)
	{
		return switches.get(ipAddress);
	}
}
