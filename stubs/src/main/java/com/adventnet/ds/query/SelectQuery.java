/* Stand-in for the query framework's SelectQuery. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery
{
	void addSelectColumn(Column column);

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	Table getBaseTable();

	List<Join> getJoins();

	List<Column> getSelectColumns();
}
