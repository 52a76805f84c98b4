/*
 * Fills its public static fields once, when the class loads, from RelationalAPI's JDBC URL and
 * properties. The first access therefore needs RelationalAPI to be ready.
 */
package com.adventnet.netflow.dbutils;

import com.adventnet.db.api.RelationalAPI;

/**
 * The product database's server and login (from conf/database_params.conf), for the SQL Server
 * bulk-copy tool.
 */
public class NFADBDetails
{
	public static String serverName;

	/**
	 * Appended to serverName as it is, so it carries its own separator.
	 */
	public static String instanceName = null;

	public static String dbPort;

	public static boolean isWinAuthType = false;

	public static String dbUsername;

	public static String dbPassword;

	static {
		RelationalAPI api = RelationalAPI.getInstance();
		// jdbc:<driver>://<server>:<port>...
		String url = api.getDBUrl();
		String server = url.substring(url.indexOf("//") + 2).split("[/;?]")[0];
		int colon = server.lastIndexOf(':');
		serverName = colon < 0 ? server : server.substring(0, colon);
		// A URL without a port falls back to 1433.
		dbPort = colon < 0 ? "1433" : server.substring(colon + 1);
		dbUsername = api.getProperty("username");
		dbPassword = api.getProperty("password");
	}
}
