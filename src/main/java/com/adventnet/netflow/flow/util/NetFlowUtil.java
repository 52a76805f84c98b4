/*
 * Holds the collector's shared state in static maps: routers by IP, interface ids and their status
 * arrays, AS ids, per-router sequence numbers and error counts. When a router or interface is
 * first seen in a flow, it is inserted into the database and cached. getInterfaceID is the entry
 * point on the flow path: it finds or adds the router, then each interface, and stamps the contact
 * time into the status array that scanInterfaceStatusInfo and the status getters later read or
 * overwrite. At start, setSystemVariableForDBType must set dbType before setFSInstance picks a row
 * format, and populateCache reloads routers and interfaces so that flows from known devices do not
 * insert rows again.
 */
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

	/**
	 * Routers keyed by their IP text. addRouter and populateCache put Router objects here, and
	 * getRouterHash hands out this same map, so callers see and change live state.
	 */
	private static final java.util.concurrent.ConcurrentHashMap<String, Router> routerHash = new java.util.concurrent.ConcurrentHashMap<String, Router>();

	/**
	 * Router id to the last time passed to setLastQoSUpdateTime; a later call replaces the earlier
	 * value.
	 */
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
			// Every QosIdGen row whose ROUTER_ID matches is deleted in one DataAccess call. A
			// failure is only printed, so the caller goes on to write the new configuration
			// anyway.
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
		// The whole data object is added in a single persistence call; any exception reaches the
		// caller.
		NetFlowPersistenceRemote.getPersistence().add(dataObject);
	}

	/**
	 * The id of the SNMP credential the host links to the device with this IP, 0 when none.
	 */
	public Object getCredentialID(String ip)
	{
		// The device is matched by ManagedObject.NAME equal to the IP text, so a device stored
		// under a host name instead of its IP finds no credential.
		try (java.sql.Connection conn = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = conn.prepareStatement("select SNMPCredentialMap.CREDENTIALID from SNMPCredentialMap join ManagedObject on SNMPCredentialMap.MOID = ManagedObject.MOID where ManagedObject.NAME = ?")) {
			ps.setString(1, ip);
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				// Only the first row is read, so a device with several credentials gets whichever
				// one the database returns first. No row gives 0, the same as an SQL error.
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
		// getInterfaceID and addInterface look up interface ids in this ifIndex map, so an entry
		// here stops a second NetFlow_Interface row for the same index.
		router.ifHash.put(ifIndex, interfaceID);
	}

	/**
	 * True while the service runs on a database it filled at this start.
	 */
	public static Boolean coldStart = Boolean.valueOf(false);

	private long serverStartTime = 0;

	public static boolean isColdStart(String product)
	{
		// Returns the coldStart flag whatever product is passed.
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
	/**
	 * The reverse of ipVsId. addRouter and populateCache always write both maps together.
	 */
	private static final java.util.concurrent.ConcurrentHashMap<Long, String> idVsIP = new java.util.concurrent.ConcurrentHashMap<Long, String>();
	private static final java.util.Set<String> ipv6Routers = java.util.concurrent.ConcurrentHashMap.newKeySet();
	/**
	 * Keys are lowercased by addLock, removeLock and writeLock, so "Flow_1" and "flow_1" share one
	 * lock.
	 */
	private static final java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.locks.ReentrantReadWriteLock> tableLocks = new java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.locks.ReentrantReadWriteLock>();
	/**
	 * Set by setFSInstance; getFSInstance creates it on first use.
	 */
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
		// putIfAbsent keeps a lock already registered, so threads that hold it are not split
		// across two lock objects.
		tableLocks.putIfAbsent(table.toLowerCase(), new java.util.concurrent.locks.ReentrantReadWriteLock());
	}

	public static void removeLock(String table)
	{
		// Removing the entry does not release the lock; threads holding the old object keep it
		// until they unlock it.
		tableLocks.remove(table.toLowerCase());
	}

	/**
	 * The table's lock with its write lock taken; null for a table not registered.
	 */
	public static java.util.concurrent.locks.ReentrantReadWriteLock writeLock(String table)
	{
		// The caller must check for null and later call writeLock().unlock() on the returned lock.
		// The lock is reentrant, so the same thread may take it again, but each take needs its own
		// unlock.
		java.util.concurrent.locks.ReentrantReadWriteLock lock = tableLocks.get(table.toLowerCase());
		if (lock != null) {
			lock.writeLock().lock();
		}
		return lock;
	}

	public static void copyFile(java.io.File src, java.io.File dst) throws java.io.IOException
	{
		// The destination's parent directories are created first, so dst must have a parent in its
		// path.
		dst.getParentFile().mkdirs();
		// An existing destination file is overwritten.
		java.nio.file.Files.copy(src.toPath(), dst.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The value of a System_Properties parameter; null when it has none.
	 */
	public String getSystemProp(String param)
	{
		java.util.LinkedList params = new java.util.LinkedList();
		params.add(param);
		// The list is bound in order to the ? marks.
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
		// The update runs first. The select that follows tells whether a row exists, because an
		// update that matches nothing leaves the lookup null.
		com.adventnet.netflow.utils.DBQueryUtil.getInstance().executeUpdate("update System_Properties set PARAMVALUE = ? where PARAMETER = ?", params);
		if (getSystemProp(param) == null) {
			// The list is reused for the insert: [value, param] becomes [Application, value,
			// param], then [Application, param, value, param], and after removeLast [Application,
			// param, value], matching CATEGORY, PARAMETER, PARAMVALUE.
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
		// An active VW store wins over dbType. Otherwise dbType decides, and it is still 0 (the
		// Postgres format) unless setSystemVariableForDBType has run.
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
		// Both methods synchronize on the instance, so two callers cannot both see null and build
		// two formats.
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
		// getOrCreate makes the NetworkInterfaceID sequence on first use. addRouter and
		// addInterface both draw from it, so a router id never equals an interface id.
		return (Long) com.adventnet.persistence.internal.SequenceGeneratorRepository.getOrCreate("NetworkInterfaceID", "BIGINT").nextValue();
	}

	/**
	 * Whether the flow tables keep the IPv6 address columns (IPV6_SRC_ADDR, IPV6_DST_ADDR) that the
	 * reports then show.
	 */
	public static boolean ipv6Chk = false;

	/**
	 * Router id (Long) to a Vector holding the router's IP, for the routers known.
	 */
	public java.util.Hashtable getRouterDetails()
	{
		// A new Hashtable is built on each call, so changes to it never reach routerHash; routers
		// added after the call are missing from it.
		java.util.Hashtable details = new java.util.Hashtable();
		for (Router router : routerHash.values()) {
			java.util.Vector detail = new java.util.Vector();
			detail.add(router.ipAddress);
			details.put(Long.valueOf(router.id), detail);
		}
		return details;
	}

	/**
	 * The same map; the flag changes nothing.
	 */
	public java.util.Hashtable getRouterDetails(boolean all)
	{
		return getRouterDetails();
	}

	/**
	 * Whether the router with this IP exports AVC flows (its flow type is the AVC router type).
	 */
	public static boolean isAVCRouters(String routerIP)
	{
		// An unknown router has flow type 0 from getRouterFlowType, so it counts as AVC only if
		// AVC_ROUTER is 0.
		return getRouterFlowType(routerIP) == com.adventnet.netflow.meta.NFTableDef.AVC_ROUTER;
	}

	/**
	 * The conversations kept per link and interval.
	 */
	public static long getTopCount()
	{
		// Returns a fixed 1000 and does not read the topCount field, so changing that field leaves
		// this result as it is.
		return 1000;
	}

	// the collector's filters, per-router and per-interface state

	/**
	 * The sampling rate configured for an in-interface, by interface id; used for v5 packets
	 * whose header gives none.
	 */
	public static java.util.Map<Long, Long> ifIDVsSampRtMap = new java.util.concurrent.ConcurrentHashMap<Long, Long>();

	/**
	 * Flow filters by interface id: in-interfaces whose output index is taken as 0 (opSupp), and
	 * interfaces whose ACL, GRE and ESP flows are dropped.
	 */
	public static boolean opSuppFlag = false;
	/**
	 * These filter maps are read only through their flags, which loadFlowFilter recomputes; an
	 * edit to a map takes effect after the next loadFlowFilter call.
	 */
	public static java.util.Map opSuppFilter = new java.util.concurrent.ConcurrentHashMap();
	public static boolean chkEspGreFilter = false;
	public static boolean aclFlag = false;
	public static java.util.Map aclFilter = new java.util.concurrent.ConcurrentHashMap();
	public static java.util.Map greFilter = new java.util.concurrent.ConcurrentHashMap();
	public static boolean espFlag = false;
	public static java.util.Map espFilter = new java.util.concurrent.ConcurrentHashMap();

	/**
	 * The NBA engine session the flows are fed to.
	 */
	public static String nbaSessionName = "NetFlowNbaSession";

	/**
	 * When set, only flows through a managed interface go to the NBA engine.
	 */
	public static boolean checkNBAIfStatus = true;

	/**
	 * Whether flows are counted per AS.
	 */
	public static boolean asFlag = false;

	/**
	 * How many conversations a link keeps per ten minutes.
	 */
	public static long topCount = 1000;

	/**
	 * Datagrams not taken, by router IP and error code: 1 short header, 2 length not matching the
	 * record count, -1 not readable (unknown export version, or an exception).
	 */
	public static final java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.ConcurrentHashMap<Integer, Long>> errorBag = new java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.ConcurrentHashMap<Integer, Long>>();

	/**
	 * The sampling rate each v5 router gives in its header (0 when none).
	 */
	public static final java.util.concurrent.ConcurrentHashMap<String, Long> v5SampMap = new java.util.concurrent.ConcurrentHashMap<String, Long>();

	/**
	 * The sequence number each router's next export should carry.
	 */
	private static final java.util.concurrent.ConcurrentHashMap<String, Long> nextSeqNo = new java.util.concurrent.ConcurrentHashMap<String, Long>();

	/**
	 * Interface id to {state (0 managed), status, last contact time}.
	 */
	private static final java.util.concurrent.ConcurrentHashMap<Long, long[]> ifStatusHash = new java.util.concurrent.ConcurrentHashMap<Long, long[]>();

	private static final java.util.concurrent.ConcurrentHashMap<String, Long> asIDs = new java.util.concurrent.ConcurrentHashMap<String, Long>();

	public static boolean getASFlag()
	{
		return asFlag;
	}

	/**
	 * Fills srcL with the source's IP groups and dstL with the destination's, leaving out (into
	 * removeIds) the groups that hold both ends: traffic inside a group is not its in or out.
	 */
	public static void dropExcludedFlows(Long[] src, Long[] dst, java.util.HashSet<Long> removeIds, java.util.HashSet<Long> srcL, java.util.HashSet<Long> dstL)
	{
		// Both arrays are needed to find shared groups. removeIds takes the source ids and then
		// keeps only those also in the destination, so entries it held beforehand that are not in
		// dst are dropped too. Example: src {1,2}, dst {2,3} gives removeIds {2}, srcL {1}, dstL
		// {3}.
		if (src != null && dst != null) {
			removeIds.addAll(java.util.Arrays.asList(src));
			removeIds.retainAll(java.util.Arrays.asList(dst));
		}
		if (src != null) {
			srcL.addAll(java.util.Arrays.asList(src));
		}
		if (dst != null) {
			dstL.addAll(java.util.Arrays.asList(dst));
		}
		// Ids already in srcL or dstL before the call are also removed when they are in removeIds.
		srcL.removeAll(removeIds);
		dstL.removeAll(removeIds);
		// Arrays.asList keeps null elements of the arrays, so any null id is removed here.
		srcL.remove(null);
		dstL.remove(null);
	}

	public void addToErrorBag(String routerIP, int code)
	{
		// computeIfAbsent creates each router's map once, and merge adds 1 atomically. Two code-1
		// errors from one router leave {1=2}.
		errorBag.computeIfAbsent(routerIP, k -> new java.util.concurrent.ConcurrentHashMap<Integer, Long>()).merge(code, 1L, Long::sum);
	}

	public void populateV5SampMap(String routerIP, long sampRt)
	{
		// Each call replaces the router's previous rate.
		v5SampMap.put(routerIP, sampRt);
	}

	/**
	 * Counts the export's flows for the router's FlowSeq table, with the ones lost before it: a v5
	 * sequence number counts flows, an sFlow one datagrams.
	 */
	public void incrementFlowsCount(String routerIP, long seqNo, long count, long flowTime, boolean isSFlow)
	{
		// put stores the number the next export should carry and returns the previous expectation.
		// For v5, seqNo 100 with 30 flows stores 130; for sFlow, seqNo 5 stores 6.
		Long expected = nextSeqNo.put(routerIP, seqNo + (isSFlow ? 1 : count));
		// A router's first export counts no drops, and neither does a sequence number below the
		// expected one. Example: 130 expected, then seqNo 150 arrives, giving 20 lost flows. The
		// put above has already stored 150 plus the new count.
		long drops = expected != null && seqNo > expected ? seqNo - expected : 0;
		com.adventnet.netflow.dflows.FlowSeqDataHandler.getInstance().addToFlowCount(routerIP, flowTime, count, 1, drops);
	}

	/**
	 * The interface's state: 0 managed, 2 not managed (the licence had no room for it); -1 for an
	 * interface not known here.
	 */
	public long getInterfaceState(Long ifId)
	{
		// A null id or an interface not cached gives -1, which never equals the managed state 0.
		long[] st = ifId == null ? null : ifStatusHash.get(ifId);
		return st == null ? -1 : st[0];
	}

	/**
	 * Whether the flow of these interfaces goes to the NBA engine.
	 */
	public boolean isNbaEnabledDevice(long[] ifIds)
	{
		// ifIds needs at least two entries, in then out, as getInterfaceID returns them. One
		// managed end is enough, and clearing checkNBAIfStatus lets every flow through.
		return !checkNBAIfStatus || getInterfaceState(ifIds[0]) == 0 || getInterfaceState(ifIds[1]) == 0;
	}

	/**
	 * The ids of the source and destination AS of a router's flows, a new id for an AS the router
	 * has not named before.
	 */
	public long[] getASID(String routerIP, long ifId, long srcAS, long dstAS)
	{
		return new long[] {asID(routerIP, srcAS), asID(routerIP, dstAS)};
	}

	private long asID(String routerIP, long as)
	{
		// computeIfAbsent calls the generator only for a key not seen before, so each router and
		// AS pair gets one id. The new AS id is also mapped to its router in NetFlowCacheMgr, as
		// interface ids are, but only when ipVsId already knows the router.
		return asIDs.computeIfAbsent(routerIP + "#" + as, k -> {
			Long id = (Long) com.adventnet.persistence.internal.SequenceGeneratorRepository.getOrCreate("NetFlow_AS.AS_ID", "BIGINT").nextValue();
			Long routerID = ipVsId.get(routerIP);
			if (routerID != null) {
				NetFlowCacheMgr.getSingletonInstance().addToIntrfcRouterIDHash(id, routerID);
			}
			return id;
		});
	}

	/**
	 * The ids of the router's interfaces of the input and output ifIndex, with the time of this
	 * contact (flows come: status 0). A router not seen before is added to NetFlow_Router (sFlow 1
	 * marks an sFlow agent), an interface not seen before to NetFlow_Interface, managed while the
	 * licence has room, and to its router's data space. Their
	 * ids come from the generator of the cloud interfaces' ids, so no two links share one.
	 */
	public long[] getInterfaceID(String routerIP, long inIdx, long outIdx, long time, int sFlow)
	{
		// The lookup without a lock serves the common case. addRouter checks again under the class
		// lock, so concurrent first flows from one router add it once.
		Router router = routerHash.get(routerIP);
		if (router == null) {
			router = addRouter(routerIP, sFlow);
		}
		// The result is [in id, out id]; the in interface is resolved first, so for a new router
		// the in interface gets the lower generated id.
		return new long[] {getInterfaceID(router, inIdx, time), getInterfaceID(router, outIdx, time)};
	}

	private long getInterfaceID(Router router, long ifIndex, long time)
	{
		Long id = (Long) router.ifHash.get(ifIndex);
		if (id == null) {
			id = addInterface(router, ifIndex);
		}
		long[] st = ifStatusHash.get(id);
		// The shared array is changed in place: status 0 means flows are coming, and time becomes
		// the last contact that getInterfaceLastContactTime returns.
		if (st != null) {
			st[1] = 0;
			st[2] = time;
		}
		return id;
	}

	/**
	 * Static synchronized: addRouter and addInterface share the class lock, so one router or
	 * interface is added at a time.
	 */
	private static synchronized Router addRouter(String routerIP, int sFlow)
	{
		Router router = routerHash.get(routerIP);
		if (router != null) {
			return router;
		}
		router = new Router();
		router.ipAddress = routerIP;
		// A router already in NetFlow_Router but not in the cache keeps its stored id, so no
		// second row is inserted.
		long[] row = queryRow("select ROUTER_ID from NetFlow_Router where ROUTER_IP = ?", routerIP);
		if (row != null) {
			router.id = row[0];
		} else {
			router.id = getInstance().getNewNwIntfID();
			// Order matches the insert's columns. The IP serves as both address and display name,
			// and the sFlow flag is widened to long.
			java.util.LinkedList params = new java.util.LinkedList(java.util.Arrays.asList(router.id, routerIP, routerIP, (long) sFlow));
			com.adventnet.netflow.utils.DBQueryUtil.getInstance().executeUpdate("insert into NetFlow_Router (ROUTER_ID, ROUTER_IP, ROUTER_DISPLAYNAME, SFLOW_STATUS) values (?, ?, ?, ?)", params);
		}
		// The id maps are filled before the router enters routerHash, so a reader that finds the
		// router at getInterfaceID also finds its id mappings.
		idVsIP.put(router.id, routerIP);
		ipVsId.put(routerIP, router.id);
		routerHash.put(routerIP, router);
		return router;
	}

	private static synchronized Long addInterface(Router router, long ifIndex)
	{
		// Checked again under the lock, since another thread may have added the interface after
		// the caller's lookup.
		Long id = (Long) router.ifHash.get(ifIndex);
		if (id != null) {
			return id;
		}
		// The stored row gives the interface's id and state, so an interface known to the database
		// keeps its state.
		long[] row = queryRow("select INTERFACE_ID, STATE from NetFlow_Interface where ROUTER_ID = ? and INTERFACE_INDEX = ?", router.id, ifIndex);
		if (row == null) {
			com.adventnet.netflow.utils.IfInfo ifInfo = com.adventnet.netflow.utils.IfInfo.getIfInfoInstance();
			// allowInterface and incrementInterfaceCount run under the class lock, so two new
			// interfaces cannot both pass for the last licence slot. Without a slot the interface
			// is stored with state 2.
			long state = 2;
			if (ifInfo.allowInterface()) {
				ifInfo.incrementInterfaceCount();
				state = 0;
			}
			row = new long[] {getInstance().getNewNwIntfID(), state};
			java.util.LinkedList params = new java.util.LinkedList(java.util.Arrays.asList(row[0], router.id, ifIndex, state));
			com.adventnet.netflow.utils.DBQueryUtil.getInstance().executeUpdate("insert into NetFlow_Interface (INTERFACE_ID, ROUTER_ID, INTERFACE_INDEX, STATE) values (?, ?, ?, ?)", params);
		}
		// Existing rows and new rows are cached alike.
		cacheInterface(router, ifIndex, row[0], row[1]);
		return row[0];
	}

	/**
	 * Keeps the interface with its state and router, in its router's data space.
	 */
	private static void cacheInterface(Router router, long ifIndex, long id, long state)
	{
		// Status and contact time start at 0 until the first flow or status scan sets them. Any
		// earlier array for the id is replaced.
		ifStatusHash.put(id, new long[] {state, 0, 0});
		NetFlowCacheMgr.getSingletonInstance().addToIntrfcRouterIDHash(id, router.id);
		com.adventnet.netflow.dynamictable.DataSpaceHandler.getSingletonInstance().ifidvsdataSpace(id, router.id);
		com.adventnet.netflow.dynamictable.DataSpaceHandler.getSingletonInstance().addifIDvsrID(id, router.id);
		// The ifHash entry is made last, after the status, router and data-space mappings, so
		// getInterfaceID finds the id only once they are in place.
		getInstance().updateInterfaceInfo(router, ifIndex, id);
	}

	/**
	 * The number columns of the query's first row; null when it has none.
	 */
	private static long[] queryRow(String sql, Object... params)
	{
		// Parameters are bound by position with setObject, and every column is read as long, so
		// only numeric columns suit this; count(*) is a typical use.
		try (java.sql.Connection conn = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				// The array has one slot per column of the first row, and any further rows are
				// ignored.
				long[] row = new long[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getLong(i + 1);
				}
				return row;
			}
		} catch (java.sql.SQLException e) {
			// An SQL error also returns null, so callers treat it as no row. addRouter and
			// addInterface then insert a new row.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 0 when link-down alerts are raised; no-flow alerts need no_flows_alert 0 as well.
	 */
	public static long link_down_alert = 0;
	public static long no_flows_alert = 0;

	/**
	 * When the flow rate was last taken, and the flows counted up to then.
	 */
	public static long flowResetTime1 = 0;
	public static long last_completedCount1 = 0;

	/**
	 * Interface (or access point) id to {state, status, last contact}; see getInterfaceStatus.
	 */
	public java.util.Map getIfStatusHash()
	{
		return ifStatusHash;
	}

	/**
	 * 0 while flows come, 1 (link up) or 3 (status not known) when they stopped, 2 when the device
	 * reports the link down (the ifOperStatus values); -1 for an interface not known.
	 */
	public long getInterfaceStatus(Long ifId)
	{
		long[] st = ifId == null ? null : ifStatusHash.get(ifId);
		return st == null ? -1 : st[1];
	}

	/**
	 * The time of the interface's last flow; 0 when not known.
	 */
	public long getInterfaceLastContactTime(Long ifId)
	{
		long[] st = ifId == null ? null : ifStatusHash.get(ifId);
		return st == null ? 0 : st[2];
	}

	public void updateInterfaceStatus(Long ifId, long status, long lastContact)
	{
		// An unknown id is ignored; no status array is created for it.
		long[] st = ifStatusHash.get(ifId);
		if (st != null) {
			st[1] = status;
			st[2] = lastContact;
		}
	}

	public void updateAPStatus(Long apId, long status, long lastContact)
	{
		// Access point ids share the interface status map, so the interface getters answer for
		// them too.
		updateInterfaceStatus(apId, status, lastContact);
	}

	/**
	 * Asks the router for the ifOperStatus of the interfaces (by ifIndex); each answer, or 3 when
	 * none comes, goes to InterfaceStatusUtil.processInterfaceStatus.
	 */
	public void scanInterfaceStatusInfo(final Router router, final java.util.ArrayList ifIndexes, final long time)
	{
		// An empty list sends no request, so processInterfaceStatus is not called at all.
		if (ifIndexes.isEmpty()) {
			return;
		}
		String[] oids = new String[ifIndexes.size()];
		for (int i = 0; i < oids.length; i++) {
			// The ifIndex is appended to the ifOperStatus column, so ifIndex 3 gives
			// 1.3.6.1.2.1.2.2.1.8.3.
			oids[i] = "1.3.6.1.2.1.2.2.1.8." + ifIndexes.get(i);
		}
		final com.adventnet.snmp.beans.SnmpRequestServer requestSvr = new com.adventnet.snmp.beans.SnmpRequestServer();
		String mip = NetFlowExtendedUtil.ridVsmip.get(router.id);
		// A management IP from NetFlowExtendedUtil.ridVsmip is used when there is one; otherwise
		// the router's flow source address.
		requestSvr.setTargetHost(mip != null ? mip : router.ipAddress);
		requestSvr.setTargetPort((int) router.snmpPort);
		if (router.v3Credential != null) {
			requestSvr.setSnmpVersion(3);
			requestSvr.setPrincipal(router.v3Credential.getUserName());
			requestSvr.setContextName(router.v3Credential.getContextName());
		} else {
			// Without v3 credentials the request uses version value 1 with the router's community.
			requestSvr.setSnmpVersion(1);
			requestSvr.setCommunity(router.community);
		}
		requestSvr.setTimeout((int) router.snmpTimeout);
		requestSvr.setRetries((int) router.snmpRetries);
		requestSvr.setObjectIDList(oids);
		// The request is asynchronous: sendGetRequestList returns at once, and the results arrive
		// later in setResult.
		requestSvr.setSendTimeoutEvents(true);
		requestSvr.addResultListener(new com.adventnet.snmp.beans.ResultListener() {
			public void setResult(com.adventnet.snmp.beans.ResultEvent evt)
			{
				// Resources are released first, whatever the outcome, because each scan creates
				// its own request server.
				requestSvr.releaseResources();
				java.util.HashMap<Long, Long> status = new java.util.HashMap<Long, Long>();
				// An answer is used only when it succeeded with error status 0; anything else
				// leaves the map empty, so every interface gets 3.
				if (evt.isSuccess() && !evt.isError() && ((com.adventnet.snmp.snmp2.SnmpPDU) evt.getResponse()).getErrstat() == 0) {
					java.util.Vector varbinds = ((com.adventnet.snmp.snmp2.SnmpPDU) evt.getResponse()).getVariableBindings();
					for (int i = 0; i < varbinds.size(); i++) {
						com.adventnet.snmp.snmp2.SnmpVarBind vb = (com.adventnet.snmp.snmp2.SnmpVarBind) varbinds.get(i);
						String oid = vb.getObjectID().toString();
						try {
							// The ifIndex is taken from the OID suffix, for example 3 from ...8.3.
							// A value that does not parse as a number is skipped, and that
							// interface then gets 3.
							status.put(Long.valueOf(oid.substring(oid.lastIndexOf('.') + 1)), Long.valueOf(vb.getVariable().toString()));
						} catch (NumberFormatException e) {
						}
					}
				}
				// Answers are keyed by Long, so ifIndexes must hold Long values; any other type
				// finds no answer and reports 3.
				for (Object ifIndex : ifIndexes) {
					Long res = status.get(ifIndex);
					// The interface id comes from ifHash and is null for an ifIndex the router has
					// not cached.
					InterfaceStatusUtil.getInstance().processInterfaceStatus(res == null ? 3 : res, (Long) router.ifHash.get(ifIndex), time);
				}
			}

			public void setNumericResult(long result)
			{
			}

			public void setStringResult(String result)
			{
			}
		});
		requestSvr.sendGetRequestList();
	}

	/**
	 * The access points' status is not polled here: each is taken as not known (3).
	 */
	public void scanAPStatusInfo(Router router, java.util.ArrayList apKeys, long time)
	{
		for (Object apKey : apKeys) {
			// Each key is looked up in the router's apHash, and the extra true argument routes it
			// as an access point.
			InterfaceStatusUtil.getInstance().processInterfaceStatus(3, (Long) router.apHash.get(apKey), time, true);
		}
	}

	/**
	 * Whether the interface's device is an sFlow agent (NetFlow_Router.SFLOW_STATUS 1).
	 */
	public boolean isSFlowDevice(Long ifId)
	{
		// The router id comes from NetFlowCacheMgr, and the database is queried on every call. An
		// unknown interface or an SQL error gives false.
		Long routerID = NetFlowCacheMgr.getSingletonInstance().getRouterID(ifId);
		long[] row = routerID == null ? null : queryRow("select SFLOW_STATUS from NetFlow_Router where ROUTER_ID = ?", routerID);
		return row != null && row[0] == 1;
	}

	/**
	 * Whether the id is that of a wireless LAN controller or of one of its access points.
	 */
	public static boolean isWlcrID(Long id)
	{
		for (Router router : routerHash.values()) {
			// Only routers flagged as wireless controllers are checked; the id may be the
			// controller's own id or any value in its apHash.
			if (router.isWLCrouter && (id.longValue() == router.id || router.apHash.containsValue(id))) {
				return true;
			}
		}
		return false;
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

	// the start

	/**
	 * Module name to "true" while its tables hold the prepopulated data they were shipped with
	 * (System_Properties of category PrePopulate).
	 */
	public static java.util.Map dbPopulatedList = new java.util.concurrent.ConcurrentHashMap();

	/**
	 * True while the service runs on a database an earlier start filled.
	 */
	public static Boolean warmStart = Boolean.valueOf(false);

	/**
	 * Whether volumes are shown in units of 1024 rather than 1000.
	 */
	public static boolean volCalcWith1024 = false;

	/**
	 * Set when a step of the start failed; the service still goes on.
	 */
	public static boolean isStartupFailed = false;

	/**
	 * The product database's type from its url: sets dbType (0 PostgreSQL, 1 SQL Server, 2 MySQL)
	 * and the system property dbType to its name (postgres, mssql or mysql), and returns the name.
	 */
	public static String setSystemVariableForDBType()
	{
		String url = com.adventnet.db.api.RelationalAPI.getInstance().getDBUrl();
		String name = "postgres";
		dbType = 0;
		// Only the url prefix decides. For example, jdbc:jtds gives 1 and mssql, jdbc:mariadb
		// gives 2 and mysql, and any other prefix keeps 0 and postgres.
		if (url.startsWith("jdbc:sqlserver") || url.startsWith("jdbc:jtds")) {
			dbType = 1;
			name = "mssql";
		} else if (url.startsWith("jdbc:mysql") || url.startsWith("jdbc:mariadb")) {
			dbType = 2;
			name = "mysql";
		}
		System.setProperty("dbType", name);
		return name;
	}

	/**
	 * Whether an earlier start filled the service's properties (a NetFlow_Properties row).
	 */
	public static boolean isMetaTablePopulated()
	{
		long[] count = queryRow("select count(*) from NetFlow_Properties");
		// count(*) always returns one row, so null here means only an SQL error, and that too
		// counts as not populated.
		return count != null && count[0] > 0;
	}

	/**
	 * The first start's properties: raw rows are kept seven days.
	 */
	public static void populateNetFlowProperties()
	{
		if (!isMetaTablePopulated()) {
			java.util.LinkedList params = new java.util.LinkedList();
			// 168 hours is seven days, and only one row is inserted, when the table is empty.
			params.add(168L);
			com.adventnet.netflow.utils.DBQueryUtil.getInstance().executeUpdate("insert into NetFlow_Properties (RAW_CLEANUP_HOURS) values (?)", params);
		}
	}

	/**
	 * The SSIDs of the wireless controllers come with their flows; no table keeps them to load.
	 */
	public static void populateSSIDCache()
	{
	}

	/**
	 * On SQL Server, the database's master key (protected by the database password) and the
	 * certificate the service's encrypted columns use, when missing.
	 */
	public static void createMasterKeyAndCertificate()
	{
		// The SQL Server batch binds the database password as a parameter. REPLACE doubles each
		// single quote so the password stays one literal inside the EXEC text. The key and the
		// certificate are each created only if absent, and any failure is only printed.
		try (java.sql.Connection conn = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = conn.prepareStatement("DECLARE @p NVARCHAR(128) = ?; IF NOT EXISTS (SELECT * FROM sys.symmetric_keys WHERE name = '##MS_DatabaseMasterKey##') EXEC('CREATE MASTER KEY ENCRYPTION BY PASSWORD = ''' + REPLACE(@p, '''', '''''') + ''''); IF NOT EXISTS (SELECT * FROM sys.certificates WHERE name = 'NFACertificate') CREATE CERTIFICATE NFACertificate WITH SUBJECT = 'NetFlow'")) {
			ps.setString(1, com.adventnet.db.api.RelationalAPI.getInstance().getProperty("password"));
			ps.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dashboard widgets are the web client's, which is not part of this service.
	 */
	public static void loadWidgetType()
	{
	}

	public void loadModulePrePopulatetable()
	{
		// The prepopulated tables are loaded first, and the PrePopulate markers are read after
		// them.
		com.adventnet.netflow.beans.LoadTable.getInstance().populateTable();
		try (java.sql.Connection conn = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); java.sql.Statement st = conn.createStatement(); java.sql.ResultSet rs = st.executeQuery("select PARAMETER, PARAMVALUE from System_Properties where CATEGORY = 'PrePopulate'")) {
			while (rs.next()) {
				// Values are stored as the database gives them; the map is only added to, never
				// cleared.
				dbPopulatedList.put(rs.getString(1), rs.getString(2));
			}
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	public void updatePrePopulatePropValue(String module, String value)
	{
		java.util.LinkedList params = new java.util.LinkedList(java.util.Arrays.asList(value, module));
		// Only an existing row is updated; a module with no row gets none, yet the map still
		// records the value.
		com.adventnet.netflow.utils.DBQueryUtil.getInstance().executeUpdate("update System_Properties set PARAMVALUE = ? where CATEGORY = 'PrePopulate' and PARAMETER = ?", params);
		dbPopulatedList.put(module, value);
	}

	/**
	 * A prepopulated database takes this install's locale.
	 */
	public void updateLocale()
	{
		// The default locale's toString, for example en_US, becomes both the field and the LOCALE
		// parameter.
		Localevalue = java.util.Locale.getDefault().toString();
		updateSystemProp("LOCALE", Localevalue);
	}

	/**
	 * A prepopulated database takes this machine's time zone.
	 */
	public void updateTZone()
	{
		// The default time zone id, for example UTC, is stored under TIMEZONE.
		updateSystemProp("TIMEZONE", java.util.TimeZone.getDefault().getID());
	}

	/**
	 * The raw tables a prepopulated database left open start now.
	 */
	public void updateMetaTable_Startindex()
	{
		for (com.adventnet.netflow.meta.NFMetaTable meta : com.adventnet.netflow.meta.NFTableQueryInfo.getInstance().getMetaTableList()) {
			java.util.LinkedList params = new java.util.LinkedList();
			params.add(System.currentTimeMillis());
			// END_INDEX -1 marks the open raw table in each meta table. The current time is taken
			// separately for each meta table, so their start values can differ slightly.
			com.adventnet.netflow.utils.DBQueryUtil.getInstance().executeUpdate("update " + meta.getMetaTableName() + " set START_INDEX = ? where END_INDEX = -1", params);
		}
	}

	/**
	 * Whether the System_Properties parameter of the category is "true".
	 */
	public boolean getMigrationStatus(String category, String parameter)
	{
		// A missing parameter gives null, which counts as false; the comparison ignores case.
		return "true".equalsIgnoreCase(getNFASystemProperty(category, parameter));
	}

	public void setServerStartTime(long time)
	{
		serverStartTime = time;
	}

	/**
	 * The listener's ports from server.xml, and the raw row format of the database.
	 */
	public void init()
	{
		NETFLOW_LISTENER_PORT = com.adventnet.netflow.dbutils.PortCheckerUtil.getNetFlowPort();
		// setFSInstance reads dbType, so setSystemVariableForDBType must run before init.
		setFSInstance();
	}

	/**
	 * The ids come from the database's sequences, which keep their values from one start to the
	 * next: nothing to set up.
	 */
	public void initiateIDGen()
	{
	}

	/**
	 * Whether the flow module is part of this host: the flow collector itself, or the host's NFA
	 * module.
	 */
	public boolean isNFAAvailable()
	{
		// True when either the host's NetFlow flag is set or its licence has the NFA module.
		return com.adventnet.nms.util.NmsUtil.isNetFlow || com.me.opmanager.server.license.LicenseFrameWorkAPI.getInstance().isModulePresent("NFA");
	}

	/**
	 * The switch-port mapper's settings are the host's, made through its web client.
	 */
	public void updateOPUSettings()
	{
	}

	/**
	 * The flow table definitions (NFTables.xml) are read before the writers and caches use them.
	 */
	public void initService()
	{
		// The getInstance call builds the definitions; its return value is not kept.
		com.adventnet.netflow.meta.NFTableQueryInfo.getInstance();
	}

	/**
	 * On a warm start: the routers (with their SNMP settings and management IP), their interfaces
	 * and states, from the database; the interfaces join their routers' data spaces.
	 */
	public void populateCache()
	{
		try (java.sql.Connection conn = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); java.sql.Statement st = conn.createStatement()) {
			// Left joins keep routers that have no SNMP mapping; their community is null and their
			// port keeps the Router default.
			try (java.sql.ResultSet rs = st.executeQuery("select r.ROUTER_ID, r.ROUTER_IP, r.FLOW_TYPE, r.SNMP_SUPPORTED, c.COMMUNITY, c.SNMP_PORT from NetFlow_Router r left join Router_Snmp_Map m on m.ROUTER_ID = r.ROUTER_ID left join Snmp_Connection c on c.SNMP_ID = m.SNMP_ID")) {
				while (rs.next()) {
					Router router = new Router();
					router.id = rs.getLong(1);
					router.ipAddress = rs.getString(2);
					router.flowType = rs.getLong(3);
					// SNMP counts as supported only when SNMP_SUPPORTED is present and 0.
					router.snmpSupported = rs.getObject(4) != null && rs.getLong(4) == 0;
					router.community = rs.getString(5);
					if (rs.getObject(6) != null) {
						router.snmpPort = rs.getLong(6);
					}
					// putIfAbsent keeps a Router that addRouter has already cached, while the id
					// maps are rewritten with the database's values.
					routerHash.putIfAbsent(router.ipAddress, router);
					NetFlowExtendedUtil.ridVsmip.putIfAbsent(router.id, router.ipAddress);
					idVsIP.put(router.id, router.ipAddress);
					ipVsId.put(router.ipAddress, router.id);
				}
			}
			// The map is built from routerHash, so it holds routers added at run time as well as
			// those just loaded.
			java.util.HashMap<Long, Router> byId = new java.util.HashMap<Long, Router>();
			for (Router router : routerHash.values()) {
				byId.put(router.id, router);
			}
			try (java.sql.ResultSet rs = st.executeQuery("select INTERFACE_ID, ROUTER_ID, INTERFACE_INDEX, STATE from NetFlow_Interface where INTERFACE_INDEX is not null")) {
				while (rs.next()) {
					Router router = byId.get(rs.getLong(2));
					// Interfaces of routers not in the cache, and those already cached, are
					// skipped, so a second call does not count them twice.
					if (router == null || ifStatusHash.containsKey(rs.getLong(1))) {
						continue;
					}
					// Managed interfaces are counted against the licence, so allowInterface in
					// addInterface sees the slots they already use.
					if (rs.getLong(4) == 0) {
						com.adventnet.netflow.utils.IfInfo.getIfInfoInstance().incrementInterfaceCount();
					}
					cacheInterface(router, rs.getLong(3), rs.getLong(1), rs.getLong(4));
				}
			}
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The widgets a central reporting server leaves out are the web client's, not part of this
	 * service.
	 */
	public void getSkippedWidgetDataSourceListForCS()
	{
	}

	/**
	 * The collector's filters are kept by interface id in their maps; each filter is checked only
	 * while its map holds an interface.
	 */
	public static void loadFlowFilter()
	{
		// Each flag is true only while its map holds an interface. The ESP and GRE check runs when
		// either of its maps does.
		opSuppFlag = !opSuppFilter.isEmpty();
		aclFlag = !aclFilter.isEmpty();
		espFlag = !espFilter.isEmpty();
		chkEspGreFilter = espFlag || !greFilter.isEmpty();
	}

	/**
	 * The one-minute data go to their tables through AggLoader; no file meta table is kept whose
	 * end index a start would set.
	 */
	public void populateFileMetaTableEndIndex()
	{
	}
}
