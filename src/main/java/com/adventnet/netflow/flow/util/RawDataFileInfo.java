/*
 * Carries one temporary data file together with what RawDataLoader needs to load it into a table:
 * router identity, target table, bcp error log name, the index query array and the database flag.
 * The public constructor sets every field, and no setters exist, so the values are only read after
 * that.
 */
package com.adventnet.netflow.flow.util;

import java.io.File;
import java.util.Arrays;

/**
 * Information related to the File that should be loaded to RawTable
 */
public class RawDataFileInfo {

	private Long routerID = null;
	private String routerIP = null;
	private String tableName = null;
	private String errorLog = null;
	/**
	 * Its meaning depends on isVWDB. For PostgreSQL, element 0 is a drop-index query and element 1
	 * a create-index query; for the VW path, each element is a table name to optimize. The array
	 * is stored and returned by reference.
	 */
	private String[] indexQryArr = null;
	private boolean isVWDB = false;
	private File tmpFile = null;

	@SuppressWarnings("unused")
	private RawDataFileInfo() {

	}

	public RawDataFileInfo(Long routerID, String routerIP, String tableName, File tmpFile,
			String[] indexQryArr, String errorLog, boolean isVWDB) {
		this.routerID = routerID;
		this.routerIP = routerIP;
		this.tableName = tableName;
		this.errorLog = errorLog;
		this.indexQryArr = indexQryArr;
		this.isVWDB = isVWDB;
		this.tmpFile = tmpFile;
	}

	public Long getRouterID() {
		return routerID;
	}

	public String getRouterIP() {
		return routerIP;
	}

	public String getTableName() {
		return tableName;
	}

	public String getErrorLog() {
		return errorLog;
	}

	public String[] getIndexQryArr() {
		return indexQryArr;
	}

	public boolean isVWDB() {
		return isVWDB;
	}

	public File getTmpFile() {
		return tmpFile;
	}

	/**
	 * Arrays.toString prints the contents of the query array, or "null" when it is null.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RawDataFileInfo [routerID=").append(routerID).append(", routerIP=")
				.append(routerIP).append(", tableName=").append(tableName);
		builder.append(", errorLog=").append(errorLog).append(", indexQryArr=")
				.append(Arrays.toString(indexQryArr)).append(", isVWDB=").append(isVWDB);
		builder.append(", tmpFile=").append(tmpFile).append("]");
		return builder.toString();
	}

}
