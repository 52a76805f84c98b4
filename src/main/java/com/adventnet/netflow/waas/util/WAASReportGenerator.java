/*
 * Thin entry point for WAAS report pages. Most methods pass their arguments straight to
 * WAASQueryUtil, fixing the device role (CM or WAE), the limit or the search map where needed.
 * generateTrafficTimeGraph builds a chart dataset through WAASGraphGenerator and stores it in the
 * HTTP session under "dataset". It returns an empty string, so the chart data reaches its reader
 * only through that session attribute.
 */
package com.adventnet.netflow.waas.util;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpSession;

import org.jfree.data.time.TimeTableXYDataset;

public class WAASReportGenerator {
	private static WAASReportGenerator waasReportGenerator = null;
	
	public static WAASReportGenerator getInstance() {
	      if (waasReportGenerator == null) {
	    	  waasReportGenerator = new WAASReportGenerator();
	        
	      }
	      return waasReportGenerator;
	}
	
	public ArrayList getCMDetails() {
		// Same argument pattern that WAASNetFlowSyncUtil uses for WAE devices (zero rows, zero
		// page, empty search), but with role CM.
		return WAASQueryUtil.getInstance().getDeviceDetails(0, 0, "","CM");
	}
	public ArrayList getWAEDetails(long showRows,long pageCount,String searchString) {
		return WAASQueryUtil.getInstance().getDeviceDetails(showRows, pageCount, searchString,"WAE");
	}
	public ArrayList getMonitoredApplicationForWAE() {
		return WAASQueryUtil.getInstance().getAppListForWae();
	}
	/**
	 * Overload without a limit; it passes 0 as the limit to getAppTrafficResult.
	 */
	public HashMap getMonitoredAppTraffic(String deviceName,String timePeriod,boolean gettotal, String appName,long startTime,long endTime,String tZone){
		return WAASQueryUtil.getInstance().getAppTrafficResult(deviceName, timePeriod,gettotal,appName ,startTime,endTime, 0,tZone);
	}
	
	public HashMap getMonitoredAppTraffic(String deviceName,String timePeriod,boolean gettotal, String appName,long startTime,long endTime,long limit,String tZone){
		return WAASQueryUtil.getInstance().getAppTrafficResult(deviceName, timePeriod,gettotal,appName ,startTime,endTime, limit,tZone);
	}
	/**
	 * peerStats false gives WAN and LAN megabyte series; true gives the four pass-through kilobyte
	 * series. Both are filtered to monAppName.
	 */
	public String generateTrafficTimeGraph(HashMap dataMap, boolean isStacked, String frequency, boolean peerStats, long startTime, long endTime, String monAppName,String timeZone,HttpSession sess){
		TimeTableXYDataset lineGraphDataset = null;
		if (!peerStats) {
				lineGraphDataset = WAASGraphGenerator.getInstance().getLineGraphDataset(dataMap,monAppName);
		} else {
				lineGraphDataset = WAASGraphGenerator.getInstance().getPassThroGraphDataset(dataMap,monAppName);
		}
		// With a null session the dataset is built and discarded. Otherwise any earlier "dataset"
		// attribute in that session is replaced.
		if (sess != null) {
				sess.setAttribute("dataset", lineGraphDataset);
		}
		return "";
	}

	public HashMap getDeviceDiskInfoDetails(String deviceName, String timePeriod, long startTime,long endTime,String tZone){
		return WAASQueryUtil.getInstance().getDeviceDiskDetails(deviceName, timePeriod, startTime, endTime,tZone);
		
	}
	
	public ArrayList getWAEConnectionStats(String deviceName, String timePeriod, long startTime, long endTime, long showRows,long pageCount,String tZone){
		return WAASQueryUtil.getInstance().getDeviceConnStats(deviceName, timePeriod,startTime,endTime,showRows,pageCount,tZone);
	}
	
	public ArrayList getDeviceGroupStats(){
		return WAASQueryUtil.getInstance().getDeviceGroupInfo();
	}
	/**
	 * Packs the nine filters into a map whose keys are the parameter names. The map goes to the
	 * map-taking overload of getDeviceDetails with role WAE. Null filters are stored as null
	 * values.
	 */
	public ArrayList getWAEDetails(long showRows, long pageCount, String searchName,String searchRole, String searchVersion, String searchModel, String searchIP,String searchStatus, String searchMac, String searchLoc,String showAll){
		HashMap searchMap = new HashMap();
		searchMap.put("searchName", searchName);
		searchMap.put("searchRole", searchRole);
		searchMap.put("searchVersion", searchVersion);
		searchMap.put("searchModel", searchModel);
		searchMap.put("searchIP", searchIP);
		searchMap.put("searchStatus", searchStatus);
		searchMap.put("searchMac", searchMac);
		searchMap.put("searchLoc", searchLoc);
		searchMap.put("showAll", showAll);
		return WAASQueryUtil.getInstance().getDeviceDetails(showRows, pageCount, searchMap,"WAE");
	}
	public HashMap getDeviceGroupTraffic(String deviceGroupID, String timePeriod, long startTime, long endTime,String tZone){
		
		return WAASQueryUtil.getInstance().getDeviceGroupTraffic(deviceGroupID, timePeriod, startTime, endTime,tZone);
	}
	
	
	
}
