/*
 * Caches the rows of the AWSRegion table in a static map keyed by REGION_NAME, where each value is
 * a two-element list holding REGION_INDEX then REGION_ID. getInstance creates the single instance
 * and fills the map, so it must run before any static lookup reads the map. Lookups turn a name
 * into an SDK Region, an index or an ID, turn an ID back into a name, or keep the names whose ID
 * CloudFlowUtil maps to interfaces.
 */
package com.adventnet.netflow.cloudflow.vpc.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import software.amazon.awssdk.regions.Region;

public class AWSRegion  {
	
	private static AWSRegion awsRegObj = null;
	/**
	 * Shared by all instances and static methods; list position 0 always holds REGION_INDEX and
	 * position 1 holds REGION_ID.
	 */
	private static HashMap<String,ArrayList> awsRegionList = null;
	Logger logger=Logger.getLogger("com.adventnet.netflow");

	private AWSRegion(){}

	public static AWSRegion getInstance(){
		if(awsRegObj == null){
			synchronized (AWSRegion.class) {
				awsRegObj = new AWSRegion();
			}
		}
		// Runs on every call, but it queries the database only while the cache is null or empty.
		awsRegObj.loadRegioListInMem();
		return awsRegObj;
	}

	/**
	 * Loads while the map is null or empty. A failed query leaves an empty map that the next
	 * getInstance refills.
	 */
	public void loadRegioListInMem(){
		if(awsRegionList == null || awsRegionList.isEmpty()){
			awsRegionList = new HashMap<>();
		SelectQuery sq = new SelectQueryImpl(new Table("AWSRegion"));
		sq.addSelectColumn(new Column("AWSRegion", "*"));
		try{
			DataObject ds = NetFlowPersistenceRemote.getPersistence().get(sq);
			Iterator it = ds.getRows("AWSRegion");
			while(it.hasNext()){
				Row row = (Row)it.next();
				ArrayList arr = new ArrayList();
				arr.add((Long) row.get("REGION_INDEX"));
				arr.add((Long) row.get("REGION_ID"));
				// A repeated REGION_NAME replaces the list of the earlier row.
				awsRegionList.put((String) row.get("REGION_NAME"), arr);
			}
		}catch(DataAccessException e){
			e.printStackTrace();
		}
		}
	}
	public static Region getRegion(String regionName){
		if(awsRegionList.containsKey(regionName)){
			// REGION_INDEX is used as a position in the SDK's Region.regions() list; for example,
			// a stored 3 returns the fourth entry of that list. An unknown name falls back to
			// AP_SOUTH_1.
			return Region.regions().get(((Long)awsRegionList.get(regionName).get(0)).intValue());
		}
		return Region.AP_SOUTH_1;
	}

	public static long getRegionIndex(String regionName){
		if(awsRegionList.containsKey(regionName)){
			return ((Long)awsRegionList.get(regionName).get(0)).longValue();
		}
		return 0L;
	}
	
	public static ArrayList getAWSRegionNameList() {
		return new ArrayList(awsRegionList.keySet());
	}

	public static long getRegionID(String regionName){
		if(awsRegionList.containsKey(regionName)){
			return ((Long)awsRegionList.get(regionName).get(1)).longValue();
		}
		// An unknown name gives -1 here, while getRegionIndex gives 0.
		return -1L;
	}

	public String getRegionName(long regionID){
		// Scans the map in HashMap order, so if several names share an ID, whichever comes first
		// wins.
		Iterator it = awsRegionList.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String)entry.getKey();
			ArrayList value = (ArrayList)entry.getValue();
			if(((Long)value.get(1)).longValue() == regionID){
				return key;
			}
		}
		return null;
	}

	public ArrayList getSelectedRegionNames() {
		ArrayList<String> regionNames = new ArrayList<>();
		Iterator it = awsRegionList.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String)entry.getKey();
			ArrayList value = (ArrayList)entry.getValue();
			if(CloudFlowUtil.getInstance().getRegionVsIntfList().containsKey(((Long)value.get(1)).longValue())) {
				regionNames.add(key);
			}
		}
		return regionNames;
	}

	public HashMap getRegionList(){
			// Returns the cached map itself, so a change made by a caller affects every later
			// lookup.
			return awsRegionList;
		}
}
