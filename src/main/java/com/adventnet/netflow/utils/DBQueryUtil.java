/*
 * Runs SQL with optional bound parameters on either the product database or the VWEngine
 * connection, each call opening and closing its own connection and statement. Most helpers log a
 * failure and return an empty, partial or null result instead of throwing; executePreparedStmt and
 * getResultQosHierApp let exceptions through. getResult feeds getResultQosHierApp, which folds its
 * flat rows into a nested tree.
 */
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
		// JDBC placeholders count from 1; a null element throws on unboxing.
		for (int i = 0; i < values.size(); i++) {
			stmt.setLong(i + 1, values.get(i));
		}
	}

	/**
	 * Binds the values, of any type, to the placeholders in order.
	 */
	private void bind(PreparedStatement stmt, List params) throws SQLException
	{
		// A null list binds nothing; setObject leaves the SQL type to the driver, from each
		// value's class.
		for (int i = 0; params != null && i < params.size(); i++) {
			stmt.setObject(i + 1, params.get(i));
		}
	}

	private Connection getConnection(boolean isVW) throws SQLException
	{
		// isVW picks the VWEngine connection; every caller closes the connection in its try block
		// either way.
		return isVW ? com.adventnet.netflow.vectorwise.VWEngine.getInstance().getVWConnection() : com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
	}

	/**
	 * The rows of a query of three number columns, each an ArrayList of three Longs.
	 */
	public java.util.Vector execQryForThreeLongCols(String sql, boolean isVW, java.util.LinkedList params)
	{
		java.util.Vector rows = new java.util.Vector();
		try (Connection conn = getConnection(isVW); PreparedStatement stmt = conn.prepareStatement(sql)) {
			bind(stmt, params);
			try (java.sql.ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					java.util.ArrayList row = new java.util.ArrayList();
					// getLong returns 0 for SQL NULL, so a NULL column shows as 0L.
					row.add(rs.getLong(1));
					row.add(rs.getLong(2));
					row.add(rs.getLong(3));
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			// On failure the rows read so far are returned; the result is never null.
			java.util.logging.Logger.getLogger("com.adventnet.netflow").log(java.util.logging.Level.SEVERE, "Query failed: " + sql, e);
		}
		return rows;
	}

	/**
	 * The first column of the first row as text; null when there is no row or the query fails.
	 */
	public String executeQueryForSingleValue(String sql, java.util.LinkedList params, boolean isVW)
	{
		try (Connection conn = getConnection(isVW); PreparedStatement stmt = conn.prepareStatement(sql)) {
			bind(stmt, params);
			try (java.sql.ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			java.util.logging.Logger.getLogger("com.adventnet.netflow").log(java.util.logging.Level.SEVERE, "Query failed: " + sql, e);
			return null;
		}
	}

	public String executeQueryForSingleValue(String sql, java.util.LinkedList params)
	{
		// Defaults to the product database.
		return executeQueryForSingleValue(sql, params, false);
	}

	/**
	 * Runs the statement on the product database; false when it fails.
	 */
	public boolean executeUpdate(String sql, java.util.LinkedList params)
	{
		try (Connection conn = getConnection(false); PreparedStatement stmt = conn.prepareStatement(sql)) {
			bind(stmt, params);
			// The affected-row count is discarded; only success or failure is reported.
			stmt.executeUpdate();
			return true;
		} catch (SQLException e) {
			java.util.logging.Logger.getLogger("com.adventnet.netflow").log(java.util.logging.Level.SEVERE, "Update failed: " + sql, e);
			return false;
		}
	}

	/**
	 * Runs the statement on the given connection (the one the caller holds, such as the VW one);
	 * the statement passed in is not used.
	 */
	public boolean executePreparedStmt(Connection conn, PreparedStatement stmt, String sql, java.util.LinkedList params) throws SQLException
	{
		// The connection stays open, left to the caller; a failure throws instead of being logged.
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			bind(ps, params);
			// Per JDBC, true when the first result is a result set, false for an update count or
			// none.
			return ps.execute();
		}
	}

	/**
	 * The rows of the query, each a Vector of its first colCount columns as text; the rows read so
	 * far when it fails.
	 */
	public java.util.Vector getResult(String sql, long colCount, boolean isVW, java.util.LinkedList params)
	{
		java.util.Vector rows = new java.util.Vector();
		try (Connection conn = getConnection(isVW); PreparedStatement stmt = conn.prepareStatement(sql)) {
			bind(stmt, params);
			try (java.sql.ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					java.util.Vector row = new java.util.Vector();
					// Columns come back as text through getString, null for SQL NULL; a colCount
					// beyond the query's columns fails the read and ends with the rows so far.
					for (int i = 1; i <= colCount; i++) {
						row.add(rs.getString(i));
					}
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			java.util.logging.Logger.getLogger("com.adventnet.netflow").log(java.util.logging.Level.SEVERE, "Query failed: " + sql, e);
		}
		return rows;
	}

	/**
	 * Adds to out the rows (bytes, policy, class, application, by policy and class) of the QoS
	 * query as a tree: one Vector a policy [policy, bytes, classes], one a class [class, bytes,
	 * applications], one an application [application, bytes]; bytes are the sums as text.
	 */
	public void getResultQosHierApp(String sql, long colCount, java.util.Vector out, boolean isVW, java.util.LinkedList params) throws Exception
	{
		java.util.Vector policy = null;
		java.util.Vector cls = null;
		// Groups only neighbouring rows, so the query must order by policy, then class; a policy
		// seen again later starts a second node.
		for (Object o : getResult(sql, colCount, isVW, params)) {
			java.util.Vector row = (java.util.Vector) o;
			// A null or non-numeric bytes column throws NumberFormatException, which leaves out
			// partly filled.
			long bytes = Long.parseLong((String) row.get(0));
			// A new policy also resets cls, so a class name repeated under another policy starts
			// its own node.
			if (policy == null || !policy.get(0).equals(row.get(1))) {
				policy = new java.util.Vector(java.util.Arrays.asList(row.get(1), "0", new java.util.Vector()));
				out.add(policy);
				cls = null;
			}
			if (cls == null || !cls.get(0).equals(row.get(2))) {
				cls = new java.util.Vector(java.util.Arrays.asList(row.get(2), "0", new java.util.Vector()));
				((java.util.Vector) policy.get(2)).add(cls);
			}
			((java.util.Vector) cls.get(2)).add(new java.util.Vector(java.util.Arrays.asList(row.get(3), row.get(0))));
			// Example: rows (100,P1,C1,A), (50,P1,C1,B), (30,P1,C2,A) give P1 with 180 over C1
			// with 150 [A 100, B 50] and C2 with 30 [A 30].
			cls.set(1, String.valueOf(Long.parseLong((String) cls.get(1)) + bytes));
			policy.set(1, String.valueOf(Long.parseLong((String) policy.get(1)) + bytes));
		}
	}
}
