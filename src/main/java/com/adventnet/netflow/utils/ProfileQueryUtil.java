/*
 * Writes user-defined applications into ApplicationNames through the persistence layer.
 * addApplication matches each entry against stored rows by protocol, ports and addresses, updates
 * a match or builds a new row keyed by the map key, and saves everything in one persistence update
 * at the end. getMaxID gives the next id a caller can use as such a key. APP_COLUMNS ties each
 * column to its map key, and value() types a value by its position in that array.
 */
package com.adventnet.netflow.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adds the user-defined applications (ApplicationNames) of the profile pages.
 */
public class ProfileQueryUtil
{
	private static final Logger LOGGER = Logger.getLogger(ProfileQueryUtil.class.getName());
	private static ProfileQueryUtil profileQueryUtil = null;

	/** ApplicationNames columns, with the keys of addApplication's maps that fill them. */
	private static final String[][] APP_COLUMNS = {{"PROT_ID", "ProtID"}, {"PORT", "SPortNo"}, {"END_PORT", "EPortNo"}, {"IP_ADDRESS", "IPAddress"}, {"IP_NETWORK", "IPNetwork"}, {"IP_START_ADDRESS", "IPStartAddr"}, {"IP_END_ADDRESS", "IPEndAddr"}, {"IP_NETMASK", "IPNetMask"}, {"APP_NAME", "AppName"}, {"APP_TYPE", "AppType"}};

	public static synchronized ProfileQueryUtil getInstance()
	{
		if (profileQueryUtil == null) {
			profileQueryUtil = new ProfileQueryUtil();
		}
		return profileQueryUtil;
	}

	/**
	 * The next free id of the column: its largest value plus one, or 1 for an empty table.
	 */
	public Long getMaxID(String tableName, String columnName) throws SQLException
	{
		// The table and column names go into the SQL text as given. MAX over an empty table is
		// NULL, which getLong reads as 0, giving 1; e.g. a largest id of 41 gives 42.
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT MAX(" + columnName + ") FROM " + tableName)) {
			rs.next();
			return rs.getLong(1) + 1;
		}
	}

	/**
	 * Stores the applications, keyed by id; each map's keys carry the id as suffix (AppName_10).
	 * An application whose protocol, ports and addresses are already stored takes the new name and
	 * type in place. False when the rows could not be stored.
	 */
	public boolean addApplication(LinkedHashMap<String, Map<String, String>> appList)
	{
		try {
			Persistence persistence = NetFlowPersistenceRemote.getPersistence();
			DataObject appDO = persistence.constructDataObject();
			for (Map.Entry<String, Map<String, String>> app : appList.entrySet()) {
				// The key must be a decimal number: it becomes APP_ID through Long.valueOf and
				// suffixes every property key, e.g. key 10 reads ProtID_10 and AppName_10.
				String id = app.getKey();
				Map<String, String> props = app.getValue();
				SelectQuery query = new SelectQueryImpl(new Table("ApplicationNames"));
				query.addSelectColumn(new Column("ApplicationNames", "*"));
				Criteria criteria = null;
				// Only the first eight APP_COLUMNS entries form the match, leaving out name and
				// type, so a renamed application updates its stored row.
				for (int i = 0; i < 8; i++) {
					// A missing numeric property makes Long.valueOf(null) throw
					// NumberFormatException, which ends the whole call with false before anything
					// is saved.
					Criteria c = new Criteria(new Column("ApplicationNames", APP_COLUMNS[i][0]), value(i, props.get(APP_COLUMNS[i][1] + "_" + id)), 0);
					criteria = criteria == null ? c : criteria.and(c);
				}
				query.setCriteria(criteria);
				// When several rows match, only the first is updated.
				Row row = persistence.get(query).getFirstRow("ApplicationNames");
				boolean stored = row != null;
				if (!stored) {
					row = new Row("ApplicationNames");
					// A new row takes the map key as APP_ID; a matched row keeps its own id, and
					// the key is not used for it.
					row.set("APP_ID", Long.valueOf(id));
				}
				for (int i = 0; i < APP_COLUMNS.length; i++) {
					row.set(APP_COLUMNS[i][0], value(i, props.get(APP_COLUMNS[i][1] + "_" + id)));
				}
				if (stored) {
					appDO.updateRow(row);
				} else {
					appDO.addRow(row);
				}
			}
			// All adds and updates reach the store in this one call after the loop, so an
			// exception in the loop leaves the store untouched.
			persistence.update(appDO);
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Could not add the applications " + appList.keySet(), e);
			return false;
		}
	}

	/** The numeric columns (protocol, ports, type) as Long, the others as text. */
	private static Object value(int column, String value)
	{
		// Indices 0 to 2 and 9 are PROT_ID, PORT, END_PORT and APP_TYPE; reordering APP_COLUMNS
		// changes which values become Long.
		return column < 3 || column == 9 ? Long.valueOf(value) : value;
	}
}
