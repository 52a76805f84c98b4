/*
 * Writes ten-minute aggregates of interface flow data into per-dataspace tables and files, and
 * serves summed views of the same data to callers. TRHandler holds this data in memory as a map
 * from bucket start time to a map of interface ID to LinkTops. Each run records the flow rate,
 * then takes a static busy flag through getLock and schedules later runs every ten minutes on
 * first use. For every WLC and interface dataspace it then dumps the bucket two intervals back,
 * with per-minute source/destination rows, and the bucket one interval back, without them. Rows
 * are built by getSrcDstRow and getApplicationRow into the dataObject field, and getSrcDstRow also
 * totals octets per bucket in the static MEM_VAL map, which run hands to TrafficInMemoryHolder at
 * the end. The static getLinkTopsData overloads scan every bucket not stamped in the future and
 * add up the ten one-minute slots per interface or per bucket.
 */
package com.adventnet.netflow.flow.util;

import EDU.oswego.cs.dl.util.concurrent.ClockDaemon;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.server.SystemPerformanceDetails;
import com.adventnet.netflow.cloudflow.vpc.utils.CloudFlowUtil;
import com.adventnet.netflow.dflows.FlowSeqDataHandler;
import com.adventnet.netflow.dynamictable.DataSpaceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runnable whose periodic runs come from the ClockDaemon schedule set up in scheduleForNextTime;
 * getInstance hands out a fresh object each time, so instance fields belong to one run while
 * goInToDump, tenMinScheduler and MEM_VAL are shared by all instances.
 */
public class FlowDumper implements Runnable {

	private static final Logger FLOWDUMPLOGGER = Logger.getLogger("com.adventnet.netflow.FlowDumper");

	/**
	 * Target of the rows built by handleApp and handleSrcDst; dumpAdapter replaces it with a new
	 * persistence DataObject for each dataspace before adding rows and saving it.
	 */
	DataObject dataObject = null;
	/**
	 * Set once the first locked run registers the ten-minute schedule, so later runs never create
	 * a second ClockDaemon.
	 */
	public static boolean tenMinScheduler = false;
	ArrayList asLtArrLst = null;
	
	/**
	 * True while no dump holds the lock; getLock clears it and freeLock sets it again, and being
	 * static it guards dumps across all instances.
	 */
	private static boolean goInToDump = true;
	protected String convTenMinFname = null;
	protected String ipGconvTenMinFname = null;
	/**
	 * Folder for temporary aggregate data under the shared path or home directory; run passes it
	 * to FlowSeqDataHandler together with the older bucket time.
	 */
	protected String servName = ITOMFosUtil.getInstance().getSharedPathOrHomeDir()+"TmpAggData"+File.separator;
	
	public String getAggFolderName()
	{
	    return servName;
	}
	/**
	 * Returns a new object on every call, not a shared one.
	 */
	public static FlowDumper getInstance() {
		return new FlowDumper();
	}

	public void setCreateBuffer()
	{
	    convTenMinFname = null;
	}
	public void clearASBuffer()
	{
	}
	public void clearBuffer()
	{
	    convTenMinFname = null;
	}
	public void setdumpTime(long time)
	{
	}
	/**
	 * Builds a new SimpleDateFormat on each call, giving 24-hour time to the second in the JVM
	 * default time zone.
	 */
	public String getDateFormatString(Timestamp tt)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(tt);
	}
	public void clearTopstats()
	{
	}
	public void clearTopStatsTotal()
	{
	}

	public void setWLCBuffer(String dsName)
	{
	}
	public void handleTopStats()
	{
	}
	boolean completed = false;
	@Override
	public void run() {

		// startTime also seeds the alert filter restart in the finally block, floored to its
		// ten-minute bucket.
		long startTime = System.currentTimeMillis();
		FLOWDUMPLOGGER.info("************************************************************");
		FLOWDUMPLOGGER.log(Level.INFO,"FlowDumper start time : {0} ",new Timestamp(startTime));
		// The flow rate is recorded on every run, even when the lock is busy and no dump follows.
		dumpFlowRate();

		long firstTime = -1;
		if (getLock()) {
			try 
			{ 
				completed = false;
				TRHandler handler = TRHandler.getHandlerInstance();
				long flowdumptime = System.currentTimeMillis();
				// Only the first run that gets the lock registers the periodic schedule; later
				// runs arrive through that schedule.
				scheduleForNextTime();
    	        // Both times are floored to ten-minute buckets: at 12:25:30, firstTime is 12:05:30
    	        // floored to 12:00 and secondTime is 12:15:30 floored to 12:10, while the current,
    	        // still-filling 12:20 bucket is left alone.
    	        firstTime    = (flowdumptime - (600000L * 2)) / 600000L * 600000L;
                long secondTime  = (flowdumptime - 600000L   ) / 600000L * 600000L;
				FLOWDUMPLOGGER.info("FlowDumper firstTime:"+new Timestamp(firstTime)+" secondTime:"+new Timestamp(secondTime));

				try {
					long ctMillis = System.currentTimeMillis();
					FLOWDUMPLOGGER.info("FlowDumper file logger with time "+new Timestamp(firstTime));
					// The older bucket is written to file before the database pass; a failure here
					// is only printed, so the database dump still runs.
					FlowLogger.getInstance().writeToFile((ConcurrentHashMap)handler.getTopHash(firstTime), (long)firstTime);
					FLOWDUMPLOGGER.info("Time Taken to load all the one min data is  " + (System.currentTimeMillis() - ctMillis));
				} catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					// Waits 20 seconds before reading the dataspace maps and buckets; an interrupt
					// frees the lock, but the dump still carries on afterwards.
					Thread.sleep(20000L);
				}
				catch(InterruptedException ie)
				{
					ie.printStackTrace();
					freeLock();
				}

				ConcurrentHashMap<String, ArrayList<Long>> dataSpaces = DataSpaceHandler.getSingletonInstance().getdataSpaceVsinfidMap();
				Iterator<String> dsNamesIter = dataSpaces.keySet().iterator();

				ConcurrentHashMap<String, ArrayList<Long>> routerdataSpaces = DataSpaceHandler.getSingletonInstance().getdataSpaceVsapmacMap();
				Iterator<String> routerIter = routerdataSpaces.keySet().iterator();

				ConcurrentHashMap firstHash    = handler.getTopHash(firstTime);
				ConcurrentHashMap secondHash   = handler.getTopHash(secondTime);

				// A bucket that is missing or empty is skipped for every dataspace; iterate 1 goes
				// with the older bucket and 0 with the newer one.
				boolean hasFirst  = ((firstHash  != null) && (!firstHash.isEmpty()));
				boolean hasSecond = ((secondHash != null) && (!secondHash.isEmpty()));

				clearTopStatsTotal();
				clearwlcTopStatsTotal();
				if(hasFirst) {
					FLOWDUMPLOGGER.info("handler FirstTime timeValue:"+firstTime+" size:"+firstHash.size());
				}
				if(hasSecond)
				{
				    FLOWDUMPLOGGER.info("handler SecondTime timeValue:"+secondTime+" size:"+secondHash.size());
				}

				// Start of Dumping WLC Data
				while (routerIter.hasNext()) {
					// WLC dataspaces come from the dataspace-to-AP map and are dumped before
					// interface dataspaces, each with its buffer set before and cleared after both
					// buckets.
					final String dsName = routerIter.next();
					setWLCBuffer(dsName);
					if(hasFirst) {
						dumpWLCdata(firstHash, firstTime, dsName, 1);
					}
					if(hasSecond) {
						dumpWLCdata(secondHash, secondTime, dsName, 0);
					}
					clearWLCbuffer();
				}
				handlewlcTopStats();
				// End of Dumping WLC data

				while (dsNamesIter.hasNext()) {
					long localStart = System.currentTimeMillis();
					String dsName = dsNamesIter.next();

					FLOWDUMPLOGGER.log(Level.INFO,"**FlowDumper is starting for DataSpace {0}",dsName);

					// Dataspace names starting with AS take the AS buffer path here and the
					// handleAS path inside dumpToDB.
					boolean isAS = dsName.startsWith("AS");
					if(isAS) {
						setASBuffer(dsName);
					} else {
						setCreateBuffer(dsName);
					}
                    if (hasFirst) {
                        dumpToDB(handler.getTopHash(firstTime), firstTime, 1, dsName);
                    }
                    if (hasSecond) {
					    dumpToDB(handler.getTopHash(secondTime), secondTime, 0, dsName);
                    }

					// With more than three buckets in memory, buckets older or newer than the two
					// dumped here are handled too; lastDs is true only for the last dataspace, so
					// shared stray buckets are written to file and removed once, after every
					// dataspace has had its rows.
					if(handler.getTopHash().size() > 3) {
						invalidBucketHandler(handler.getTopHash(), dsName, !dsNamesIter.hasNext());
						if(!isAS) {
							clearTopstats();    // Only for non AS devices
						}
					}
					if(isAS) {
						clearASBuffer();
					} else {
						clearBuffer();
					}
					FLOWDUMPLOGGER.info(" Total  Time taken for Flow Dumper to load for DataSpace   " + dsName + " and the time is " + (((System.currentTimeMillis()) - localStart) / (1000*60)) +" minutes "); 
				}

                // Alert traffic totals are updated for both buckets only after all dataspaces are
                // done.
                AggregatedAlertFilter.getInstance().updateTrafficForDevices(handler.getTopHash(firstTime), firstTime, 1);
                AggregatedAlertFilter.getInstance().updateTrafficForDevices(handler.getTopHash(secondTime), secondTime, 0);
				handleTopStats();

				if (hasFirst) {
				    FlowSeqDataHandler.getInstance().dumpFlowSeqDetails(firstTime, servName);
				}
				// Only the older bucket is removed; the newer one stays and becomes firstTime on
				// the run ten minutes later, which is when its per-minute source/destination rows
				// get written.
				handler.cleanHash(firstTime);
			} 
			catch (Exception e) 
			{
				// An exception ends the dump early; the finally block still pushes MEM_VAL, frees
				// the lock and restarts the alert filter.
				e.printStackTrace();
				freeLock();
			} finally
			{
				try {
					// Hands the per-bucket octet totals gathered by addOctetHash to
					// TrafficInMemoryHolder whatever happened during the dump.
					TrafficInMemoryHolder.getInstance().updateMemory(MEM_VAL);
				} catch(Exception ex) {
					ex.printStackTrace();
				}

				freeLock();
				FLOWDUMPLOGGER.info(" Total  Time taken for Flow Dumper to load in all  the database  is : " + ((System.currentTimeMillis() - startTime) / (1000*60)) +" minutes "); 

				AggregatedAlertFilter.getInstance();
				// Restarts the aggregated alert filter thread with this run's start floored to ten
				// minutes, so a start at 12:25:30 passes 12:20.
				AggregatedAlertFilter.reInitAggregatedAlertFilterThread((startTime / 600000L) * 600000L);
			}
		} else
		{
			FLOWDUMPLOGGER.info("Can't get FlowDumper lock");
		}
	}		     
	public void clearwlcTopStatsTotal() {

	}
	public void handlewlcTopStats() {

	}
	public void clearWLCbuffer() {

	}
	/**
	 * Walks the WLC dataspace's interface IDs from last to first and, for each one with a LinkTops
	 * in the bucket, passes its conversations, applications and SSIDs to the WLC handlers.
	 * Per-minute source/destination rows go out only when iterate is 1, and fresh collections are
	 * handed to the LinkTops getters for each interface.
	 */
	private void dumpWLCdata(final ConcurrentHashMap topHash, final long time, String dsName, long iterate) throws Exception {
		setdumpTime(time);

		ConcurrentHashMap<String, ArrayList<Long>> dataSpaces = DataSpaceHandler.getSingletonInstance().getdataSpaceVsapmacMap();
		Timestamp timeStamp = new Timestamp(time);
		LinkTops ltops = null;

		ArrayList ids = dataSpaces.get(dsName);
		// A dataspace with no interface list, or an empty one, is logged and skipped.
		if((ids == null) || (ids.isEmpty())) {
			FLOWDUMPLOGGER.info(" This dataspace "+dsName+" does not have any Interfaces ");
			return;
		}

		for (int count = ids.size() - 1; count > -1; count--) {
			Long ifID = (Long) ids.get(count);
			ltops = (LinkTops) topHash.get(ifID);
			if(ltops != null) {
				LinkedList convin  = new LinkedList();
				LinkedList convout = new LinkedList();
				ConcurrentHashMap appin      = new ConcurrentHashMap();
				ConcurrentHashMap appout     = new ConcurrentHashMap();
				ConcurrentHashMap ssidin     = new ConcurrentHashMap();
				ConcurrentHashMap ssidout     = new ConcurrentHashMap();

				if(iterate == 1) {
					handleWLCSrcDst(ltops.getOneMinSrcTraffic(), ltops.getOneMinSrcPackets(),"WLCSrcIf10Min",ifID,timeStamp,false,dsName);
					handleWLCSrcDst(ltops.getOneMinDstTraffic(), ltops.getOneMinDstPackets(),"WLCDstIf10Min",ifID,timeStamp,false,dsName);
                }
				handlewlcInConv(ltops.getClearTopWLCInOctetsList(convin), ltops.getOneMinSrcPackets(), time);
				handlewlcOutConv(ltops.getClearTopWLCOutOctetsList(convout), ltops.getOneMinDstPackets(), time);
				addwlcInApp(ltops.getCleanwlcAppsInHash(appin), time,ifID, "WlcApplicationIn10Min", ltops.isGrp());
				addwlcOutApp(ltops.getCleanwlcAppsOutHash(appout), time,ifID, "WlcApplicationOut10Min", ltops.isGrp());
				addwlcInSSID(ltops.getCleanwlcSSIDInHash(ssidin), time,ifID, "WlcSSIDIn10Min");
				addwlcOutSSID(ltops.getCleanwlcSSIDOutHash(ssidout), time,ifID, "WlcSSIDOut10Min");
			}
		}
		clearWLCTopstats();
	}

	public void clearWLCTopstats() {

	}		 

	public long handleWLCSrcDst(final long[] traff, final long[] pkts,final String tableName,Long ifID, Timestamp timeStamp,boolean isGrp,String dsName) throws Exception	{
		return 0;
	}

	public long addwlcInApp(ConcurrentHashMap appHash, final long timestamp,final Long rID, String tblname,boolean isSSIDGrp) {
		return 0;
	}

	public long addwlcOutApp(ConcurrentHashMap appHash, final long timestamp,final Long rID, String tblname,boolean isSSIDGrp) {
		return 0;
	}

	public long addwlcInSSID(ConcurrentHashMap ssidHash, final long timestamp,final Long rID, String tblname) {
		return 0;
	}

	public long addwlcOutSSID(ConcurrentHashMap ssidHash, final long timestamp,final Long rID, String tblname) {
		return 0;
	}

	public void handlewlcInConv(final LinkedList ltops, long[] src, long time) {

	}
	public void handlewlcOutConv(final LinkedList ltops, long[] dst, long time) {

	}

	/**
	 * Registers an ExtendedFlowDumper to run every 600000 ms (ten minutes) on a new ClockDaemon;
	 * the static flag keeps this to one schedule.
	 */
	private void scheduleForNextTime() {
		if (tenMinScheduler == false) {
			ClockDaemon scheduler = new ClockDaemon();
			long interval = 600000L;
			// Passing false to executePeriodically delays the first execution by one full period
			// instead of running it at once.
			scheduler.executePeriodically(interval, new ExtendedFlowDumper(), false);
			tenMinScheduler = true;
		}
	}

	public void setCreateBuffer(String dsName) {
	    convTenMinFname = null;
	}

	public void setASBuffer(String dsName) {

	}

	// This function used to get the data from topHash and to update into the DB
	public void handleAS(ConcurrentHashMap topHash, Timestamp time, long iterate, String dsName, ConcurrentHashMap dataSpaces) {
	}

	/**
	 * Writes one bucket's data for one dataspace: conversations for every interface that has a
	 * LinkTops, then source/destination and application rows for the interfaces that pass the
	 * state test. AS dataspaces go to handleAS instead. Any exception inside the interface loop is
	 * logged and ends this dataspace's pass.
	 */
	protected void dumpToDB(ConcurrentHashMap topHash, long time, long iterate, String dsName) {

		FLOWDUMPLOGGER.info("tophash size "+topHash.size()+" time "+new Timestamp(time));
		setdumpTime(time);
		ConcurrentHashMap<String, ArrayList<Long>> dataSpaces = DataSpaceHandler.getSingletonInstance().getdataSpaceVsinfidMap();
		Timestamp timeStamp = new Timestamp(time);
		// dataSpaces must already hold dsName, since its list size is read here before the null or
		// empty check below.
		FLOWDUMPLOGGER.info(dsName+" FlowDumper - "+dataSpaces.get(dsName).size());

		if(dsName.startsWith("AS")) { // to handle AS
			handleAS(topHash, timeStamp, iterate, dsName, dataSpaces);
			return;
		}

		// These conversation lists and app maps are reused across interfaces: each is passed back
		// into the LinkTops getters and emptied again by handleConv or handleApp.
		LinkedList valToINUpdate  = new LinkedList();
		LinkedList valToOUTUpdate = new LinkedList();

		ConcurrentHashMap<Long, Long> valforInApp;
		ConcurrentHashMap<Long, Long> valforOutApp;

		valforInApp  = new ConcurrentHashMap<Long, Long>();
		valforOutApp = new ConcurrentHashMap<Long, Long>();

		ConcurrentHashMap avcInapp = null;
		ConcurrentHashMap avcOutnapp = null;

		LinkTops tops = null;
		try 
		{	
			ArrayList ids = dataSpaces.get(dsName);
			if((ids == null) || (ids.isEmpty())) {	
				FLOWDUMPLOGGER.info(" This dataspace "+dsName+" does not have any Interfaces ");
				return;
			}
			// Router ID to IP map, used to test whether an interface's router is an AVC router.
			ConcurrentHashMap rIDvsrIP = NetFlowUtil.getIDVSIP();
			for (int count = ids.size() - 1; count > -1; count--) {
				Long ifID = (Long) ids.get(count); // interface ID
				Long groupID = null;

				tops = (LinkTops) topHash.get(ifID);
				if(tops != null) // to handle LinkInfo holder is not yet created for interface ID.
				{	
					// Reset for each interface so AVC data from one interface never reaches the
					// next.
					avcInapp  = null;
					avcOutnapp = null;

					// Plain interfaces get AVC app maps only when their router's IP passes
					// isAVCRouters; group entries always get them and use their own ID as groupID.
					if(!tops.isGrp()) {
						long rID = DataSpaceHandler.getSingletonInstance().getifIDvsrID(ifID);
						if(rIDvsrIP.containsKey(rID) && NetFlowUtil.isAVCRouters((String)rIDvsrIP.get(rID))) {
							avcInapp = (avcInapp == null) ? new ConcurrentHashMap() : avcInapp;
							avcInapp = tops.getCleanAvcTopAppsInHash(avcInapp);

							avcOutnapp = (avcOutnapp == null) ? new ConcurrentHashMap() : avcOutnapp;
							avcOutnapp = tops.getCleanAvcTopAppsOutHash(avcOutnapp);
						}
					} else {
						groupID = ifID;
						avcInapp = (avcInapp == null) ? new ConcurrentHashMap() : avcInapp;
						avcInapp = tops.getCleanAvcTopAppsInHash(avcInapp);

						avcOutnapp = (avcOutnapp == null) ? new ConcurrentHashMap() : avcOutnapp;
						avcOutnapp = tops.getCleanAvcTopAppsOutHash(avcOutnapp);
					}

					// Incoming conversations go to handleConv with isSrc 0 and outgoing ones with
					// 1, whatever the interface state.
					valToINUpdate = tops.getClearTopInOctetsList(valToINUpdate);
					handleConv(valToINUpdate, 0, groupID, ifID);

					valToOUTUpdate = tops.getClearTopOutOctetsList(valToOUTUpdate);
					handleConv(valToOUTUpdate, 1, groupID, ifID);
					// Source/destination and application rows are written only for groups or for
					// interfaces whose NetFlow or cloud state is 0.
					if (( NetFlowUtil.getInstance().getInterfaceState(ifID) == 0 ) || (tops.isGrp()) ||( CloudFlowUtil.getInstance().getInterfaceState(ifID) == 0)) {
						// Per-minute rows are written only on the older-bucket pass (iterate 1);
						// sFlow devices add a second source/destination pair built from the CS
						// arrays with counterTraffic 1.
						if(iterate == 1) {
							handleSrcDst(tops.getOneMinSrcTraffic(), tops.getOneMinSrcPackets(), "SrcIf10Min", ifID, timeStamp, tops.isGrp(), dsName, (short)0);
							handleSrcDst(tops.getOneMinDstTraffic(), tops.getOneMinDstPackets(), "DstIf10Min", ifID, timeStamp, tops.isGrp(), dsName, (short)0);
							if (NetFlowUtil.getInstance().isSFlowDevice(ifID)) {
								handleSrcDst(tops.getCSOneMinSrcTraffic(), tops.getCSOneMinSrcPackets(), "SrcIf10Min", ifID, timeStamp, tops.isGrp(), dsName, (short)1);
								handleSrcDst(tops.getCSOneMinDstTraffic(), tops.getCSOneMinDstPackets(), "DstIf10Min", ifID, timeStamp, tops.isGrp(), dsName, (short)1);
							}
						}
						valforInApp = tops.getCleanTopAppsInHash(valforInApp);
						handleApp(valforInApp, "ApplicationIn10Min", ifID, timeStamp, true, tops.isGrp(), avcInapp, "AvcApplicationIn10Min");
						valforOutApp = tops.getCleanTopAppsOutHash(valforOutApp);
						handleApp(valforOutApp, "ApplicationOut10Min", ifID, timeStamp, false, tops.isGrp(), avcOutnapp, "AvcApplicationOut10Min");
					}
				}
			}
			clearTopstats();
		} catch (Exception ex) {
			FLOWDUMPLOGGER.severe(" Exception while adding 10min  data to DB" + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Stores the flow count gathered since the last run as one FlowRate row, stamped with the
	 * ten-minute bucket of the previous reset time, then resets the counter and publishes a
	 * per-second rate.
	 */
	private void dumpFlowRate() {
		try {
			// A zero reset time means there was no previous run, so the current bucket is used
			// instead; a previous reset at 12:15:42 is stamped 12:10.
			long lstTime = ((NetFlowUtil.flowResetTime1 / 600000L) * 600000L);
			if(lstTime == 0) {
				lstTime = ((System.currentTimeMillis() / 600000L) * 600000L);
			}
			// The reset time and counter are swapped before the row is written, so flows counted
			// during the database write go toward the next run.
			NetFlowUtil.flowResetTime1 = System.currentTimeMillis();
			NetFlowUtil.last_completedCount1 = RawDump.flow_count1;
			RawDump.flow_count1 = 0;

			DataObject dataObject = NetFlowPersistenceRemote.getPersistence().constructDataObject();
			Row fRate = new Row("FlowRate");
			fRate.set("FLOW_COUNT", Long.valueOf(NetFlowUtil.last_completedCount1));
			fRate.set("TIME_FRAME", Long.valueOf(lstTime));
			dataObject.addRow(fRate);
			NetFlowPersistenceRemote.getPersistence().add(dataObject);

			// Divides by the 600 seconds of the ten-minute window; the count is integral, so the
			// fraction is dropped before the double is formed, and 1199 flows gives 1.0.
			double flowrate = (NetFlowUtil.last_completedCount1/600);
			SystemPerformanceDetails.getInstance().updateCache("NFAFlowRate", flowrate, System.currentTimeMillis());
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Drains dumpList from the end and returns how many FlowHolder entries were not null objects;
	 * the list ends empty, so callers can hand it to the next getter. An exception on one entry is
	 * printed and the loop goes on.
	 */
	public long handleConv(LinkedList dumpList, long isSrc, Long groupID, Long ifID) throws Exception {
		long rowCount = 0;
		while (dumpList.size() > 0) {
			try {
				FlowHolder holder = (FlowHolder) dumpList.removeLast();
				if(holder.isNullObj())
					continue;

				rowCount++;
				holder = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		dumpList = null;
		return rowCount;
	}

	/**
	 * Turns each application key and sum in appHash into a row from getApplicationRow and adds it
	 * to the dataObject field. Each entry is removed through the key iterator, so the map ends
	 * empty for reuse, and the return value is the row count (three applications give 3).
	 */
	public long handleApp(ConcurrentHashMap appHash, String tbleName, Long ifID, Timestamp timeStamp, boolean isIn, boolean isIPG, ConcurrentHashMap appavcHash, String avcTableName) throws Exception {

		long rowCount = 0;
		Long appKey;
		Long appSum;
		Row appRecord;
		Iterator eout = appHash.keySet().iterator();

		while (eout.hasNext()) {
			appKey = (Long) eout.next();
			appSum = (Long) appHash.get(appKey);
			eout.remove();
			appRecord = getApplicationRow(tbleName, ifID, appKey, appSum, timeStamp);
			dataObject.addRow(appRecord);
			rowCount++;
		}
		appHash = null;
		return rowCount;
	}

	public long handleTopStats(ConcurrentHashMap appHash, String tbleName, Long ifID, Timestamp timeStamp, DataObject dataObject) throws Exception {
		return 0;
	}

	/**
	 * Builds one ten-minute row through getSrcDstRow when the octet array has any slots and
	 * returns 1; an empty array gives 0 and no row.
	 */
	public long handleSrcDst(long[] traff, long[] pkts, String tableName, Long ifID, Timestamp timeStamp, boolean isGrp, String dsName, short counterTraffic) throws Exception {
		long rowCount = 0;
		if (traff.length > 0) {
			rowCount = getSrcDstRow(this.dataObject, tableName, ifID, traff, pkts, rowCount, timeStamp, isGrp,dsName, counterTraffic);
		}
		return rowCount;
	}

	/**
	 * Dumps or drops buckets outside the two that run handles, judged against the current
	 * ten-minute bucket; lastDs controls whether shared buckets are also written to file and
	 * removed.
	 */
	private void invalidBucketHandler(ConcurrentHashMap topHash, String dsName, boolean lastDs)
	{
		FLOWDUMPLOGGER.info("FlowDumper I B H called size="+topHash.size());
		TreeMap tm = new TreeMap();
		Iterator topHashItr = topHash.keySet().iterator();
		// cTime is the current bucket. With cTime at 12:20, buckets before 12:00 are late and
		// dumped with iterate 1, the 12:00 to 12:30 buckets are left for normal runs, and buckets
		// from 12:40 on are dropped without being dumped.
		long cTime = (((System.currentTimeMillis()/600000L)*600000L));
		while(topHashItr.hasNext())
		{ 
			Long time = (Long)topHashItr.next(); 
			ConcurrentHashMap ltTopHash = (ConcurrentHashMap)topHash.get(time);
			if(time < (cTime - (2*600000L))) {
				FLOWDUMPLOGGER.info("FlowDumper Good invalid time="+new Timestamp(time)+" This is going to be dumped into the database and file and cleaned");
				// Late buckets are dumped for every dataspace but written to file and removed only
				// on the last one, so earlier dataspaces still find them.
				if(lastDs)
				    FlowLogger.getInstance().writeToFile(ltTopHash, time);
				dumpToDB(ltTopHash, time, 1, dsName);
				if(lastDs)
				    TRHandler.getHandlerInstance().cleanHash(time);
			} else if(lastDs && (time > (cTime + 600000L))) {
				FLOWDUMPLOGGER.info("FlowDumper Bad invalid time="+new Timestamp(time)+" This is going to be cleaned");
				TRHandler.getHandlerInstance().cleanHash(time);
			}
		}
		// This second pass only logs the bucket times still left.
		topHashItr = topHash.keySet().iterator();
		while(topHashItr.hasNext())
		{ 
			Long time = (Long)topHashItr.next();
			FLOWDUMPLOGGER.info("FlowDumper remaining buck are ="+new Timestamp(time));
		}
		FLOWDUMPLOGGER.info("FlowDumper I B H finished size="+topHash.size());
	}

    /**
     * Sets columns by index: 2 is the interface ID, 3 the application key, 4 the summed value and
     * 5 the bucket time; column 1 is not set here.
     */
    protected Row getApplicationRow(String tableName, Long ifID, Long appKey, Long appSum, Timestamp timeStamp) {

        Row appRecord = new Row(tableName);
        appRecord.set(2, ifID);
        appRecord.set(3, appKey);
        appRecord.set(4, appSum);
        appRecord.set(5, timeStamp);
        return appRecord;
    }

    /**
     * Folds ten one-minute slots into one ten-minute row with total octets, total packets, and the
     * minimum, maximum and average octets. It adds the row to dobj, feeds MEM_VAL for
     * counterTraffic 0, and returns rowcount plus one.
     */
    protected long getSrcDstRow(DataObject dobj, String tablename, Long ifID, long oct[], long pkt[], long rowcount, Timestamp timeStamp, boolean isGrp, String dsName, short counterTraffic) throws Exception {

		String tenMinTabl = null;
		boolean isSrc = true;

		// Any name not starting with Src is treated as a destination table; the row goes to the
		// base table suffixed with an underscore and the dataspace name.
		if (tablename.startsWith("Src")) {
			tenMinTabl 	= "SrcIf10Min";
		} else {
			tenMinTabl 	= "DstIf10Min";
			isSrc = false;
		}

		Row tenMinRow = new Row(tenMinTabl+"_"+dsName);
		boolean firsttime = true;
		long octmax = 0;
		long octmin = 0;
		long actualtraff = 0;
		long actualpkts = 0;
		long totaltraff = 0;
		long totalpkt = 0;

		// Reads exactly ten slots, so oct and pkt need at least ten entries; minimum and maximum
		// are taken over octets only.
		for ( int arrindex = 0; arrindex < 10; arrindex++) {
			actualtraff = oct[arrindex];
			actualpkts  = pkt[arrindex];
			totaltraff += actualtraff;
			totalpkt += actualpkts;
			if (firsttime) {
				octmin = actualtraff;
				octmax = actualtraff;
				firsttime = false;
			}
			if (octmax < actualtraff) {
				octmax = actualtraff;
			}
			if (octmin > actualtraff) {
				octmin = actualtraff;
			}
		}

		// Average per slot divides by the array length; for octets {5,0,0,0,0,0,0,0,0,15} the
		// total is 20, the minimum 0, the maximum 15 and the average 2.
		long avg = (totaltraff / oct.length);
		// IDs come from a BIGINT sequence named after the passed table name and the dataspace,
		// created on first use.
		long seqid = (Long)SequenceGeneratorRepository.getOrCreate(tablename+"_"+dsName, "BIGINT").nextValue();
		tenMinRow.set(1, seqid);
		tenMinRow.set(2, ifID);
		tenMinRow.set(3, totaltraff);
		tenMinRow.set(4, totalpkt);
		tenMinRow.set(5, timeStamp);
		tenMinRow.set(6, octmin);
		tenMinRow.set(7, octmax);
		tenMinRow.set(8, avg);
		// Column 9 holds counterTraffic as an Integer; only rows with value 0 add to MEM_VAL
		// below.
		tenMinRow.set(9, Integer.valueOf(counterTraffic));

		dobj.addRow(tenMinRow);
		rowcount++;

		if (counterTraffic == 0) {
			addOctetHash(timeStamp.getTime(), ifID, totaltraff, isSrc);
		}
		return rowcount;
	}

	/**
	 * Maps bucket time to interface ID string to {source octets, destination octets}; addOctetHash
	 * fills it and run hands it to TrafficInMemoryHolder at the end of each dump.
	 */
	private static final TreeMap<Long, HashMap<String, long[]>> MEM_VAL = new TreeMap<Long, HashMap<String, long[]>>();

	/**
	 * Adds oct to slot 0 (source) or slot 1 (destination) for the interface in the bucket,
	 * creating the bucket map and the two-slot array on first use; interfaces whose NetFlow state
	 * is not 0 are skipped. Repeated calls add up, so 100 and then 50 source octets leave slot 0
	 * at 150.
	 */
	protected static void addOctetHash(long time, Long ifID, long oct, boolean isSrc) {

		if(NetFlowUtil.getInstance().getInterfaceState(ifID) != 0) {
			return;
		}
		long[] octVal = null;

		HashMap<String, long[]> localMem = MEM_VAL.get(time);

		if(localMem == null)
		{
			localMem = new HashMap<String, long[]>();
			octVal = new long[2];
			localMem.put(String.valueOf(ifID), octVal);
			MEM_VAL.put(time, localMem);
		} else
		{
			String infID = String.valueOf(ifID);
			if(localMem.containsKey(infID)) {
				octVal = localMem.get(infID);
			} else {
				octVal = new long[2];
				localMem.put(String.valueOf(ifID), octVal);
			}
		}

		if(isSrc) {
			octVal[0] += oct;
		} else {
			octVal[1] += oct;
		}
	}


	/**
	 * For the listed interfaces, sums the ten one-minute packet or octet slots over every past
	 * bucket into INDAT (source) and OUTDAT (destination), each keyed by interface ID.
	 */
	public static Hashtable getLinkTopsValData(ArrayList ifID, String option)
	{
		TRHandler handler = TRHandler.getHandlerInstance();
		Hashtable wholeHash = new Hashtable();
		TreeMap dataInHash = new TreeMap();	
		TreeMap dataOutHash = new TreeMap();	
		long[] srcif1Min = new long[10];
		long[] dstif1Min = new long[10];
		ConcurrentHashMap memDatHolder = handler.getTopHash();

		Iterator itr = (memDatHolder.keySet()).iterator();
		while (itr.hasNext()) 
		{
			Long time = (Long)itr.next();
			// Buckets stamped in the future are skipped.
			if( time > (System.currentTimeMillis()) )
			{
				continue;
			}
			ConcurrentHashMap ltTopHash = (ConcurrentHashMap)memDatHolder.get(time);
			for(int i=0; i<ifID.size(); i++)
			{		
				long[] srcif1Min_Tot = new long[10];
				long[] dstif1Min_Tot = new long[10];
				Long if_ID =(Long)ifID.get(i);
				// Interfaces missing from the status hash are counted just like those in state 0.
				if (! (NetFlowUtil.getInstance().getIfStatusHash().containsKey(if_ID)) || (NetFlowUtil.getInstance().getInterfaceState(if_ID) == 0)){
					LinkTops lt = (LinkTops)ltTopHash.get(if_ID);
					if (lt != null) 
					{
						// The option packets reads packet arrays; any other option reads octet
						// arrays.
						if(option.equalsIgnoreCase("packets")) {
							if(lt.getOneMinSrcPackets() != null) {
								srcif1Min = lt.getOneMinSrcPackets();
							}
							if(lt.getOneMinDstPackets() != null) {
								dstif1Min = lt.getOneMinDstPackets();
							}
						} else {
							if(lt.getOneMinSrcTraffic() != null) {
								srcif1Min = lt.getOneMinSrcTraffic();
							}
							if(lt.getOneMinDstTraffic() != null) {
								dstif1Min = lt.getOneMinDstTraffic();
							}
						}

						// Totals accumulate in place per interface across buckets, so each result
						// array ends as the ten-slot sum over all past buckets.
						if (dataInHash.get(if_ID) != null) 
						{
							srcif1Min_Tot = (long[])dataInHash.get(if_ID);
						}

						if (dataOutHash.get(if_ID) != null) 
						{
							dstif1Min_Tot = (long[])dataOutHash.get(if_ID);
						}

						for(int k = 0 ; k < srcif1Min.length; k++)
						{
							srcif1Min_Tot[k] += srcif1Min[k];

						}

						for(int k = 0 ; k < dstif1Min.length; k++)
						{
							dstif1Min_Tot[k] += dstif1Min[k];

						}
						dataInHash.put(if_ID, srcif1Min_Tot);
						dataOutHash.put(if_ID, dstif1Min_Tot);
					}
				}
			}	
		}

		wholeHash.put("INDAT", dataInHash);
		wholeHash.put("OUTDAT", dataOutHash);
		return wholeHash;
	}

	public static Hashtable getLinkTopsData(ArrayList ifID, String option) {
		return getLinkTopsData(ifID, option, false);
	}
	/**
	 * Returns INDAT and OUTDAT maps of ten-slot sums for source and destination traffic or
	 * packets, taken from every past bucket; isCounterTraffic switches to the CS arrays.
	 */
	public static Hashtable getLinkTopsData(ArrayList ifID, String option, boolean isCounterTraffic) {
		TRHandler handler = TRHandler.getHandlerInstance();
		Hashtable wholeHash = new Hashtable();
		TreeMap dataInHash = new TreeMap();
		TreeMap dataOutHash = new TreeMap();
		long[] srcif1Min = new long[10];
		long[] dstif1Min = new long[10];
		ConcurrentHashMap memDatHolder = handler.getTopHash();
		Iterator itr = null;

		// With an ID list the results are keyed by bucket time and sum every listed interface;
		// without one they are keyed by interface and sum every bucket.
		if (ifID != null) {

			itr = (memDatHolder.keySet()).iterator();
			while (itr.hasNext()) {
				long[] srcif1Min_Tot = new long[10];
				long[] dstif1Min_Tot = new long[10];
				Long time = (Long)itr.next();
				if( time > (System.currentTimeMillis()) ) {
					continue;
				}

				ConcurrentHashMap ltTopHash = (ConcurrentHashMap)memDatHolder.get(time);
				for(int i=0; i<ifID.size(); i++) {
					// Each ID goes through String.valueOf and back to Long, so list entries may be
					// of any type whose string form is a number.
					String iID = String.valueOf(ifID.get(i));
					Long rid = Long.parseLong(iID);
					// An interface is kept only when it is a WLC ID, missing from the status hash
					// or in state 0, and also is either not a cloud interface or in cloud state 0.
					if(!(((NetFlowUtil.isWlcrID(rid)) || !(NetFlowUtil.getInstance().getIfStatusHash().containsKey(rid)) || (NetFlowUtil.getInstance().getInterfaceState(rid) == 0)) && (!(CloudFlowUtil.getInstance().isNWIntfExist(rid)) || (CloudFlowUtil.getInstance().getInterfaceState(rid) == 0)))) {
						continue;
					}
					if (ltTopHash.containsKey(Long.valueOf(iID))) {
						LinkTops lt = (LinkTops)ltTopHash.get(Long.valueOf(iID));
						// The options volume, speed, percentage and All read octet arrays, and
						// packets reads packet arrays.
						if(option.equalsIgnoreCase("volume") || option.equalsIgnoreCase("speed") || option.equalsIgnoreCase("percentage") || option.equalsIgnoreCase("All")) {
							if(lt.getOneMinSrcTraffic() != null) {
								srcif1Min = isCounterTraffic ? lt.getCSOneMinSrcTraffic() : lt.getOneMinSrcTraffic();
							}
							if(lt.getOneMinDstTraffic() != null) {
								dstif1Min = isCounterTraffic ? lt.getCSOneMinDstTraffic() : lt.getOneMinDstTraffic();
							}
						} else if(option.equalsIgnoreCase("packets")) {
							if(lt.getOneMinSrcPackets() != null) {
								srcif1Min = isCounterTraffic ? lt.getCSOneMinSrcPackets() : lt.getOneMinSrcPackets();
							}
							if(lt.getOneMinDstPackets() != null) {
								dstif1Min = isCounterTraffic ? lt.getCSOneMinDstPackets() : lt.getOneMinDstPackets();
							}
						}
						for(int n = 0 ; n < srcif1Min.length; n++) {
							srcif1Min_Tot[n] += srcif1Min[n];
						}
						for(int m = 0 ; m < dstif1Min.length; m++) {
							dstif1Min_Tot[m] += dstif1Min[m];
						}
					}
				}
				// One entry is put per past bucket even when no listed interface had data, and
				// then it holds ten zeros.
				dataInHash.put(time, srcif1Min_Tot);
				dataOutHash.put(time, dstif1Min_Tot);
			}
		} else {
			itr = (memDatHolder.keySet()).iterator();
			while (itr.hasNext()) {
				Long time = (Long) itr.next();
				if (time > (System.currentTimeMillis())) {
					continue;
				}
				ConcurrentHashMap ltTopHash = (ConcurrentHashMap) memDatHolder.get(time);
				// Buckets whose map is absent are skipped.
				if (ltTopHash == null) {
					continue;
				}

				Iterator ltItr = (ltTopHash.keySet()).iterator();
				while (ltItr.hasNext()) {
					long[] srcif1Min_Tot = new long[10];
					long[] dstif1Min_Tot = new long[10];
					Long if_ID = (Long) ltItr.next();
					// Same keep test as the listed-ID branch, applied to every interface present
					// in the bucket.
					if (((NetFlowUtil.isWlcrID(if_ID)) || !(NetFlowUtil.getInstance().getIfStatusHash().containsKey(if_ID)) || (NetFlowUtil.getInstance().getInterfaceState(if_ID) == 0)) && (!(CloudFlowUtil.getInstance().isNWIntfExist(if_ID)) || (CloudFlowUtil.getInstance().getInterfaceState(if_ID) == 0))) {
						LinkTops lt = (LinkTops) ltTopHash.get(if_ID);
						if (option.equalsIgnoreCase("packets")) {
							if (lt.getOneMinSrcPackets() != null) {
								srcif1Min = isCounterTraffic ? lt.getCSOneMinSrcPackets() : lt.getOneMinSrcPackets();
							}
							if (lt.getOneMinDstPackets() != null) {
								dstif1Min = isCounterTraffic ? lt.getCSOneMinDstPackets() : lt.getOneMinDstPackets();
							}
						} else {
							if (lt.getOneMinSrcTraffic() != null) {
								srcif1Min = isCounterTraffic ? lt.getCSOneMinSrcTraffic() : lt.getOneMinSrcTraffic();
							}
							if (lt.getOneMinDstTraffic() != null) {
								dstif1Min = isCounterTraffic ? lt.getCSOneMinDstTraffic() : lt.getOneMinDstTraffic();
							}
						}

						if (dataInHash.get(if_ID) != null) {
							srcif1Min_Tot = (long[]) dataInHash.get(if_ID);
						}
						if (dataOutHash.get(if_ID) != null) {
							dstif1Min_Tot = (long[]) dataOutHash.get(if_ID);
						}
						for (int k = 0; k < srcif1Min.length; k++) {
							srcif1Min_Tot[k] += srcif1Min[k];
						}
						for (int k = 0; k < dstif1Min.length; k++) {
							dstif1Min_Tot[k] += dstif1Min[k];
						}
						dataInHash.put(if_ID, srcif1Min_Tot);
						dataOutHash.put(if_ID, dstif1Min_Tot);
					}
				}
			}
		}
		wholeHash.put("INDAT", dataInHash);
		wholeHash.put("OUTDAT", dataOutHash);
		return wholeHash;
	}

	/**
	 * Sums the source and destination octet slots per interface over all past buckets, for
	 * interfaces missing from the status hash or in state 0. It also records under DEVHASH, per
	 * interface, a table from bucket time to a Vector of {input bits, max}.
	 */
	public static HashMap getLinkTopsData()
	{
		HashMap wholeHash = new HashMap();
		HashMap ifID_MemHash = new HashMap();
		TRHandler handler = TRHandler.getHandlerInstance();
		TreeMap dataInHash = new TreeMap();	
		TreeMap dataOutHash = new TreeMap();	
		long[] srcif1Min = new long[10];
		long[] dstif1Min = new long[10];

		ConcurrentHashMap memDatHolder = handler.getTopHash();
		Iterator itr = (memDatHolder.keySet()).iterator();
		while (itr.hasNext()) 
		{
			Long time = (Long)itr.next();
			if( time > (System.currentTimeMillis()) ){
				continue;
			}
			ConcurrentHashMap ltTopHash = (ConcurrentHashMap)memDatHolder.get(time);
			Iterator ltItr = (ltTopHash.keySet()).iterator();
			while(ltItr.hasNext())
			{		
				long[] srcif1Min_Tot = new long[10];
				long[] dstif1Min_Tot = new long[10];
				Long if_ID = (Long)ltItr.next();
				if ( ! (NetFlowUtil.getInstance().getIfStatusHash().containsKey(if_ID) ) || (NetFlowUtil.getInstance().getInterfaceState(if_ID) == 0) ) {
					LinkTops lt = (LinkTops)ltTopHash.get(if_ID);
					if(lt.getOneMinSrcTraffic() != null) {
						srcif1Min = lt.getOneMinSrcTraffic();
					}
					if(lt.getOneMinDstTraffic() != null) {
						dstif1Min = lt.getOneMinDstTraffic();
					}
					double totIn = 0.0;
					double totOut = 0.0;
					double max   = 0.0;
					for(int n = 0 ; n < srcif1Min.length; n++)
					{
						totIn += srcif1Min[n]; 
					}
					// Octets become bits, so a bucket with 1000 source octets gives 8000.0; max
					// starts at 0 for each interface and bucket, so it equals totIn whenever totIn
					// is positive.
					totIn *= 8;
					if(totIn > max)
					{
						max = totIn;
					}

					Hashtable time_octMax = null;
					if(ifID_MemHash.get(if_ID) != null) 
					{
						time_octMax = (Hashtable)ifID_MemHash.get(if_ID);
					} else {
						time_octMax = new Hashtable();
						ifID_MemHash.put(if_ID, time_octMax);
					}
					if (dataInHash.get(if_ID) != null) {
						srcif1Min_Tot = (long[])dataInHash.get(if_ID);
					}

					if (dataOutHash.get(if_ID) != null) {
						dstif1Min_Tot = (long[])dataOutHash.get(if_ID);
					}

					for(int k = 0 ; k < srcif1Min.length; k++) {
						srcif1Min_Tot[k] += srcif1Min[k];	
					}

					for(int k = 0 ; k < dstif1Min.length; k++) {
						dstif1Min_Tot[k] += dstif1Min[k];
					}
					Vector vect = new Vector();
					vect.add(new Double(totIn));
					vect.add(new Double(max));

					time_octMax.put(time, vect);
					dataInHash.put(if_ID,srcif1Min_Tot);
					dataOutHash.put(if_ID,dstif1Min_Tot);
				}
			}
		}

		wholeHash.put("DEVHASH",ifID_MemHash);
		wholeHash.put("INDAT",dataInHash);
		wholeHash.put("OUTDAT",dataOutHash);

		return wholeHash;
	}

	public static HashMap getLinkTopsData(Hashtable infHash, Hashtable ipgTbl) {
		return getLinkTopsData(infHash, ipgTbl, false);
	}

	/**
	 * Runs processData first for the interfaces in infHash and then for the IDs in ipgTbl on every
	 * past bucket, with all calls writing into the same three result maps.
	 */
	public static HashMap getLinkTopsData(Hashtable infHash, Hashtable ipgTbl, boolean isCounterTraffic)
	{
		HashMap wholeHash = new HashMap();
		HashMap ifID_MemHash = new HashMap();
		TRHandler handler = TRHandler.getHandlerInstance();
		TreeMap dataInHash = new TreeMap();	
		TreeMap dataOutHash = new TreeMap();	

		ConcurrentHashMap memDatHolder = handler.getTopHash();

		Iterator itr = (memDatHolder.keySet()).iterator();
		while (itr.hasNext()) 
		{
			Long time = (Long)itr.next();
			if( time > (System.currentTimeMillis()) ){
				continue;
			}

			ConcurrentHashMap ltTopHash = (ConcurrentHashMap)memDatHolder.get(time);
			processData(ltTopHash, infHash, dataInHash, dataOutHash, ifID_MemHash, time, isCounterTraffic);
			processData(ltTopHash, ipgTbl, dataInHash, dataOutHash, ifID_MemHash, time, isCounterTraffic);
		}
		wholeHash.put("DEVHASH",ifID_MemHash);
		wholeHash.put("INDAT",dataInHash);
		wholeHash.put("OUTDAT",dataOutHash);

		return wholeHash;
	}

	/**
	 * Keys of infHash must be numeric strings; each is parsed to a Long and looked up in the
	 * bucket, and IDs without a LinkTops are skipped. The Vector stored per bucket holds only the
	 * input bit total (octets times 8), with no max entry.
	 */
	private static void processData(ConcurrentHashMap ltTopHash, Hashtable infHash, TreeMap dataInHash, 
			TreeMap dataOutHash, HashMap ifID_MemHash, Long time, boolean isCounterTraffic) {
		// A null or empty table returns without touching the result maps.
		if(infHash == null || infHash.isEmpty()) {
			return;
		}
		long[] srcif1Min = new long[10];
		long[] dstif1Min = new long[10];
		Iterator ltItr = (infHash.keySet()).iterator();
		while(ltItr.hasNext())
		{		
			long[] srcif1Min_Tot = new long[10];
			long[] dstif1Min_Tot = new long[10];
			Long if_ID = Long.valueOf((String)ltItr.next());

			LinkTops lt = (LinkTops)ltTopHash.get(if_ID);
			if (lt == null || lt == null ) {
				continue; 
			}
			if(lt.getOneMinSrcTraffic() != null) {
				srcif1Min = isCounterTraffic ? lt.getCSOneMinSrcTraffic() : lt.getOneMinSrcTraffic();
			}
			if(lt.getOneMinDstTraffic() != null) {
				dstif1Min = isCounterTraffic ? lt.getCSOneMinDstTraffic() : lt.getOneMinDstTraffic();
			}
			double totIn = 0.0;

			for(int n = 0 ; n < srcif1Min.length; n++)
			{
				totIn += srcif1Min[n]; 
			}
			totIn *= 8;

			Hashtable time_octMax = null;
			if(ifID_MemHash.get(if_ID) != null) 
			{
				time_octMax = (Hashtable)ifID_MemHash.get(if_ID);
			} else {
				time_octMax = new Hashtable();
				ifID_MemHash.put(if_ID, time_octMax);
			}
			if (dataInHash.get(if_ID) != null) {
				srcif1Min_Tot = (long[])dataInHash.get(if_ID);
			}

			if (dataOutHash.get(if_ID) != null) {
				dstif1Min_Tot = (long[])dataOutHash.get(if_ID);
			}

			for(int k = 0 ; k < srcif1Min.length; k++) {
				srcif1Min_Tot[k] += srcif1Min[k];	
			}

			for(int k = 0 ; k < dstif1Min.length; k++)
			{
				dstif1Min_Tot[k] += dstif1Min[k];
			}
			Vector vect = new Vector();
			vect.add(new Double(totIn));

			time_octMax.put(time, vect);
			dataInHash.put(if_ID, srcif1Min_Tot);
			dataOutHash.put(if_ID, dstif1Min_Tot);
		}
	}

	/**
	 * Blocks, polling every 4 seconds, until the dump lock is free and then takes it; it returns
	 * true while holding the lock, so the caller must call freeLock.
	 */
	public boolean getDumpStatus() {
		while (getLock() != true) {
			try {
				Thread.sleep(4000L);
			} catch (Exception e) {}
		}
		return true;
	}

	/**
	 * Test-and-clear of goInToDump that returns true only to the caller that found it set.
	 */
	public synchronized boolean getLock() {
		if (goInToDump == true) 
		{
			goInToDump = false;
			return true;
		}
		return false;
	}

	/**
	 * Sets the flag back so the next getLock succeeds; calling it twice is harmless.
	 */
	public synchronized void freeLock() {
		goInToDump = true;
	}

	/**
	 * Writes ten-minute source/destination rows for one given bucket map into every non-AS
	 * dataspace, saving one new DataObject at the end of each dataspace. The same state-or-group
	 * test as dumpToDB picks the interfaces, and sFlow devices also get counterTraffic 1 rows.
	 */
	public void dumpAdapter(ConcurrentHashMap topHash, long time) {
		try {	
			ConcurrentHashMap<String, ArrayList<Long>> dataSpaces = DataSpaceHandler.getSingletonInstance().getdataSpaceVsinfidMap();
			Timestamp timeStamp = new Timestamp(time);

			Iterator<String> dsNamesIter = dataSpaces.keySet().iterator();

			while(dsNamesIter.hasNext())
			{
			    long rowCount = 0;
				String dsName = dsNamesIter.next();

				if(dsName.startsWith("AS"))
					continue;

				// Replacing the field here means the rows from getSrcDstRow land in this
				// dataspace's object only.
				this.dataObject = NetFlowPersistenceRemote.getPersistence().constructDataObject();

				FLOWDUMPLOGGER.info(dsName+" - count:"+dataSpaces.get(dsName).size());
				ArrayList ids = (ArrayList) dataSpaces.get(dsName);
				long len = ids.size() - 1;
				LinkTops tops = null;

				for (int i = (int)len; i > -1; i--) {
					Long ifID = (Long) ids.get(i);
					tops = (LinkTops) topHash.get(ifID);

					if (tops != null && ((NetFlowUtil.getInstance().getInterfaceState(ifID) == 0) || tops.isGrp() || ( CloudFlowUtil.getInstance().getInterfaceState(ifID) == 0)) ){
						// this collects the 1 Min data
						long[] src1min_traf = tops.getOneMinSrcTraffic();
						long[] src1min_Pkts = tops.getOneMinSrcPackets();

						if (src1min_traf.length > 0) {
							rowCount +=  getSrcDstRow(this.dataObject, "SrcIf10Min", ifID, src1min_traf, src1min_Pkts, rowCount, timeStamp, tops.isGrp(), dsName, (short)0);
						}
						long[] dst1min_traf = tops.getOneMinDstTraffic();
						long[] dst1min_Pkts = tops.getOneMinDstPackets();

						if (dst1min_traf.length > 0) {
							rowCount +=  getSrcDstRow(this.dataObject, "DstIf10Min", ifID, dst1min_traf, dst1min_Pkts, rowCount, timeStamp, tops.isGrp(), dsName, (short)0);
						}

						if (NetFlowUtil.getInstance().isSFlowDevice(ifID)) {
							long[] cs_src1min_traf = tops.getCSOneMinSrcTraffic();
							long[] cs_src1min_Pkts = tops.getCSOneMinSrcPackets();

							if (cs_src1min_traf.length > 0) {
								rowCount +=  getSrcDstRow(this.dataObject, "SrcIf10Min", ifID, cs_src1min_traf, cs_src1min_Pkts, rowCount, timeStamp, tops.isGrp(), dsName, (short)1);
							}
							long[] cs_dst1min_traf = tops.getCSOneMinDstTraffic();
							long[] cs_dst1min_Pkts = tops.getCSOneMinDstPackets();

							if (cs_dst1min_traf.length > 0) {
								rowCount +=  getSrcDstRow(this.dataObject, "DstIf10Min", ifID, cs_dst1min_traf, cs_dst1min_Pkts, rowCount, timeStamp, tops.isGrp(), dsName, (short)1);
							}
						}
					}
				}
				NetFlowPersistenceRemote.getPersistence().add(this.dataObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Fetches the in and out traffic (or packet) value of the given interface for the minute of the given time.
	 */
	public static long[] getLinkTopsData(Timestamp ts, Long ifID, long in_Out,long trafficParam) {
		long[] values = new long[2];
		TRHandler handler = TRHandler.getHandlerInstance();
		long[] srcif1Min = new long[10];
		long[] dstif1Min = new long[10];
		long flowTime = ts.getTime();
		// bucketTime picks the ten-minute bucket and minute % 10 picks the slot inside it, so a
		// timestamp at 12:37 reads bucket 12:30, slot 7.
		long bucketTime = ((flowTime/600000L)*600000L);
		long minute = ts.getMinutes();
		long arrIndex = minute%10;
		ConcurrentHashMap memDatHolder = handler.getTopHash();

		try {
			ConcurrentHashMap memData = (ConcurrentHashMap)memDatHolder.get(bucketTime);
			LinkTops ltops = null;
			if( memData != null)
			{
				ltops = (LinkTops)memData.get(ifID);
			}
			// When the bucket or the interface has no data, the result stays {0, 0}.
			if(ltops == null) {
				return values;
			}

			// Values are read only for interfaces in state 0 or for groups; anything else returns
			// {0, 0}.
			if( (NetFlowUtil.getInstance().getInterfaceState(ifID) == 0) || (ltops.isGrp()) ){
				// trafficParam 33 reads packet arrays and any other value reads octet arrays;
				// in_Out 40 fills values[0] from the source array, 41 fills values[1] from the
				// destination array, and 42 fills both.
				if(trafficParam == 33) {
					if((in_Out == 40) || (in_Out == 42)) {
						values[0] = ltops.src1min_pkts[(int)arrIndex];
					}
					if((in_Out == 41) || (in_Out == 42)) {
						values[1] = ltops.dst1min_pkts[(int)arrIndex];
					}
				} else {
					if((in_Out == 40) || (in_Out == 42)) {
						values[0] = ltops.src1min_traff[(int)arrIndex];
					}
					if((in_Out == 41) || (in_Out == 42)) {
						values[1] = ltops.dst1min_traff[(int)arrIndex];
					}
				}
			} else {
				System.out.println("i am going to return 0");
			}
		}
		catch(Exception excep) {
			// On an exception the error is printed and whatever was already filled is returned.
			System.out.println("Problem in fetching values");
			excep.printStackTrace();
		}
		return values;
	}
}
