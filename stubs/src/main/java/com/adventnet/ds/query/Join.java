/* Stand-in for the query framework's Join: the joined table, its alias and the ON condition. */
package com.adventnet.ds.query;

import java.util.List;

public class Join
{
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final String baseAlias;
	private final String joinTable;
	private final String joinAlias;
	private final Criteria criteria;
	private final String[] baseColumns;
	private final String[] joinColumns;
	private final int joinType;

	public Join(String baseTable, String joinTable, Criteria criteria, int joinType)
	{
		this(baseTable, baseTable, joinTable, joinTable, criteria, joinType);
	}

	public Join(String baseTable, String baseAlias, String joinTable, String joinAlias, Criteria criteria, int joinType)
	{
		this.baseAlias = baseAlias;
		this.joinTable = joinTable;
		this.joinAlias = joinAlias;
		this.criteria = criteria;
		this.baseColumns = null;
		this.joinColumns = null;
		this.joinType = joinType;
	}

	public Join(String baseTable, String joinTable, String[] baseColumns, String[] joinColumns, int joinType)
	{
		this.baseAlias = baseTable;
		this.joinTable = joinTable;
		this.joinAlias = joinTable;
		this.criteria = null;
		this.baseColumns = baseColumns;
		this.joinColumns = joinColumns;
		this.joinType = joinType;
	}

	public String getJoinTable()
	{
		return joinTable;
	}

	public String getJoinAlias()
	{
		return joinAlias;
	}

	public void toSQL(StringBuilder sql, List<Object> params)
	{
		sql.append(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
		sql.append(joinTable).append(' ').append(joinAlias).append(" ON ");
		if (criteria != null) {
			criteria.toSQL(sql, params);
			return;
		}
		for (int i = 0; i < baseColumns.length; i++) {
			if (i > 0) {
				sql.append(" AND ");
			}
			sql.append(baseAlias).append('.').append(baseColumns[i]).append(" = ").append(joinAlias).append('.').append(joinColumns[i]);
		}
	}
}
