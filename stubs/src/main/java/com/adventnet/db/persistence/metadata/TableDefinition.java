/*
 * Stand-in for the persistence framework's table definition: the columns of one table in their
 * order, its primary key and its sequence-filled columns, read from the database catalog.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableDefinition
{
	private final String tableName;
	private final List<String> columns = new ArrayList<String>();
	private final List<String> primaryKey = new ArrayList<String>();
	private final Map<String, String> sequences = new LinkedHashMap<String, String>();

	public TableDefinition(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	/** Upper-case column names in table order. */
	public List<String> getColumnNames()
	{
		return columns;
	}

	public List<String> getPrimaryKey()
	{
		return primaryKey;
	}

	/** Upper-case column name to the sequence that fills it. */
	public Map<String, String> getSequences()
	{
		return sequences;
	}
}
