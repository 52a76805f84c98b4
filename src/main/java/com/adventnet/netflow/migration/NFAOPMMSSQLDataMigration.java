/*
 * Copies table rows from a source SQL Server database to a destination one and sets up encryption
 * objects on the destination. The entry points set the inherited static driver name and MSSQL
 * flag, then hand off to the inherited loadAllData. loadData can copy a table's SeqGenState row
 * first. It then checks that the table exists on the source, reads its rows and writes them
 * through a bracket-quoted INSERT built from the result set's column names, in batches of 500.
 * createMasterKeyAndCertificate makes sure the destination has a database master key before it
 * creates the certificate.
 */
package com.adventnet.netflow.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Data migration for MSSQL databases.
 */
public class NFAOPMMSSQLDataMigration extends NFAOPMPGSQLDataMigration {
	public static ShareFile sf;
	/**
	 * The logger is looked up by StatusLogger's class name, so these messages go to the same
	 * logger as that class.
	 */
	private static final Logger LOG = Logger.getLogger(StatusLogger.class.getName());

	public void handleDataMigration(String[] args, ShareFile sFile)throws Exception {
		driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		isMSSQL = true;
		loadAllData(args, sFile);
	}

	/**
	 * Command-line counterpart of handleDataMigration; it passes the static sf field as the share
	 * argument.
	 */
	public static void main(String[] args) throws Exception {
		driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		isMSSQL = true;
		NFAOPMMSSQLDataMigration test = new NFAOPMMSSQLDataMigration();
		
		test.loadAllData(args,sf);
		
	}

	public void loadData(Connection oriConn, Connection dstConn, String table, String selQry, String seqName,
			boolean updateSeQ, Statement stmtOrg, Statement stmtDst) throws Exception {
		ResultSet rsori = null;
		PreparedStatement ps = null;
		try {
			if (updateSeQ && seqName != null) {
				// The delete runs first so the copied row replaces any destination row for this
				// sequence instead of sitting beside it.
				try (PreparedStatement seqDel = dstConn.prepareStatement(" delete from SeqGenState where SEQNAME = ?")) {
					seqDel.setString(1, seqName);
					seqDel.executeUpdate();
				}
				try (PreparedStatement seqSel = oriConn.prepareStatement("select * from SeqGenState where SEQNAME = ?");
						PreparedStatement seqIns = dstConn.prepareStatement("insert into SeqGenState values (?,?)")) {
					seqSel.setString(1, seqName);
					rsori = seqSel.executeQuery();
					while (rsori.next()) {
						seqIns.setString(1, rsori.getString(1));
						seqIns.setString(2, rsori.getString(2));
						seqIns.executeUpdate();
						LOG.log(Level.INFO, "<<<<<<<<============" + table + " SeqGenValue:: "+ rsori.getString(2) + "===>>>>>>>>" );	
					}
					// This result set is closed here because rsori is reassigned below, and the
					// finally block closes only the last one.
					rsori.close();
				}
			}
			boolean tableExists;
			// xtype 'U' limits the match to user tables; if the table is missing on the source,
			// nothing is copied and nothing is logged.
			try (PreparedStatement tblChk = oriConn.prepareStatement("select * from sysobjects where name=? and xtype='U'")) {
				tblChk.setString(1, table);
				try (ResultSet rsTbl = tblChk.executeQuery()) {
					tableExists = rsTbl.next();
				}
			}
			if (tableExists) {				
				selQry = (selQry == null) ? "select * from " + quoteName(table) : selQry;
				rsori = stmtOrg.executeQuery(selQry);

				// An empty source table prepares no INSERT and only logs that migration is over.
				if (rsori.next()) {
					// The column names come from the select's metadata, so a custom selQry decides
					// which columns are copied, and each must exist under the same name in the
					// destination table.
					List<String> ColumnNameList = getColumnNamesForInsert(rsori.getMetaData());
					List<String> quotedColumns = new LinkedList<>();
					for (String columnName : ColumnNameList) {
						quotedColumns.add(quoteName(columnName));
					}
					String sqlForInsertQuery = getSQLForInsertQuery(quoteName(table),quotedColumns);
					LOG.log(Level.INFO, "<<<<<<<<============Table :: " + table + "==> InsertQuery SQL======" + sqlForInsertQuery + "=>>>>>>>>" );
					ps = dstConn.prepareStatement(sqlForInsertQuery);

					long batchCount = 0; 
					long batchSize = 500; 
					Object ColumnValue;
					Map<String, Object> allColumnValues = new HashMap<String, Object>();

					// Preparing data to be inserted into the dstConn database
					do {
						long index = 1; 
						for (String columnName : ColumnNameList) {
							// Reading each column value of the current row
							ColumnValue = rsori.getObject(columnName);
							allColumnValues.put(columnName, ColumnValue);
						}
						// Setting the above values for the insert statement
						for (String columnName : ColumnNameList) {
							// JDBC parameters are 1-based and follow ColumnNameList order, which
							// matches the column order in the generated INSERT.
							ps.setObject((int) index, allColumnValues.get(columnName));
							index++;
						}
						// Adding the batch for insertion on each iteration 
						ps.addBatch();
						batchCount++;
						allColumnValues.clear();
						// For 1234 rows, batches run at rows 500 and 1000, and the remaining 234
						// go in the flush after the loop.
						if (batchSize==batchCount) {
							// Batch count is incremented each time after adding the prepared statement to the batch
							ps.executeBatch();
							batchCount = 0;
						}
					} while (rsori.next());
					if (batchCount > 0) {
						ps.executeBatch();
						// If count of the prepared statement is less than 500 and greater than zero ,executing the batch 
					}
				}
				LOG.log(Level.INFO, "<<<<<<<<============Table :: "+table+"==> Migration over=======>>>>>>>>");
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.log(Level.WARNING, "<<<<<<<<============Exception has occured while loading table:: "+table+"=========>>>>>>>>" + e.getMessage());
			// The exception is rethrown after logging, so a failed table stops the caller instead
			// of being skipped.
			throw e;
		} finally {
			try {
				if(ps != null) {ps.close();}
				if (rsori != null) {rsori.close();}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static String quoteName(String name) {
		// Doubling a closing bracket escapes it inside a bracketed identifier, so a]b becomes
		// [a]]b].
		return "[" + name.replace("]", "]]") + "]";
	}

	public static List<String> getColumnNamesForInsert(ResultSetMetaData metaData) throws SQLException {
		List<String> columnName = new LinkedList<>();
		for (int index = 1; index <= metaData.getColumnCount(); index++) {
			columnName.add(metaData.getColumnName(index));
		}
		return columnName;
	}

	/**
	 * With table [T] and columns [a],[b], this gives "INSERT INTO [T]([a],[b]) VALUES (?,?)". The
	 * placeholders are added in the same loop as the names, so their counts always match.
	 */
	public static String getSQLForInsertQuery(String tableName, List<String> columnNames) throws SQLException {
		StringBuilder buffer = new StringBuilder(100);
		buffer.append("INSERT INTO " + tableName + "(");
		StringBuilder valueBuffer = new StringBuilder(30);
		Iterator<String> iterator = columnNames.iterator();
		while (iterator.hasNext()) {
			buffer.append(iterator.next());
			valueBuffer.append("?");
			if (iterator.hasNext()) {
				buffer.append(",");
				valueBuffer.append(",");
			}
		}
		buffer.append(") VALUES (");
		buffer.append(valueBuffer.toString());
		buffer.append(")");
		return buffer.toString();
	}

	public String getDropQuery(String tblName) {
		// The IF EXISTS guard makes the drop a no-op when sysobjects lists no user table by that
		// name.
		String dropQry = "IF  EXISTS (select * from sysobjects where name='" + tblName + "' and xtype='U') drop table "
				+ tblName;
		return dropQry;
	}

	/*
	 * Creates the database master key and the NFARADIUSCER certificate on the
	 * destination database if they don't exist yet.
	 */
	public void createMasterKeyAndCertificate(Statement stmtDst) {
		ResultSet rs = null;
		try {
			// Certificate creation without its own password protects the private key with the
			// database master key, so that key is checked and created first.
			rs = stmtDst.executeQuery("select * from sys.symmetric_keys where name = '##MS_DatabaseMasterKey##'");
			if (!rs.next()) {
				// A random password for each database; the server's service master key opens the key.
				stmtDst.execute("CREATE MASTER KEY ENCRYPTION BY PASSWORD = '" + UUID.randomUUID() + "'");
			}
			rs.close();
			rs = stmtDst.executeQuery("select * from sys.certificates where name = 'NFARADIUSCER'");
			if (!rs.next()) {
				stmtDst.execute("CREATE CERTIFICATE NFARADIUSCER  WITH SUBJECT = 'RadiusSettings'");
			}
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(rs != null){rs.close();}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
