/* Stand-in for the query framework's SelectQueryImpl. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
	private final Table baseTable;
	private final List<Join> joins = new ArrayList<Join>();
	private final List<Column> selectColumns = new ArrayList<Column>();
	private Criteria criteria = null;

	public SelectQueryImpl(Table baseTable)
	{
		this.baseTable = baseTable;
	}

	public void addSelectColumn(Column column)
	{
		selectColumns.add(column);
	}

	public void addJoin(Join join)
	{
		joins.add(join);
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public Criteria getCriteria()
	{
		return criteria;
	}

	public Table getBaseTable()
	{
		return baseTable;
	}

	public List<Join> getJoins()
	{
		return joins;
	}

	public List<Column> getSelectColumns()
	{
		return selectColumns;
	}
}
