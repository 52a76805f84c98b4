/*
 * Persists parsed replies of WAAS Central Manager polls and serves them to the reports. dumpData
 * maps each action name to a table and writes every bean of a reply in one transaction. It writes
 * through insert, which reads the getters named by a *_PROPS array and upper-cases those names
 * into column names. The read methods build SQL with positional placeholders and run it through
 * select into maps keyed by upper-case column label; toBean then turns the maps back into beans.
 * Traffic and CPU rows live in 5Min, Hourly and Daily tables, and checkDataCrunching rolls one
 * table into the next.
 */
package com.adventnet.netflow.waas.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.netflow.waas.beans.WAASApplicationBean;
import com.adventnet.netflow.waas.beans.WAASConnectionStatsBean;
import com.adventnet.netflow.waas.beans.WAASCPUUtilBean;
import com.adventnet.netflow.waas.beans.WAASDeviceBean;
import com.adventnet.netflow.waas.beans.WAASDeviceDiskInfoBean;
import com.adventnet.netflow.waas.beans.WAASDeviceGroupBean;
import com.adventnet.netflow.waas.beans.WAASTrafficStatsBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores what a poll of a WAAS Central Manager brings back (the WAAS tables of conf/schema.sql)
 * and reads it back for the reports. Each bean property is stored in the column of the same
 * name.
 */
public class WAASQueryUtil {
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow.waas");
	private static WAASQueryUtil waasQueryUtil = null;
	/**
	 * The Z is quoted, so the pattern reads no zone from the text; getTimeStamp and
	 * getWAASDateFormat set UTC for this pattern explicitly.
	 */
	private static final String WAAS_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * Order matters: SEARCH_KEYS pairs with this array index by index. Id is left out because it
	 * is stored as the DEVICE_ID key.
	 */
	private static final String[] DEVICE_PROPS = {"Name", "HostName", "Ipaddress", "Location", "Macaddress", "Model", "Role", "SoftwareVersion", "Status", "Type"};
	/** The report's search keys, one for each column of DEVICE_PROPS that can be searched. */
	private static final String[] SEARCH_KEYS = {"searchName", null, "searchIP", "searchLoc", "searchMac", "searchModel", "searchRole", "searchVersion", "searchStatus", null};
	private static final String[] GROUP_PROPS = {"GroupName", "GroupType", "Description"};
	private static final String[] DISK_PROPS = {"Name", "Config", "Presence", "SerialNumber", "Size", "Status"};
	/**
	 * Order matters: the first two entries are times, the third the application and the last
	 * twelve the counters. checkDataCrunching takes the last twelve, and getTrafficResult sums
	 * from index 3.
	 */
	private static final String[] TRAFFIC_PROPS = {"Starttime", "Endtime", "Applicationname", "Compressedin", "Compressedout", "Uncompressedin", "Uncompressedout",
		"Passthroughpeerin", "Passthroughpeerout", "Passthroughpolicyin", "Passthroughpolicyout", "Passthroughoverloadin", "Passthroughoverloadout",
		"Passthroughintermediatein", "Passthroughintermediateout"};
	/**
	 * CpuUtil must stay last, because crunching averages only the last entry.
	 */
	private static final String[] CPU_PROPS = {"Starttime", "Endtime", "CpuUtil"};
	/**
	 * Stored after DEVICE_ID and POLLED_TIME, in this order.
	 */
	private static final String[] CONN_PROPS = {"Devicename", "Peername", "Srcip", "Srcport", "Dstip", "Dstport", "Appliedpolicy", "Compressratio", "Duration", "Originalbytes", "Optimizedbytes"};

	public static synchronized WAASQueryUtil getInstance() {
		if (waasQueryUtil == null) {
			waasQueryUtil = new WAASQueryUtil();
		}
		return waasQueryUtil;
	}

	/**
	 * Stores the beans one parsed reply holds. deviceID is the polled device, or for
	 * "getWAEsInGroup" the group. Traffic and CPU go to the 5Min, Hourly or Daily table by the
	 * frequency the reply gives (lasthour, lastday, lastmonth); a stored interval is replaced.
	 */
	public void dumpData(long deviceID, ArrayList beanList, String action) {
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			// One transaction per reply: commit is reached only when every bean is stored, so one
			// bad bean leaves the whole reply uncommitted, and the failure is logged.
			conn.setAutoCommit(false);
			// One poll time is shared by all connections of this reply.
			Timestamp polledTime = new Timestamp(System.currentTimeMillis());
			// Disks are deleted once, before the loop, so the stored set becomes exactly this
			// reply's disks; an empty reply leaves none.
			if (action.equalsIgnoreCase("getDiskInformation")) {
				update(conn, "DELETE FROM WAASDiskInfo WHERE DEVICE_ID = ?", new Object[]{deviceID});
			}
			for (int i = 0; i < beanList.size(); i++) {
				Object bean = beanList.get(i);
				if (action.equalsIgnoreCase("getWANInfo")) {
					// Delete then insert replaces the device by id; a non-numeric id throws and
					// aborts the whole reply.
					Long id = Long.valueOf(((WAASDeviceBean) bean).getId());
					update(conn, "DELETE FROM WAASDevice WHERE DEVICE_ID = ?", new Object[]{id});
					insert(conn, "WAASDevice", "DEVICE_ID", new Object[]{id}, bean, DEVICE_PROPS);
				} else if (action.equalsIgnoreCase("getDeviceGroups")) {
					Long id = Long.valueOf(((WAASDeviceGroupBean) bean).getId());
					update(conn, "DELETE FROM WAASDeviceGroup WHERE GROUP_ID = ?", new Object[]{id});
					insert(conn, "WAASDeviceGroup", "GROUP_ID", new Object[]{id}, bean, GROUP_PROPS);
				} else if (action.equalsIgnoreCase("getWAEsInGroup")) {
					// Membership rows are only ever added here; a pair that conflicts with a
					// stored row is skipped.
					update(conn, "INSERT INTO WAASGroupMember (GROUP_ID, DEVICE_ID) VALUES (?, ?) ON CONFLICT DO NOTHING",
							new Object[]{deviceID, Long.valueOf(((WAASDeviceBean) bean).getId())});
				} else if (action.equalsIgnoreCase("getDiskInformation")) {
					insert(conn, "WAASDiskInfo", "DEVICE_ID", new Object[]{deviceID}, bean, DISK_PROPS);
				} else if (action.equalsIgnoreCase("retrieveConnection")) {
					// Connections are appended on every poll and never replaced; reports select
					// them by POLLED_TIME.
					insert(conn, "WAASConnectionStats", "DEVICE_ID, POLLED_TIME", new Object[]{deviceID, polledTime}, bean, CONN_PROPS);
				} else if (action.equalsIgnoreCase("retreiveTrafficStats") || action.equalsIgnoreCase("retreiveAppTrafficStats")) {
					WAASTrafficStatsBean tBean = (WAASTrafficStatsBean) bean;
					// E.g. the frequency lastday writes to WAASTrafficHourly.
					String table = "WAASTraffic" + getTableSuffix(tBean.getFrequency());
					// Removing the row with the same device, application and UTC start first makes
					// a re-polled interval replace its row instead of adding a second one.
					update(conn, "DELETE FROM " + table + " WHERE DEVICE_ID = ? AND APPLICATIONNAME = ? AND STARTTIME = ?",
							new Object[]{deviceID, tBean.getApplicationname(), getTimeStamp(tBean.getStarttime(), WAAS_DATE_FORMAT)});
					insert(conn, table, "DEVICE_ID", new Object[]{deviceID}, bean, TRAFFIC_PROPS);
					// Every application seen in traffic is also recorded as a known application.
					update(conn, "INSERT INTO WAASApplication (APPNAME) VALUES (?) ON CONFLICT DO NOTHING", new Object[]{tBean.getApplicationname()});
				} else if (action.equalsIgnoreCase("retrieveCPUUtilization")) {
					WAASCPUUtilBean cBean = (WAASCPUUtilBean) bean;
					String table = "WAASCPUUtil" + getTableSuffix(cBean.getFrequency());
					update(conn, "DELETE FROM " + table + " WHERE DEVICE_ID = ? AND STARTTIME = ?",
							new Object[]{deviceID, getTimeStamp(cBean.getStarttime(), WAAS_DATE_FORMAT)});
					insert(conn, table, "DEVICE_ID", new Object[]{deviceID}, bean, CPU_PROPS);
				} else if (action.equalsIgnoreCase("getMonitoredApplications")) {
					update(conn, "INSERT INTO WAASApplication (APPNAME) VALUES (?) ON CONFLICT DO NOTHING", new Object[]{((WAASApplicationBean) bean).getAppName()});
				}
			}
			// Actions not listed above store nothing, and the commit still runs.
			conn.commit();
		} catch (Exception ee) {
			nfLogger.log(Level.WARNING, "could not store the WAAS data of " + action + " for " + deviceID, ee);
		}
	}

	private String getTableSuffix(String frequency) {
		// Anything else, including lasthour and null, maps to 5Min.
		if ("lastday".equalsIgnoreCase(frequency)) {
			return "Hourly";
		} else if ("lastmonth".equalsIgnoreCase(frequency)) {
			return "Daily";
		}
		return "5Min";
	}

	/**
	 * Crunches sourceTable into table: each hour (Hourly tables) or day (Daily tables) that is over
	 * and that table does not hold yet gets the sums of the traffic counters, or the average CPU
	 * use, of the source's intervals in it. A table is not crunched from itself.
	 */
	public static void checkDataCrunching(String table, String sourceTable) {
		if (table.equalsIgnoreCase(sourceTable)) {
			return;
		}
		// The table name decides the kind: a name starting with WAASCPUUtil is CPU, and any other
		// is traffic.
		boolean isCPU = table.startsWith("WAASCPUUtil");
		String[] props = isCPU ? CPU_PROPS : TRAFFIC_PROPS;
		String keys = isCPU ? "DEVICE_ID" : "DEVICE_ID, APPLICATIONNAME";
		String columns = "";
		String values = "";
		// Starts at the last prop for CPU and at the last twelve for traffic (COMPRESSEDIN
		// onward); e.g. CPU gives ", CPUUTIL" and ", AVG(CPUUTIL)".
		for (int i = props.length - (isCPU ? 1 : 12); i < props.length; i++) {
			columns += ", " + props[i].toUpperCase();
			values += (isCPU ? ", AVG(" : ", SUM(") + props[i].toUpperCase() + ")";
		}
		// Only a name ending in Daily truncates by day; every other target truncates by hour.
		String unit = table.endsWith("Daily") ? "day" : "hour";
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			// E.g. 5Min rows starting 10:00 to 10:55 become one Hourly row that starts at 10:00
			// and carries the latest ENDTIME. Rows of the current hour or day, by the database's
			// LOCALTIMESTAMP, wait until it is over. A bucket that conflicts with a stored row is
			// skipped, so a crunched bucket is not redone.
			update(conn, "INSERT INTO " + table + " (STARTTIME, ENDTIME, " + keys + columns + ") SELECT date_trunc(?, STARTTIME), MAX(ENDTIME), " + keys + values
					+ " FROM " + sourceTable + " WHERE STARTTIME < date_trunc(?, LOCALTIMESTAMP) GROUP BY 1, " + keys + " ON CONFLICT DO NOTHING", new Object[]{unit, unit});
		} catch (Exception ee) {
			// Failures are logged and not thrown, so the caller gets no sign of them.
			nfLogger.log(Level.WARNING, "could not crunch " + sourceTable + " into " + table, ee);
		}
	}

	public Timestamp getTimeStamp(String value, String pattern) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Only the WAAS pattern is read as UTC; any other pattern uses this server's default zone,
		// and text that does not fit throws ParseException.
		if (WAAS_DATE_FORMAT.equals(pattern)) {
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return new Timestamp(format.parse(value).getTime());
	}

	public String getWAASDateFormat(Timestamp time) {
		SimpleDateFormat format = new SimpleDateFormat(WAAS_DATE_FORMAT);
		// The reverse of getTimeStamp for the WAAS pattern; milliseconds are kept.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(time);
	}

	/**
	 * The time zone stored for the Central Manager, else this server's.
	 */
	public String getTimeZone(String cmIP) {
		ArrayList rows = select("SELECT TIMEZONE FROM WAASCentralManager WHERE CM_IP = ? AND TIMEZONE IS NOT NULL", new ArrayList(Arrays.asList(cmIP)));
		// A failed query also yields no rows, so it too falls back to the server zone; when there
		// are several rows, the first wins.
		return rows.isEmpty() ? TimeZone.getDefault().getID() : (String) ((HashMap) rows.get(0)).get("TIMEZONE");
	}

	/**
	 * The Central Managers to poll, one map of WAASCentralManager's columns each.
	 */
	public ArrayList getCentralManagers() {
		// Each map includes the credentials, port and protocol that the poll passes on; a failed
		// query gives an empty list.
		return select("SELECT * FROM WAASCentralManager ORDER BY CM_IP", new ArrayList());
	}

	public ArrayList getDeviceDetails(long showRows, long pageCount, String searchString, String type) {
		HashMap searchMap = new HashMap();
		// Only the name is searched.
		searchMap.put("searchName", searchString);
		return getDeviceDetails(showRows, pageCount, searchMap, type);
	}

	/**
	 * The devices of the type ("WAE" or "CM") whose fields contain the search strings, unless
	 * showAll is "true". showRows of 0 or less gives all rows, else page pageCount (from 1).
	 */
	public ArrayList getDeviceDetails(long showRows, long pageCount, HashMap searchMap, String type) {
		ArrayList values = new ArrayList(Arrays.asList(type));
		String sql = "SELECT * FROM WAASDevice WHERE UPPER(TYPE) = UPPER(?)";
		// showAll set to true skips every filter; the loop re-checks it at each step.
		for (int i = 0; i < DEVICE_PROPS.length && !"true".equalsIgnoreCase((String) searchMap.get("showAll")); i++) {
			String search = (SEARCH_KEYS[i] == null) ? null : (String) searchMap.get(SEARCH_KEYS[i]);
			// A search key of null or empty text adds no filter; e.g. searchIP 10.1 adds IPADDRESS
			// ILIKE %10.1%, a contains match that ignores case.
			if (search != null && search.length() > 0) {
				sql += " AND " + DEVICE_PROPS[i].toUpperCase() + " ILIKE ?";
				values.add("%" + search + "%");
			}
		}
		// Placeholders are positional: the type, then the search values in DEVICE_PROPS order,
		// then the page values, which getPage appends last to match its text at the end.
		ArrayList rows = select(sql + " ORDER BY NAME" + getPage(showRows, pageCount, values), values);
		ArrayList deviceList = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			HashMap row = (HashMap) rows.get(i);
			WAASDeviceBean dBean = (WAASDeviceBean) toBean(new WAASDeviceBean(), DEVICE_PROPS, row);
			// The id comes from DEVICE_ID, which toBean does not fill.
			dBean.setId(String.valueOf(row.get("DEVICE_ID")));
			deviceList.add(dBean);
		}
		return deviceList;
	}

	public ArrayList getAppListForWae() {
		// Returns every known application, not only those of one WAE; the list is empty when there
		// are none or the query fails.
		ArrayList rows = select("SELECT APPNAME FROM WAASApplication ORDER BY APPNAME", new ArrayList());
		ArrayList appList = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			WAASApplicationBean appBean = new WAASApplicationBean();
			appBean.setAppName((String) ((HashMap) rows.get(i)).get("APPNAME"));
			appList.add(appBean);
		}
		return appList;
	}

	/**
	 * Device name to its traffic beans in the period (startTime and endTime, else timePeriod),
	 * from the table that fits the span. gettotal sums each application's intervals into one bean,
	 * the largest first, at most limit of them (0 for all); else the intervals come in time order.
	 * An empty device or application name takes all.
	 */
	public HashMap getAppTrafficResult(String deviceName, String timePeriod, boolean gettotal, String appName, long startTime, long endTime, long limit, String tZone) {
		// No group is passed, so membership limits nothing.
		return getTrafficResult(deviceName, null, gettotal, appName, getTimeList(timePeriod, startTime, endTime, tZone), limit);
	}

	/**
	 * Device name to the traffic of each application, summed over the period, of the group's
	 * devices.
	 */
	public HashMap getDeviceGroupTraffic(String deviceGroupID, String timePeriod, long startTime, long endTime, String tZone) {
		// Totals are on, with no name or application filter and limit 0, so every application of
		// every member device comes back.
		return getTrafficResult(null, deviceGroupID, true, null, getTimeList(timePeriod, startTime, endTime, tZone), 0);
	}

	private HashMap getTrafficResult(String deviceName, String groupID, boolean getTotal, String appName, ArrayList timeList, long limit) {
		// With totals, each device-and-application group spans its earliest start to its latest
		// end.
		String columns = getTotal ? "MIN(T.STARTTIME) AS STARTTIME, MAX(T.ENDTIME) AS ENDTIME" : "T.STARTTIME, T.ENDTIME";
		// From index 2: APPLICATIONNAME is kept as is because it is a group key, and the twelve
		// counters from index 3 are summed when totalling.
		for (int i = 2; i < TRAFFIC_PROPS.length; i++) {
			String column = TRAFFIC_PROPS[i].toUpperCase();
			columns += (getTotal && i > 2) ? ", SUM(T." + column + ") AS " + column : ", T." + column;
		}
		// WAASReportUtil picks the table suffix from the time list. Start is inclusive and end
		// exclusive, so an interval starting exactly at the end time is left out.
		String sql = "SELECT D.NAME AS DEVICENAME, " + columns + " FROM WAASTraffic" + WAASReportUtil.getInstance().getTableNameSuffix(timeList)
				+ " T JOIN WAASDevice D ON D.DEVICE_ID = T.DEVICE_ID WHERE T.STARTTIME >= ? AND T.STARTTIME < ?";
		// timeList must hold the start and end, in that order, as the first two placeholders.
		ArrayList values = new ArrayList(timeList);
		if (deviceName != null && deviceName.length() > 0) {
			sql += " AND D.NAME = ?";
			values.add(deviceName);
		}
		if (groupID != null) {
			sql += " AND D.DEVICE_ID IN (SELECT DEVICE_ID FROM WAASGroupMember WHERE GROUP_ID = ?)";
			values.add(Long.valueOf(groupID));
		}
		if (appName != null && appName.length() > 0) {
			sql += " AND T.APPLICATIONNAME = ?";
			values.add(appName);
		}
		if (getTotal) {
			// The limit applies across all devices together, not per device; e.g. limit 5 gives
			// the five largest device-and-application pairs.
			sql += " GROUP BY D.NAME, T.APPLICATIONNAME ORDER BY SUM(T.UNCOMPRESSEDIN + T.UNCOMPRESSEDOUT) DESC";
			sql += getPage(limit, 1, values);
		} else {
			// Without totals, each device's raw intervals come in time order.
			sql += " ORDER BY D.NAME, T.STARTTIME";
		}
		ArrayList rows = select(sql, values);
		HashMap resultMap = new HashMap();
		for (int i = 0; i < rows.size(); i++) {
			// toBean turns timestamps into Timestamp.toString text, not the WAAS format.
			HashMap row = (HashMap) rows.get(i);
			// Rows are grouped by device name; each list keeps SQL order, while the HashMap keeps
			// device names in no set order.
			if (!resultMap.containsKey(row.get("DEVICENAME"))) {
				resultMap.put(row.get("DEVICENAME"), new ArrayList());
			}
			((ArrayList) resultMap.get(row.get("DEVICENAME"))).add(toBean(new WAASTrafficStatsBean(), TRAFFIC_PROPS, row));
		}
		return resultMap;
	}

	/**
	 * Disk name to the disk as the device's last poll found it.
	 */
	public HashMap getDeviceDiskDetails(String deviceName, String timePeriod, long startTime, long endTime, String tZone) {
		// Rows are the device's disks from its last disk poll, because dumpData replaces them; a
		// name shared by several devices returns all their disks.
		ArrayList rows = select("SELECT K.* FROM WAASDiskInfo K JOIN WAASDevice D ON D.DEVICE_ID = K.DEVICE_ID WHERE D.NAME = ?", new ArrayList(Arrays.asList(deviceName)));
		HashMap diskMap = new HashMap();
		for (int i = 0; i < rows.size(); i++) {
			WAASDeviceDiskInfoBean diskBean = (WAASDeviceDiskInfoBean) toBean(new WAASDeviceDiskInfoBean(), DISK_PROPS, (HashMap) rows.get(i));
			// A repeated disk name keeps the later row.
			diskMap.put(diskBean.getName(), diskBean);
		}
		return diskMap;
	}

	/**
	 * The device's connections polled in the period, the latest first, one page of showRows.
	 */
	public ArrayList getDeviceConnStats(String deviceName, String timePeriod, long startTime, long endTime, long showRows, long pageCount, String tZone) {
		// Placeholder order: device name, start, end, then the page values appended by getPage.
		ArrayList values = new ArrayList(Arrays.asList(deviceName));
		values.addAll(getTimeList(timePeriod, startTime, endTime, tZone));
		String sql = "SELECT C.* FROM WAASConnectionStats C JOIN WAASDevice D ON D.DEVICE_ID = C.DEVICE_ID WHERE D.NAME = ? AND C.POLLED_TIME >= ? AND C.POLLED_TIME < ? ORDER BY C.POLLED_TIME DESC";
		// E.g. showRows 20 and pageCount 2 skip the 20 latest rows.
		ArrayList rows = select(sql + getPage(showRows, pageCount, values), values);
		ArrayList connList = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			connList.add(toBean(new WAASConnectionStatsBean(), CONN_PROPS, (HashMap) rows.get(i)));
		}
		return connList;
	}

	public ArrayList getDeviceGroupInfo() {
		ArrayList rows = select("SELECT * FROM WAASDeviceGroup ORDER BY GROUPNAME", new ArrayList());
		ArrayList groupList = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			HashMap row = (HashMap) rows.get(i);
			WAASDeviceGroupBean gBean = (WAASDeviceGroupBean) toBean(new WAASDeviceGroupBean(), GROUP_PROPS, row);
			// The id comes from GROUP_ID, which toBean does not fill.
			gBean.setId(String.valueOf(row.get("GROUP_ID")));
			groupList.add(gBean);
		}
		return groupList;
	}

	/**
	 * WAAS application name to the flow application names mapped to it; a null name takes all.
	 */
	public HashMap getNetFlowWAASAppMap(String appName) {
		ArrayList values = new ArrayList();
		String sql = "SELECT WAAS_APPNAME, NETFLOW_APPNAME FROM WAASNetFlowAppMap";
		if (appName != null) {
			sql += " WHERE WAAS_APPNAME = ?";
			values.add(appName);
		}
		ArrayList rows = select(sql + " ORDER BY NETFLOW_APPNAME", values);
		HashMap appMap = new HashMap();
		for (int i = 0; i < rows.size(); i++) {
			HashMap row = (HashMap) rows.get(i);
			// Rows are grouped by WAAS name, and each list comes in NETFLOW_APPNAME order.
			if (!appMap.containsKey(row.get("WAAS_APPNAME"))) {
				appMap.put(row.get("WAAS_APPNAME"), new ArrayList());
			}
			((ArrayList) appMap.get(row.get("WAAS_APPNAME"))).add(row.get("NETFLOW_APPNAME"));
		}
		return appMap;
	}

	public ArrayList getNetFlowAppNames() {
		// Reads the same ApplicationNames table that ProfileQueryUtil writes, giving each name
		// once.
		ArrayList rows = select("SELECT DISTINCT APP_NAME FROM ApplicationNames ORDER BY APP_NAME", new ArrayList());
		ArrayList appNames = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			appNames.add(((HashMap) rows.get(i)).get("APP_NAME"));
		}
		return appNames;
	}

	/**
	 * Flow device IP to its router id: all devices (-1) or one.
	 */
	public HashMap populateNetFlowDevices(long routerID) {
		ArrayList values = new ArrayList();
		String sql = "SELECT ROUTER_ID, ROUTER_IP FROM NetFlow_Router";
		// -1 means no filter; the IP is the key, so two routers with one IP keep the later row.
		if (routerID != -1) {
			sql += " WHERE ROUTER_ID = ?";
			values.add(routerID);
		}
		return toMap(select(sql, values), "ROUTER_IP", "ROUTER_ID");
	}

	/**
	 * Router id to the WAE name, for the flow devices that are polled WAEs (same IP).
	 */
	public HashMap populateNetFlowWAEMemory() {
		// Devices are linked only when their IP texts are exactly equal.
		return toMap(select("SELECT R.ROUTER_ID, D.NAME FROM NetFlow_Router R JOIN WAASDevice D ON D.IPADDRESS = R.ROUTER_IP", new ArrayList()), "ROUTER_ID", "NAME");
	}

	private HashMap toMap(ArrayList rows, String keyColumn, String valueColumn) {
		HashMap map = new HashMap();
		for (int i = 0; i < rows.size(); i++) {
			HashMap row = (HashMap) rows.get(i);
			// A repeated key keeps the value of the later row.
			map.put(row.get(keyColumn), row.get(valueColumn));
		}
		return map;
	}

	private ArrayList getTimeList(String timePeriod, long startTime, long endTime, String tZone) {
		// The explicit range is used only when both ends are set and ordered; e.g. start 1000 and
		// end 500 fall back, and WAASReportUtil then works the range out from timePeriod and
		// tZone.
		if (startTime > 0 && endTime > startTime) {
			return new ArrayList(Arrays.asList(new Timestamp(startTime), new Timestamp(endTime)));
		}
		return WAASReportUtil.getInstance().getStartEndTime(timePeriod, tZone);
	}

	private String getPage(long showRows, long pageCount, ArrayList values) {
		// Zero or less adds no limit and no values.
		if (showRows <= 0) {
			return "";
		}
		// Appends to the caller's values, so its text must go at the very end of the SQL. E.g.
		// showRows 25 and pageCount 3 give LIMIT 25 OFFSET 50, and a page of 0 or below counts as
		// page 1.
		values.add(showRows);
		values.add((Math.max(pageCount, 1) - 1) * showRows);
		return " LIMIT ? OFFSET ?";
	}

	private Object toBean(Object bean, String[] props, HashMap row) {
		try {
			for (int i = 0; i < props.length; i++) {
				// Columns are looked up by the upper-cased property name, which matches select's
				// upper-cased labels.
				Object value = row.get(props[i].toUpperCase());
				// NULL columns leave the property unset; other values become text through
				// String.valueOf.
				if (value != null) {
					bean.getClass().getMethod("set" + props[i], String.class).invoke(bean, String.valueOf(value));
				}
			}
		} catch (Exception ee) {
			// A property without a String setter stops the filling, and the bean is returned
			// partly filled.
			nfLogger.log(Level.WARNING, "could not fill " + bean.getClass().getName(), ee);
		}
		return bean;
	}

	private void insert(Connection conn, String table, String keyColumns, Object[] keys, Object bean, String[] props) throws Exception {
		// Key values come first, then one value per property in array order, matching the column
		// list built alongside.
		ArrayList values = new ArrayList(Arrays.asList(keys));
		String columns = keyColumns;
		// One mark per key, e.g. two keys give "?, ?"; every caller passes at least one key,
		// because zero would make repeat throw.
		String marks = "?" + ", ?".repeat(keys.length - 1);
		for (int i = 0; i < props.length; i++) {
			Object value = bean.getClass().getMethod("get" + props[i]).invoke(bean);
			// Properties ending in time (Starttime, Endtime) are parsed from the WAAS text to a
			// UTC Timestamp; a malformed time throws and aborts the reply.
			if (value != null && props[i].endsWith("time")) {
				value = getTimeStamp((String) value, WAAS_DATE_FORMAT);
			}
			values.add(value);
			columns += ", " + props[i].toUpperCase();
			marks += ", ?";
		}
		// E.g. a connection bean gives DEVICE_ID, POLLED_TIME and eleven properties: thirteen
		// columns and thirteen marks.
		update(conn, "INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", values.toArray());
	}

	private static void update(Connection conn, String sql, Object[] values) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				// Values are bound by position with setObject; exceptions reach the caller, so
				// dumpData stops before its commit.
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	/**
	 * The rows of the query, each a map of upper-case column label to value; none if it fails.
	 */
	private ArrayList select(String sql, ArrayList values) {
		ArrayList rows = new ArrayList();
		// Each query opens its own connection, separate from dumpData's transaction.
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					HashMap row = new HashMap();
					for (int c = 1; c <= md.getColumnCount(); c++) {
						// Labels are upper-cased so that aliases such as DEVICENAME and plain
						// column names match the keys that toBean and the callers use.
						row.put(md.getColumnLabel(c).toUpperCase(), rs.getObject(c));
					}
					rows.add(row);
				}
			}
		} catch (Exception ee) {
			// The failure is logged, and the rows read so far are returned.
			nfLogger.log(Level.WARNING, "WAAS query failed: " + sql, ee);
		}
		return rows;
	}
}
