/* Stand-in for the persistence framework's DataObject: rows of one or more tables. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

public interface DataObject
{
	void addRow(Row row);

	void updateRow(Row row);

	/** An iterator whose remove() deletes the row at the next update of this object. */
	Iterator getRows(String tableName) throws DataAccessException;

	Iterator getRows(String tableName, Criteria criteria);

	Row getRow(String tableName);

	Row getRow(String tableName, Criteria criteria);

	Row getFirstRow(String tableName);

	boolean containsTable(String tableName);

	boolean isEmpty();

	int size(String tableName);
}
