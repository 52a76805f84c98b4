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

	/**
	 * The product database: 0 PostgreSQL, 1 SQL Server, 2 MySQL.
	 */
	public static int dbType = 0;

	/**
	 * The SQL function that turns a stored address into its text.
	 */
	public static String INET_NTOA = "INET_NTOA";

	/**
	 * The switch ports the collectors of a central server have added to the port mapper.
	 */
	public static long spmCumulativeCount = 0;
}
