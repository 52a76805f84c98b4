/*
 * Loads one monitoring product's stored configuration in two queries. The first finds the
 * NFA_AppMonitoring row for PRODUCT_NAME. The second reads every NFA_AppMonitoringProps row with
 * the same SERVICE_ID and folds them into a name-to-value map. The row's URL and key and that map
 * are then combined into an AppMonitoringServiceModel.
 */
package com.adventnet.netflow.appmonitoring.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.netflow.appmonitoring.AppMonitoringConstants;
import com.adventnet.netflow.appmonitoring.model.AppMonitoringServiceModel;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the stored monitoring servers (NFA_AppMonitoring) and their properties
 * (NFA_AppMonitoringProps).
 */
public class AppMonitoringDao {
	private static AppMonitoringDao instance = null;

	public static synchronized AppMonitoringDao getInstance() {
		if (instance == null) {
			instance = new AppMonitoringDao();
		}
		return instance;
	}

	/**
	 * The stored server of the product, or null when none is stored.
	 */
	public AppMonitoringServiceModel getAppMonitoringSerivce(String productName) throws Exception {
		String table = AppMonitoringConstants.APPMONITORING_TABLE_NAME;
		String propsTable = AppMonitoringConstants.APPMONITORING_PROPS_TABLE_NAME;
		SelectQuery query = new SelectQueryImpl(new Table(table));
		query.addSelectColumn(new Column(table, "*"));
		query.setCriteria(new Criteria(new Column(table, "PRODUCT_NAME"), productName, 0));
		// Only the first matching row is used; any further rows with the same product name are
		// ignored.
		Row row = NetFlowPersistenceRemote.getPersistence().get(query).getFirstRow(table);
		if (row == null) {
			return null;
		}
		SelectQuery propsQuery = new SelectQueryImpl(new Table(propsTable));
		propsQuery.addSelectColumn(new Column(propsTable, "*"));
		// SERVICE_ID links the properties to the server row, so the second query runs only once a
		// server row has been found.
		propsQuery.setCriteria(new Criteria(new Column(propsTable, "SERVICE_ID"), row.get("SERVICE_ID"), 0));
		DataObject propsDO = NetFlowPersistenceRemote.getPersistence().get(propsQuery);
		Map<String, String> props = new HashMap<String, String>();
		Iterator it = propsDO.getRows(propsTable);
		while (it.hasNext()) {
			Row prop = (Row) it.next();
			// For a repeated PROP_NAME, the value the iterator yields last wins, because put
			// overwrites.
			props.put((String) prop.get("PROP_NAME"), (String) prop.get("PROP_VALUE"));
		}
		// The model is given the product name that was passed in, not a stored column value.
		return new AppMonitoringServiceModel(productName, (String) row.get("SERVER_URL"), (String) row.get("API_KEY"), props);
	}
}
