/*
 * Stand-in for the host's RelationalAPI: hands out JDBC connections to the product database
 * named in ${server.home}/conf/database_params.conf (keys url, username, password). The system
 * property "database.url" replaces the url (the tests point it at their own database).
 */
package com.adventnet.db.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class RelationalAPI
{
	private static RelationalAPI relApi = null;
	private Properties dbProps = null;

	public static synchronized RelationalAPI getInstance()
	{
		if (relApi == null) {
			relApi = new RelationalAPI();
		}
		return relApi;
	}

	private synchronized Properties getDBProps()
	{
		if (dbProps == null) {
			Properties props = new Properties();
			File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "database_params.conf");
			try (InputStream in = new FileInputStream(conf)) {
				props.load(in);
			} catch (Exception e) {
				throw new IllegalStateException("cannot read " + conf, e);
			}
			dbProps = props;
		}
		return dbProps;
	}

	public String getProperty(String key)
	{
		return getDBProps().getProperty(key);
	}

	public String getDBUrl()
	{
		return System.getProperty("database.url", getDBProps().getProperty("url"));
	}

	public Connection getConnection() throws SQLException
	{
		Properties props = getDBProps();
		return DriverManager.getConnection(getDBUrl(), props.getProperty("username"), props.getProperty("password", ""));
	}
}
