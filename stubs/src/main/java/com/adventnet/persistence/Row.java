/*
 * Stand-in for the persistence framework's Row: the values of one row of a table, by column name
 * or by 1-based column position. A new row takes the next value of each sequence-filled column
 * at once, so the caller can read its id before the row is stored; the first new row of a table
 * in a run moves its sequences past the ids stored (such as rows a data migration brought).
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Row
{
	private static final Set<String> SEQUENCES_MOVED = new HashSet<String>();
	private final String tableName;
	private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

	public Row(String tableName)
	{
		this.tableName = tableName;
		TableDefinition def = definition();
		if (def == null || def.getSequences().isEmpty()) {
			return;
		}
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
			moveSequences(def);
			for (Map.Entry<String, String> seq : def.getSequences().entrySet()) {
				try (ResultSet rs = st.executeQuery("select nextval('" + seq.getValue() + "')")) {
					rs.next();
					values.put(seq.getKey(), rs.getLong(1));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot generate the ids of " + tableName, e);
		}
	}

	private static synchronized void moveSequences(TableDefinition def) throws PersistenceException
	{
		if (SEQUENCES_MOVED.add(def.getTableName().toLowerCase())) {
			SequenceGeneratorRepository.initGeneratorValues(def);
		}
	}

	Row(String tableName, Map<String, Object> fetched)
	{
		this.tableName = tableName;
		values.putAll(fetched);
	}

	public String getTableName()
	{
		return tableName;
	}

	public Object get(String column)
	{
		return values.get(column.toUpperCase());
	}

	public Object get(int index)
	{
		return get(columnAt(index));
	}

	public void set(String column, Object value)
	{
		values.put(column.toUpperCase(), value);
	}

	public void set(int index, Object value)
	{
		set(columnAt(index), value);
	}

	/** The values set or fetched, by upper-case column name. */
	public Map<String, Object> getValues()
	{
		return values;
	}

	TableDefinition definition()
	{
		try {
			return MetaDataUtil.getTableDefinitionByName(tableName);
		} catch (Exception e) {
			return null;
		}
	}

	private String columnAt(int index)
	{
		TableDefinition def = definition();
		if (def == null || index < 1 || index > def.getColumnNames().size()) {
			throw new IllegalArgumentException("no column " + index + " in " + tableName);
		}
		return def.getColumnNames().get(index - 1);
	}

	public String toString()
	{
		return tableName + values;
	}
}
