package com.adventnet.netflow.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Helpers that run the report and lookup SQL over JDBC.
 */
public class DBQueryUtil
{
	private static DBQueryUtil dbQueryUtil = null;

	public static synchronized DBQueryUtil getInstance()
	{
		if (dbQueryUtil == null) {
			dbQueryUtil = new DBQueryUtil();
		}
		return dbQueryUtil;
	}

	/**
	 * Binds the values to the statement's placeholders in order.
	 */
	public void setStmtValues(Connection conn, PreparedStatement stmt, List<Long> values) throws SQLException
	{
		for (int i = 0; i < values.size(); i++) {
			stmt.setLong(i + 1, values.get(i));
		}
	}
}
