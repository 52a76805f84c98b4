/* Stand-in for the query framework's UpdateQueryImpl. */
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery
{
	private final String tableName;
	private final Map<String, Object> updateColumns = new LinkedHashMap<String, Object>();
	private Criteria criteria = null;

	public UpdateQueryImpl(String tableName)
	{
		this.tableName = tableName;
	}

	public void setUpdateColumn(String column, Object value)
	{
		updateColumns.put(column, value);
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public Criteria getCriteria()
	{
		return criteria;
	}

	public String getTableName()
	{
		return tableName;
	}

	public Map<String, Object> getUpdateColumns()
	{
		return updateColumns;
	}
}
