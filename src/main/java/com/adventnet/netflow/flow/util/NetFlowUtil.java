package com.adventnet.netflow.flow.util;

/**
 * The central utility of the flow code: settings and helpers shared by the collector, writers
 * and reports.
 */
public class NetFlowUtil
{
	/**
	 * The UDP ports the collector listens on, a comma list.
	 */
	public static String NETFLOW_LISTENER_PORT = "9996";

	/**
	 * The locale the resource bundles are loaded in.
	 */
	public static String Localevalue = "en_US";

	/**
	 * The product database: 0 PostgreSQL, 1 SQL Server, 2 MySQL.
	 */
	public static short dbType = 0;

	/**
	 * The SQL function that turns a stored address into its text.
	 */
	public static String INET_NTOA = "INET_NTOA";

	/**
	 * The switch ports the collectors of a central server have added to the port mapper.
	 */
	public static long spmCumulativeCount = 0;


	private static NetFlowUtil netFlowUtil = null;

	private static final java.util.concurrent.ConcurrentHashMap<String, Router> routerHash = new java.util.concurrent.ConcurrentHashMap<String, Router>();

	private static java.util.Map<Long, Long> lastQoSUpdateTime = new java.util.concurrent.ConcurrentHashMap<Long, Long>();

	/**
	 * Router IP to router id.
	 */
	public static java.util.Map<String, Long> ipVsId = new java.util.concurrent.ConcurrentHashMap<String, Long>();

	/**
	 * The product database's name.
	 */
	public static String dbName = "netflow";

	public static synchronized NetFlowUtil getInstance()
	{
		if (netFlowUtil == null) {
			netFlowUtil = new NetFlowUtil();
		}
		return netFlowUtil;
	}

	/**
	 * The routers by IP.
	 */
	public java.util.concurrent.ConcurrentHashMap<String, Router> getRouterHash()
	{
		return routerHash;
	}

	public static void setLastQoSUpdateTime(long time, long routerId)
	{
		lastQoSUpdateTime.put(routerId, time);
	}

	/**
	 * Drops the router's stored QoS configuration (its QosIdGen rows and the rows that refer to
	 * them) before the configuration is written anew.
	 */
	public void initializeDO(long routerId)
	{
		try {
			com.adventnet.persistence.DataAccess.delete(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("QosIdGen", "ROUTER_ID"), Long.valueOf(routerId), 0));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the rows added to a router's data object.
	 */
	public void writeDataObject(long routerId, com.adventnet.persistence.DataObject dataObject) throws Exception
	{
		NetFlowPersistenceRemote.getPersistence().add(dataObject);
	}

	/**
	 * The id of the SNMP credential the host links to the device with this IP, 0 when none.
	 */
	public Object getCredentialID(String ip)
	{
		try (java.sql.Connection conn = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = conn.prepareStatement("select SNMPCredentialMap.CREDENTIALID from SNMPCredentialMap join ManagedObject on SNMPCredentialMap.MOID = ManagedObject.MOID where ManagedObject.NAME = ?")) {
			ps.setString(1, ip);
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				return Long.valueOf(rs.next() ? rs.getLong(1) : 0L);
			}
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			return Long.valueOf(0L);
		}
	}

	/**
	 * Records an interface of the router: its ifIndex and interface id.
	 */
	public void updateInterfaceInfo(Router router, Long ifIndex, Long interfaceID)
	{
		router.ifHash.put(ifIndex, interfaceID);
	}

	/**
	 * True while the service runs on a database it filled at this start.
	 */
	public static Boolean coldStart = Boolean.valueOf(false);

	private long serverStartTime = 0;

	public static boolean isColdStart(String product)
	{
		return coldStart.booleanValue();
	}

	public long getServerStartTime()
	{
		return serverStartTime;
	}

	/**
	 * Whether raw rows are kept (the raw retention is not "never").
	 */
	public static boolean storeRawCheck = true;
	private static final java.util.concurrent.ConcurrentHashMap<Long, String> idVsIP = new java.util.concurrent.ConcurrentHashMap<Long, String>();
	private static final java.util.Set<String> ipv6Routers = java.util.concurrent.ConcurrentHashMap.newKeySet();
	private static final java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.locks.ReentrantReadWriteLock> tableLocks = new java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.locks.ReentrantReadWriteLock>();
	private static com.adventnet.netflow.flow.packets.FlowString fsInstance = null;

	/**
	 * Device id to address, for routers and cloud regions.
	 */
	public static java.util.concurrent.ConcurrentHashMap<Long, String> getIDVSIP()
	{
		return idVsIP;
	}

	/**
	 * The router's flow type (a router type of NFTableDef); 0 for a router not known.
	 */
	public static long getRouterFlowType(String routerIP)
	{
		Router router = routerHash.get(routerIP);
		return router == null ? 0 : router.flowType;
	}

	public boolean isIPV6Routers(String routerIP)
	{
		return ipv6Routers.contains(routerIP);
	}

	/**
	 * Registers a table whose loads and splits must not overlap.
	 */
	public static void addLock(String table)
	{
		tableLocks.putIfAbsent(table.toLowerCase(), new java.util.concurrent.locks.ReentrantReadWriteLock());
	}

	public static void removeLock(String table)
	{
		tableLocks.remove(table.toLowerCase());
	}

	/**
	 * The table's lock with its write lock taken; null for a table not registered.
	 */
	public static java.util.concurrent.locks.ReentrantReadWriteLock writeLock(String table)
	{
		java.util.concurrent.locks.ReentrantReadWriteLock lock = tableLocks.get(table.toLowerCase());
		if (lock != null) {
			lock.writeLock().lock();
		}
		return lock;
	}

	public static void copyFile(java.io.File src, java.io.File dst) throws java.io.IOException
	{
		dst.getParentFile().mkdirs();
		java.nio.file.Files.copy(src.toPath(), dst.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The value of a System_Properties parameter; null when it has none.
	 */
	public String getSystemProp(String param)
	{
		java.util.LinkedList params = new java.util.LinkedList();
		params.add(param);
		return com.adventnet.netflow.utils.DBQueryUtil.getInstance().executeQueryForSingleValue("select PARAMVALUE from System_Properties where PARAMETER = ?", params);
	}

	/**
	 * Sets a System_Properties parameter, adding it (category Application) when missing.
	 */
	public void updateSystemProp(String param, String value)
	{
		java.util.LinkedList params = new java.util.LinkedList();
		params.add(value);
		params.add(param);
		com.adventnet.netflow.utils.DBQueryUtil.getInstance().executeUpdate("update System_Properties set PARAMVALUE = ? where PARAMETER = ?", params);
		if (getSystemProp(param) == null) {
			params.addFirst("Application");
			params.add(1, param);
			params.removeLast();
			com.adventnet.netflow.utils.DBQueryUtil.getInstance().executeUpdate("insert into System_Properties (CATEGORY, PARAMETER, PARAMVALUE) values (?, ?, ?)", params);
		}
	}

	/**
	 * Picks the raw row format of the store in use: VW while it is active, else the product
	 * database's.
	 */
	public synchronized void setFSInstance()
	{
		if (com.adventnet.netflow.flow.collector.VWServiceUtil.isVWDB()) {
			fsInstance = new com.adventnet.netflow.flow.packets.FlowStringVW();
		} else if (dbType == 1) {
			fsInstance = new com.adventnet.netflow.flow.packets.FlowStringMssql();
		} else if (dbType == 2) {
			fsInstance = new com.adventnet.netflow.flow.packets.FlowStringMySql();
		} else {
			fsInstance = new com.adventnet.netflow.flow.packets.FlowStringPostgres();
		}
	}

	public synchronized com.adventnet.netflow.flow.packets.FlowString getFSInstance()
	{
		if (fsInstance == null) {
			setFSInstance();
		}
		return fsInstance;
	}

	/**
	 * A new id for a cloud network interface.
	 */
	public long getNewNwIntfID()
	{
		return (Long) com.adventnet.persistence.internal.SequenceGeneratorRepository.getOrCreate("NetworkInterfaceID", "BIGINT").nextValue();
	}

	/**
	 * The value of a System_Properties parameter of the category; null when it has none.
	 */
	public String getNFASystemProperty(String category, String parameter)
	{
		java.util.LinkedList params = new java.util.LinkedList();
		params.add(category);
		params.add(parameter);
		return com.adventnet.netflow.utils.DBQueryUtil.getInstance().executeQueryForSingleValue("select PARAMVALUE from System_Properties where CATEGORY = ? and PARAMETER = ?", params);
	}
}
