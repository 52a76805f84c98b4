package com.adventnet.netflow.flow.util;

/**
 * The central utility of the flow code: settings and helpers shared by the collector, writers
 * and reports.
 */
public class NetFlowUtil
{
	/**
	 * The UDP ports the collector listens on, a comma list.
	 */
	public static String NETFLOW_LISTENER_PORT = "9996";

	/**
	 * The locale the resource bundles are loaded in.
	 */
	public static String Localevalue = "en_US";

	// issue 4 (WAAS reports): the single instance, the cold-start flag and the server's start time.
	private static NetFlowUtil netFlowUtil = null;

	/**
	 * True while the service runs on a database it filled at this start.
	 */
	public static Boolean coldStart = Boolean.valueOf(false);

	private long serverStartTime = 0;

	public static synchronized NetFlowUtil getInstance()
	{
		if (netFlowUtil == null) {
			netFlowUtil = new NetFlowUtil();
		}
		return netFlowUtil;
	}

	public static boolean isColdStart(String product)
	{
		return coldStart.booleanValue();
	}

	public long getServerStartTime()
	{
		return serverStartTime;
	}
}
