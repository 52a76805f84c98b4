/*
 * Gathers the product database's connection settings into a Vector in a fixed order, from
 * RelationalAPI and the dbType system property, through one shared instance.
 */
package com.adventnet.netflow.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The product database's JDBC settings, for the SNMP API's v3 user store.
 */
public class ConnectionResource
{
	private static ConnectionResource connectionResource = null;

	public static synchronized ConnectionResource getInstance()
	{
		if (connectionResource == null) {
			connectionResource = new ConnectionResource();
		}
		return connectionResource;
	}

	/**
	 * [0] the database type, [1] the JDBC url, [2] the driver class, [3] the user, [4] the password.
	 */
	public Vector getConnection() throws SQLException
	{
		RelationalAPI api = RelationalAPI.getInstance();
		Vector params = new Vector();
		// null when the dbType property is unset.
		params.add(System.getProperty("dbType"));
		params.add(api.getDBUrl());
		// The driver class is found by asking DriverManager which registered driver accepts the
		// URL; when none does, SQLException goes to the caller.
		params.add(DriverManager.getDriver(api.getDBUrl()).getClass().getName());
		params.add(api.getProperty("username"));
		params.add(api.getProperty("password"));
		return params;
	}
}
