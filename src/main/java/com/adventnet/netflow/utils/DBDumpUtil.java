/*
 * Streams text files into and out of PostgreSQL tables with the driver's CopyManager, building
 * each COPY statement from the arguments; it works only on connections that unwrap to
 * PGConnection.
 */
package com.adventnet.netflow.utils;

import java.io.FileReader;
import java.io.IOException;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;

import org.postgresql.PGConnection;

/**
 * Bulk copies between delimited text files and PostgreSQL tables (COPY over the given
 * connection).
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
     * Loads every line of the file into the table (or into the listed columns), the fields split
     * by the delimiter; nullStr, when given, is the text that stands for NULL.
     */
    public void loadPSqlTable(String file, String table, String delimiter, Connection conn, String columns, String nullStr) throws SQLException
    {
        // With table Flows, delimiter ',', no columns and no nullStr this builds COPY Flows FROM
        // STDIN WITH (FORMAT text, DELIMITER ','); the NULL clause is added only when nullStr is
        // given.
        String sql = "COPY " + table + (columns == null ? "" : " (" + columns + ")") + " FROM STDIN WITH (FORMAT text, DELIMITER '" + delimiter + "'" + (nullStr == null ? "" : ", NULL '" + nullStr + "'") + ")";
        try (Reader in = new FileReader(file)) {
            conn.unwrap(PGConnection.class).getCopyAPI().copyIn(sql, in);
        } catch (IOException e) {
            // Read errors, from opening the file or during the copy, come back as SQLException, so
            // callers handle one type.
            throw new SQLException("Unable to read " + file, e);
        }
    }

    /**
     * Writes the table's rows (or the listed columns) to the file, one line a row.
     */
    public void copyPSqlTableToFile(String file, String table, String delimiter, Connection conn, String columns) throws Exception
    {
        String sql = "COPY " + table + (columns == null ? "" : " (" + columns + ")") + " TO STDOUT WITH (FORMAT text, DELIMITER '" + delimiter + "')";
        // FileWriter replaces an existing file; in text format PostgreSQL writes NULLs as \N.
        try (Writer out = new FileWriter(file)) {
            conn.unwrap(PGConnection.class).getCopyAPI().copyOut(sql, out);
        }
    }
}
