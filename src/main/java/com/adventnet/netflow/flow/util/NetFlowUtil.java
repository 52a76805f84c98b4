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
	public static int dbType = 0;

	/**
	 * The SQL function that turns a stored address into its text.
	 */
	public static String INET_NTOA = "INET_NTOA";

	/**
	 * The switch ports the collectors of a central server have added to the port mapper.
	 */
	public static long spmCumulativeCount = 0;


	private static NetFlowUtil netFlowUtil = null;

	private java.util.concurrent.ConcurrentHashMap<String, Router> routerHash = new java.util.concurrent.ConcurrentHashMap<String, Router>();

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
}
