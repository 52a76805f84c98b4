/*
 * Loads one temporary data file into a database table by one of three routes. VW loads go to
 * VWEngine after the tables named in the array are optimized. When dbType is 0, loads go through
 * DBDumpUtil between optional drop-index and create-index queries. Any other dbType loads through
 * an external bcp process built by MssqlBcpWriter. Load failures propagate to the caller.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.help.HelpUtil;
import com.adventnet.netflow.utils.DBDumpUtil;
import com.adventnet.netflow.vectorwise.VWEngine;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 
 * Raw data load into respective Tables
 */
public class RawDataLoadQuery {
	/**
	 * Fetched once when the class is initialised and shared by every VW load.
	 */
	private static VWEngine vwEngine = null;

	static {
		vwEngine = VWEngine.getInstance();
	}

	private static RawDataLoadQuery rawDataLoadQuery = null;

	private RawDataLoadQuery() {

	}

	/**
	 * The first check skips the lock once the instance exists, and the second check under the
	 * class lock stops two threads from each creating one.
	 */
	public static RawDataLoadQuery getInstance() {
		if (rawDataLoadQuery != null) {
			return rawDataLoadQuery;
		}
		synchronized (RawDataLoadQuery.class) {
			if (rawDataLoadQuery == null) {
				rawDataLoadQuery = new RawDataLoadQuery();
			}
		}
		return rawDataLoadQuery;
	}

	public void loadTable(File tmpFile, String tblName, String routIP, String[] indexQryArr,
			String errorLog, boolean isVWDB) throws Exception {
		if (isVWDB) {
			loadVWTable(tmpFile, tblName, routIP, indexQryArr);
		} else {
			String filePath = tmpFile.getCanonicalPath();
			// Backslashes become forward slashes, so C:\data\r.csv becomes C:/data/r.csv before
			// the path reaches either loader.
			filePath = filePath.replace('\\', '/');
			// dbType 0 is PostgreSQL, anything else is loaded through MSSQL bcp
			if (NetFlowUtil.dbType == 0) {
				if (indexQryArr != null) {
					// A non-null array must hold at least two elements, or indexing throws before
					// any load starts.
					loadPgsqlTable(filePath, tblName, routIP, indexQryArr[0], indexQryArr[1]);
				} else {
					loadPgsqlTable(filePath, tblName, routIP, null, null);
				}
			} else {
				loadMSSqlTable(filePath, tblName, errorLog);
			}
		}
	}

	private void loadPgsqlTable(String filePath, String tblName, String routIP, String dropIndexQry,
			String createIndexQry) throws SQLException {

		Connection con = null;
		Statement stmt = null;
		try {
			con = RelationalAPI.getInstance().getConnection();
			stmt = con.createStatement();
			if (dropIndexQry != null) {
				stmt.executeUpdate(dropIndexQry);
			}
			// The file is loaded as comma-delimited text between the index drop and the re-create,
			// when both queries are given.
			DBDumpUtil.getInstance().loadPSqlTable(filePath, tblName, ",", con, null, null);// NO I18N
			if (createIndexQry != null) {
				stmt.executeUpdate(createIndexQry);
			}

		} finally {
			// Close failures are only printed, so an exception from the load itself still reaches
			// the caller.
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void loadMSSqlTable(String filePath, String tableName, String errorLog) throws Exception {
		Process bcpWriteProcess = null;
		try {
			ProcessBuilder pb = MssqlBcpWriter.getInstance().getProcessBuilderForBCP(filePath,
					tableName, null, null, null,
					FileConstants.LOGS_DIR + Thread.currentThread().getName() + "_" + errorLog, false, false);// NO I18N
			bcpWriteProcess = pb.start();
			MssqlBcpWriter.getInstance().printProcess(bcpWriteProcess);
			// Blocks until bcp ends. A non-zero exit status is treated as a failed load.
			int exitStatus = bcpWriteProcess.waitFor();
			if (exitStatus != 0) {
				throw new Exception("bcp exited with status " + exitStatus);// NO I18N
			}
		} catch (Exception e) {
			e.printStackTrace();
			HelpUtil.getInstance().addErrorMessageToBcp(e.getMessage());
			throw e;
		}
	}

	private void vwOptimizeDB(String[] previousTableNameArr) {
		if (previousTableNameArr == null || previousTableNameArr.length < 1) {
			return;
		}
		for (String tableName : previousTableNameArr) {
			vwEngine.optimizeDB(tableName);
		}
	}

	private void loadVWTable(File tmpFile, String tblName, String routIP,
			String[] previousTableNameArr) {
		vwOptimizeDB(previousTableNameArr);
		vwEngine.executeVWLoad(tmpFile, tblName, routIP);
	}

}
