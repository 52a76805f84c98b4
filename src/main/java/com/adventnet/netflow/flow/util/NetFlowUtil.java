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
}
