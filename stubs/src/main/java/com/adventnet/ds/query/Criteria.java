/*
 * Stand-in for the query framework's Criteria: a comparison of a column with a value (or with
 * another column), joined with others by and(). It renders itself as SQL with bind values and can
 * test a row held in memory.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Criteria
{
	private final Column column;
	private final Object value;
	private final int comparator;
	private final List<Criteria> andList = new ArrayList<Criteria>();

	public Criteria(Column column, Object value, int comparator)
	{
		if (comparator != QueryConstants.EQUAL && comparator != QueryConstants.IN) {
			throw new IllegalArgumentException("unsupported comparator " + comparator);
		}
		this.column = column;
		this.value = value;
		this.comparator = comparator;
	}

	public Criteria and(Criteria other)
	{
		Criteria joined = new Criteria(column, value, comparator);
		joined.andList.addAll(andList);
		joined.andList.add(other);
		return joined;
	}

	public Criteria and(Column col, Object val, int comp)
	{
		return and(new Criteria(col, val, comp));
	}

	public Column getColumn()
	{
		return column;
	}

	/** Appends the condition to sql, and its bind values to params. */
	public void toSQL(StringBuilder sql, List<Object> params)
	{
		sql.append('(');
		sql.append(column.getTableAlias()).append('.').append(column.getColumnName());
		if (value instanceof Column) {
			Column other = (Column) value;
			sql.append(" = ").append(other.getTableAlias()).append('.').append(other.getColumnName());
		} else if (comparator == QueryConstants.IN) {
			List<Object> values = values();
			if (values.isEmpty()) {
				sql.append(" IS NULL AND 1 = 0");
			} else {
				sql.append(" IN (");
				for (int i = 0; i < values.size(); i++) {
					sql.append(i == 0 ? "?" : ", ?");
					params.add(values.get(i));
				}
				sql.append(')');
			}
		} else if (value == null) {
			sql.append(" IS NULL");
		} else {
			sql.append(" = ?");
			params.add(value);
		}
		for (Criteria c : andList) {
			sql.append(" AND ");
			c.toSQL(sql, params);
		}
		sql.append(')');
	}

	/** Whether a row of the column's table meets the criteria (conditions on other tables pass). */
	public boolean matches(Row row)
	{
		if (column.getTableAlias().equalsIgnoreCase(row.getTableName())) {
			Object rowValue = row.get(column.getColumnName());
			boolean ok;
			if (value instanceof Column) {
				ok = same(rowValue, row.get(((Column) value).getColumnName()));
			} else if (comparator == QueryConstants.IN) {
				ok = false;
				for (Object v : values()) {
					ok = ok || same(rowValue, v);
				}
			} else {
				ok = same(rowValue, value);
			}
			if (!ok) {
				return false;
			}
		}
		for (Criteria c : andList) {
			if (!c.matches(row)) {
				return false;
			}
		}
		return true;
	}

	private List<Object> values()
	{
		List<Object> values = new ArrayList<Object>();
		if (value instanceof Collection) {
			values.addAll((Collection) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				values.add(Array.get(value, i));
			}
		} else {
			values.add(value);
		}
		return values;
	}

	private static boolean same(Object a, Object b)
	{
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		return String.valueOf(a).equals(String.valueOf(b));
	}
}
