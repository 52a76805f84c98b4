/*
 * Stand-in for the persistence framework's MetaDataUtil: table definitions read from the
 * PostgreSQL catalog of the product database and kept once found.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil
{
	private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<String, TableDefinition>();

	/** The definition of the table, or null when the database has no such table. */
	public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException
	{
		String key = tableName.toLowerCase();
		TableDefinition def = DEFINITIONS.get(key);
		if (def != null) {
			return def;
		}
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			def = new TableDefinition(tableName);
			try (PreparedStatement ps = conn.prepareStatement("select column_name, column_default from information_schema.columns where table_schema = current_schema() and table_name = ? order by ordinal_position")) {
				ps.setString(1, key);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						String col = rs.getString(1).toUpperCase();
						def.getColumnNames().add(col);
						String dflt = rs.getString(2);
						if (dflt != null && dflt.startsWith("nextval('")) {
							def.getSequences().put(col, dflt.substring(9, dflt.indexOf('\'', 9)));
						}
					}
				}
			}
			if (def.getColumnNames().isEmpty()) {
				return null;
			}
			try (PreparedStatement ps = conn.prepareStatement("select a.attname from pg_index i join pg_attribute a on a.attrelid = i.indrelid and a.attnum = any(i.indkey) where i.indrelid = to_regclass(?) and i.indisprimary")) {
				ps.setString(1, key);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						def.getPrimaryKey().add(rs.getString(1).toUpperCase());
					}
				}
			}
		} catch (Exception e) {
			throw new MetaDataException("cannot read the definition of " + tableName, e);
		}
		DEFINITIONS.put(key, def);
		return def;
	}
}
