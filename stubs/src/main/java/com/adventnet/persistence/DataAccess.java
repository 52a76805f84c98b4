/*
 * Stand-in for the persistence framework's DataAccess: runs the select, insert, update and
 * delete SQL that the query objects and data objects stand for over JDBC, on the product
 * database of RelationalAPI. The credential secrets it writes are encrypted in the database
 * (pgp_sym_encrypt under PersistenceInitializer.getCredentialKey()).
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataAccess
{
	private static final Set<String> ENCRYPTED = Set.of("SNMPCREDENTIALDETAILS.READCOMMUNITY", "SNMPCREDENTIALDETAILS.WRITECOMMUNITY",
			"COMMONCREDENTIAL.PASSWORD", "SNMPV3CREDENTIALDETAILS.AUTHPASSWORD", "SNMPV3CREDENTIALDETAILS.PRIVPASSWORD");

	private static final Persistence PERSISTENCE = new Persistence() {
		public DataObject constructDataObject()
		{
			return DataAccess.constructDataObject();
		}

		public DataObject get(SelectQuery query) throws DataAccessException
		{
			return DataAccess.get(query);
		}

		public DataObject add(DataObject dataObject) throws DataAccessException
		{
			return DataAccess.add(dataObject);
		}

		public DataObject update(DataObject dataObject) throws DataAccessException
		{
			return DataAccess.update(dataObject);
		}

		public int update(UpdateQuery query) throws DataAccessException
		{
			return DataAccess.update(query);
		}

		public int delete(Criteria criteria) throws DataAccessException
		{
			return DataAccess.delete(criteria);
		}
	};

	/** The persistence facade that works through this class. */
	public static Persistence getPersistence()
	{
		return PERSISTENCE;
	}

	public static DataObject constructDataObject()
	{
		return new WritableDataObject();
	}

	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(new Table(tableName));
		query.addSelectColumn(new Column(tableName, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	public static DataObject get(SelectQuery query) throws DataAccessException
	{
		Map<String, String> aliases = new LinkedHashMap<String, String>();
		String base = query.getBaseTable().getTableName();
		aliases.put(base.toUpperCase(), base);
		StringBuilder from = new StringBuilder(" FROM ").append(base);
		List<Object> params = new ArrayList<Object>();
		for (Join join : query.getJoins()) {
			aliases.put(join.getJoinAlias().toUpperCase(), join.getJoinTable());
			join.toSQL(from, params);
		}
		List<Column> wanted = query.getSelectColumns();
		// no column, or a "*" of no table, selects every column of every table
		if (wanted.isEmpty() || wanted.get(0).getTableAlias() == null) {
			wanted = new ArrayList<Column>();
			for (String alias : aliases.keySet()) {
				wanted.add(new Column(alias, "*"));
			}
		}
		List<String[]> selected = new ArrayList<String[]>();
		StringBuilder sql = new StringBuilder("SELECT ");
		for (Column col : wanted) {
			String alias = col.getTableAlias();
			List<String> names = new ArrayList<String>();
			if ("*".equals(col.getColumnName())) {
				names.addAll(definition(aliases.getOrDefault(alias.toUpperCase(), alias)).getColumnNames());
			} else {
				names.add(col.getColumnName().toUpperCase());
			}
			for (String name : names) {
				sql.append(selected.isEmpty() ? "" : ", ").append(alias).append('.').append(name);
				selected.add(new String[] {alias.toUpperCase(), name});
			}
		}
		sql.append(from);
		if (query.getCriteria() != null) {
			sql.append(" WHERE ");
			query.getCriteria().toSQL(sql, params);
		}
		WritableDataObject dataObject = new WritableDataObject();
		Map<String, Map<List<Object>, Row>> found = new LinkedHashMap<String, Map<List<Object>, Row>>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(conn, sql.toString(), params); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				Map<String, Map<String, Object>> byAlias = new LinkedHashMap<String, Map<String, Object>>();
				for (int i = 0; i < selected.size(); i++) {
					byAlias.computeIfAbsent(selected.get(i)[0], k -> new LinkedHashMap<String, Object>()).put(selected.get(i)[1], rs.getObject(i + 1));
				}
				for (Map.Entry<String, Map<String, Object>> e : byAlias.entrySet()) {
					Map<String, Object> values = e.getValue();
					if (values.values().stream().allMatch(v -> v == null)) {
						continue;
					}
					String table = aliases.getOrDefault(e.getKey(), e.getKey());
					List<Object> key = rowKey(definition(table), values);
					found.computeIfAbsent(table, k -> new LinkedHashMap<List<Object>, Row>()).putIfAbsent(key, new Row(table, values));
				}
			}
		} catch (SQLException ex) {
			throw new DataAccessException("query failed: " + sql, ex);
		}
		for (Map<List<Object>, Row> rows : found.values()) {
			for (Row row : rows.values()) {
				dataObject.addFetchedRow(row);
			}
		}
		return dataObject;
	}

	public static DataObject add(DataObject dataObject) throws DataAccessException
	{
		return update(dataObject);
	}

	/** Stores the rows added, updated and removed since the object was fetched or stored. */
	public static DataObject update(DataObject dataObject) throws DataAccessException
	{
		WritableDataObject dobj = (WritableDataObject) dataObject;
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			conn.setAutoCommit(false);
			try {
				for (Row row : dobj.deleted) {
					List<Object> params = new ArrayList<Object>();
					String where = keyCondition(row, params);
					execute(conn, "DELETE FROM " + row.getTableName() + " WHERE " + where, params);
				}
				for (Row row : dobj.added) {
					StringBuilder cols = new StringBuilder();
					StringBuilder marks = new StringBuilder();
					List<Object> params = new ArrayList<Object>();
					for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
						cols.append(params.isEmpty() ? "" : ", ").append(e.getKey());
						marks.append(params.isEmpty() ? "" : ", ").append(mark(row.getTableName(), e.getKey(), e.getValue(), params));
					}
					execute(conn, "INSERT INTO " + row.getTableName() + " (" + cols + ") VALUES (" + marks + ")", params);
				}
				for (Row row : dobj.updated) {
					StringBuilder set = new StringBuilder();
					List<Object> params = new ArrayList<Object>();
					for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
						set.append(params.isEmpty() ? "" : ", ").append(e.getKey()).append(" = ").append(mark(row.getTableName(), e.getKey(), e.getValue(), params));
					}
					String where = keyCondition(row, params);
					execute(conn, "UPDATE " + row.getTableName() + " SET " + set + " WHERE " + where, params);
				}
				conn.commit();
			} catch (SQLException ex) {
				conn.rollback();
				throw ex;
			}
		} catch (SQLException ex) {
			throw new DataAccessException("update failed: " + ex.getMessage(), ex);
		}
		dobj.clearChanges();
		return dobj;
	}

	public static int update(UpdateQuery query) throws DataAccessException
	{
		StringBuilder sql = new StringBuilder("UPDATE ").append(query.getTableName()).append(" SET ");
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
			sql.append(params.isEmpty() ? "" : ", ").append(e.getKey()).append(" = ").append(mark(query.getTableName(), e.getKey(), e.getValue(), params));
		}
		if (query.getCriteria() != null) {
			sql.append(" WHERE ");
			query.getCriteria().toSQL(sql, params);
		}
		return run(sql.toString(), params);
	}

	public static int delete(Criteria criteria) throws DataAccessException
	{
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(criteria.getColumn().getTableAlias()).append(" WHERE ");
		List<Object> params = new ArrayList<Object>();
		criteria.toSQL(sql, params);
		return run(sql.toString(), params);
	}

	/** Creates table <template>_<instanceId> with the columns, keys and indexes of the template. */
	public static void createTableInstance(String template, String instanceId, Object props) throws DataAccessException
	{
		run("CREATE TABLE IF NOT EXISTS " + template + "_" + instanceId + " (LIKE " + template + " INCLUDING ALL)", new ArrayList<Object>());
	}

	/** The placeholder of a value written to the column, its parameters added: a secret is encrypted. */
	private static String mark(String table, String column, Object value, List<Object> params) throws DataAccessException
	{
		params.add(value);
		if (value == null || !ENCRYPTED.contains((table + "." + column).toUpperCase())) {
			return "?";
		}
		try {
			params.add(PersistenceInitializer.getCredentialKey());
		} catch (Exception ex) {
			throw new DataAccessException("no credential key: " + ex.getMessage(), ex);
		}
		return "pgp_sym_encrypt(?, ?, 'cipher-algo=aes256')";
	}

	private static TableDefinition definition(String tableName) throws DataAccessException
	{
		try {
			TableDefinition def = MetaDataUtil.getTableDefinitionByName(tableName);
			if (def == null) {
				throw new DataAccessException("no table " + tableName, null);
			}
			return def;
		} catch (com.adventnet.db.persistence.metadata.MetaDataException ex) {
			throw new DataAccessException(ex.getMessage(), ex);
		}
	}

	private static List<Object> rowKey(TableDefinition def, Map<String, Object> values)
	{
		List<Object> key = new ArrayList<Object>();
		if (!def.getPrimaryKey().isEmpty() && values.keySet().containsAll(def.getPrimaryKey())) {
			for (String col : def.getPrimaryKey()) {
				key.add(values.get(col));
			}
		} else {
			key.addAll(values.values());
		}
		return key;
	}

	/** The WHERE text that finds the stored row: its primary key, or all its values without one. */
	private static String keyCondition(Row row, List<Object> params) throws DataAccessException
	{
		List<String> keyCols = definition(row.getTableName()).getPrimaryKey();
		if (keyCols.isEmpty()) {
			keyCols = new ArrayList<String>(row.getValues().keySet());
		}
		StringBuilder where = new StringBuilder();
		for (String col : keyCols) {
			where.append(where.length() == 0 ? "" : " AND ");
			Object value = row.get(col);
			if (value == null) {
				where.append(col).append(" IS NULL");
			} else {
				where.append(col).append(" = ?");
				params.add(value);
			}
		}
		return where.toString();
	}

	private static PreparedStatement prepare(Connection conn, String sql, List<Object> params) throws SQLException
	{
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}

	private static int execute(Connection conn, String sql, List<Object> params) throws SQLException
	{
		try (PreparedStatement ps = prepare(conn, sql, params)) {
			return ps.executeUpdate();
		}
	}

	private static int run(String sql, List<Object> params) throws DataAccessException
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			return execute(conn, sql, params);
		} catch (SQLException ex) {
			throw new DataAccessException("statement failed: " + sql, ex);
		}
	}
}
