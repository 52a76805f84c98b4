package com.adventnet.netflow.utils;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Bulk loads of text files into the database.
 */
public class DBDumpUtil
{
	private static DBDumpUtil dbDumpUtil = null;

	public static synchronized DBDumpUtil getInstance()
	{
		if (dbDumpUtil == null) {
			dbDumpUtil = new DBDumpUtil();
		}
		return dbDumpUtil;
	}

	/**
	 * Loads a delimited text file into a PostgreSQL table with COPY. columns (a comma list of the
	 * file's columns) and nullString (the text that stands for NULL) may be null.
	 */
	public void loadPSqlTable(String filePath, String tableName, String delimiter, Connection con, String columns, String nullString) throws Exception
	{
		String sql = "COPY " + tableName + (columns != null ? " (" + columns + ")" : "") + " FROM STDIN WITH DELIMITER '" + delimiter + "'" + (nullString != null ? " NULL '" + nullString + "'" : "");
		try (Reader in = Files.newBufferedReader(Paths.get(filePath), StandardCharsets.UTF_8)) {
			new CopyManager(con.unwrap(BaseConnection.class)).copyIn(sql, in);
		}
	}
}
