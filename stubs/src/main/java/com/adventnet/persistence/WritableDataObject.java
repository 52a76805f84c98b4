/*
 * Stand-in for the persistence framework's DataObject implementation. Besides the rows it keeps
 * what changed since it was fetched or last stored: rows added, rows updated and rows removed.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject
{
	private final Map<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
	final List<Row> added = new ArrayList<Row>();
	final List<Row> updated = new ArrayList<Row>();
	final List<Row> deleted = new ArrayList<Row>();

	private List<Row> rows(String tableName)
	{
		List<Row> rows = tables.get(tableName.toUpperCase());
		return rows == null ? new ArrayList<Row>() : rows;
	}

	/** Adds a fetched row, which is not written again. */
	void addFetchedRow(Row row)
	{
		tables.computeIfAbsent(row.getTableName().toUpperCase(), k -> new ArrayList<Row>()).add(row);
	}

	/** Forgets the changes once they are stored. */
	void clearChanges()
	{
		added.clear();
		updated.clear();
		deleted.clear();
	}

	public void addRow(Row row)
	{
		addFetchedRow(row);
		added.add(row);
	}

	public void updateRow(Row row)
	{
		List<Row> rows = rows(row.getTableName());
		if (!rows.contains(row)) {
			addFetchedRow(row);
		}
		if (!added.contains(row) && !updated.contains(row)) {
			updated.add(row);
		}
	}

	public Iterator getRows(String tableName)
	{
		return getRows(tableName, null);
	}

	public Iterator getRows(String tableName, final Criteria criteria)
	{
		final List<Row> rows = rows(tableName);
		final List<Row> matching = new ArrayList<Row>();
		for (Row row : rows) {
			if (criteria == null || criteria.matches(row)) {
				matching.add(row);
			}
		}
		return new Iterator() {
			private int next = 0;

			public boolean hasNext()
			{
				return next < matching.size();
			}

			public Object next()
			{
				return matching.get(next++);
			}

			public void remove()
			{
				Row row = matching.get(next - 1);
				rows.remove(row);
				updated.remove(row);
				if (!added.remove(row)) {
					deleted.add(row);
				}
			}
		};
	}

	public Row getRow(String tableName)
	{
		return getFirstRow(tableName);
	}

	public Row getRow(String tableName, Criteria criteria)
	{
		Iterator it = getRows(tableName, criteria);
		return it.hasNext() ? (Row) it.next() : null;
	}

	public Row getFirstRow(String tableName)
	{
		List<Row> rows = rows(tableName);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public boolean containsTable(String tableName)
	{
		return !rows(tableName).isEmpty();
	}

	public boolean isEmpty()
	{
		for (List<Row> rows : tables.values()) {
			if (!rows.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public int size(String tableName)
	{
		return rows(tableName).size();
	}

	public String toString()
	{
		return tables.toString();
	}
}
