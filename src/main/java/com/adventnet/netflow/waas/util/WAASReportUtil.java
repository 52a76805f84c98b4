/*
 * Helpers for WAAS reports: resolving time windows, converting byte counts, choosing chart tick
 * spacing, picking aggregation-table suffixes from a time range, and building NetFlow/WAAS
 * application lists. Apart from a lazily created shared instance the methods keep no state. A
 * caller can pass the two-Timestamp list from getStartEndTime directly to getTableNameSuffix.
 */
package com.adventnet.netflow.waas.util;

import com.adventnet.netflow.beans.ReportDetailsUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.TimeZoneUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.jfree.chart.axis.DateTickUnit;

/**
 * This class will contain utility methods useful for WAAS report generation.
 */

public class WAASReportUtil {

	private static WAASReportUtil waasRepUtil = null;
	public static HashMap timezoneMap = new HashMap();

	public static WAASReportUtil getInstance() {
		if (waasRepUtil == null) {
			waasRepUtil = new WAASReportUtil();
		}
		return waasRepUtil;
	}

	/***************************************************************************
	 * This method return start and end time timestamps from the 
	 * timePeriod
	 **************************************************************************/
	public ArrayList getStartEndTime(String timePeriod, String userTimeZone){
		// A null period falls back to hourly. TimeZoneUtil must return two strings of epoch
		// milliseconds; text that is not numeric throws NumberFormatException to the caller.
		if(timePeriod == null){
			timePeriod = "hourly";
		}
		Vector time = TimeZoneUtil.getStartEndTime(timePeriod, userTimeZone);
		Timestamp stTime = new Timestamp(Long.parseLong((String) time.get(0)));
		Timestamp edTime = new Timestamp(Long.parseLong((String) time.get(1)));
		ArrayList timeList = new ArrayList();
		timeList.add(stTime);
		timeList.add(edTime);
		return timeList;
	}
	
	public String getKiloMegaBytes(double bytes) {
		return ReportDetailsUtil.getInstance().getKiloMegaBytes(bytes);
	}
	
	

	public DateTickUnit setAppropriateTickUnit(long timeDiff) //timediff is in mili seconds
	{
		// Default of 5-minute ticks. It is kept for spans under 30 minutes as well as for the last
		// branch.
		DateTickUnit dateAx = new DateTickUnit(DateTickUnit.MINUTE, 5,new SimpleDateFormat("HH:mm"));
		

		// Thresholds are tested from largest to smallest, and the first match wins. The first two
		// tests are strict and the rest are inclusive. For example, 3 days is 259,200,000 ms,
		// which first reaches the 172,800,000 test, giving 6-hour ticks labelled dd-MMM.
		if (timeDiff > 63072000000L)// more than 2 years
		{
			dateAx = new DateTickUnit(DateTickUnit.MONTH, 6,
					new SimpleDateFormat("MMM-yyyy"));
		} else if (timeDiff > 31536000000L) // more than 1 year
		{
			dateAx = new DateTickUnit(DateTickUnit.MONTH, 4,
					new SimpleDateFormat("MMM-yyyy"));
		} else if (timeDiff >= 15552000000L) // 180 days
		{
			dateAx = new DateTickUnit(DateTickUnit.MONTH, 2,
					new SimpleDateFormat("MMM-yyyy"));
		} else if (timeDiff >= 7776000000L) //90 days
		{
			dateAx = new DateTickUnit(DateTickUnit.MONTH, 1,
					new SimpleDateFormat("MMM-yyyy"));

		} else if (timeDiff >= 3888000000L) //45 days
		{
			dateAx = new DateTickUnit(DateTickUnit.DAY, 15,
					new SimpleDateFormat("dd-MMM"));
		} else if (timeDiff >= 1814400000L) //21 days
		{
			dateAx = new DateTickUnit(DateTickUnit.DAY, 8,
					new SimpleDateFormat("dd-MMM"));
		} else if (timeDiff >= 864000000L)  // 10 days
		{
			dateAx = new DateTickUnit(DateTickUnit.DAY, 4,
					new SimpleDateFormat("dd-MMM"));
		} else if (timeDiff >= 432000000L)  // 5 days
		{
			dateAx = new DateTickUnit(DateTickUnit.DAY, 2,
					new SimpleDateFormat("dd-MMM"));
		} else if (timeDiff >= 172800000L)  //2 days
		{
			dateAx = new DateTickUnit(DateTickUnit.HOUR, 6,
					new SimpleDateFormat("dd-MMM"));
		} else if (timeDiff >= 86400000L) //1day
		{
			dateAx = new DateTickUnit(DateTickUnit.HOUR, 4,
					new SimpleDateFormat("HH:mm"));
		} else if (timeDiff >= 43200000L) //12 hours
		{
			dateAx = new DateTickUnit(DateTickUnit.HOUR, 3,
					new SimpleDateFormat("HH:mm"));

		} else if (timeDiff >= 21600000L) //6 hours
		{
			dateAx = new DateTickUnit(DateTickUnit.HOUR, 1,
					new SimpleDateFormat("HH:mm"));
		} else if (timeDiff >= 10800000L) //3hours
		{
			dateAx = new DateTickUnit(DateTickUnit.MINUTE, 30,
					new SimpleDateFormat("HH:mm"));
		} else if (timeDiff >= 3600000L) // 1 hour
		{
			dateAx = new DateTickUnit(DateTickUnit.MINUTE, 10,
					new SimpleDateFormat("HH:mm"));
		} else if (timeDiff >= 1800000) { // 0.5 hour
			dateAx = new DateTickUnit(DateTickUnit.MINUTE, 5,
					new SimpleDateFormat("HH:mm"));
		}

		return dateAx;
	}

	public ArrayList getStartEndFromFrequency(String frequency){
		// Default window is the last hour. Only "lastday", in any case, widens it to 24 hours; any
		// other value keeps one hour, and null throws. The list holds Long values, not Timestamps.
		long stTime = System.currentTimeMillis() - 3600000L;
		long edTime = System.currentTimeMillis();
		if(frequency.equalsIgnoreCase("lastday"))
			stTime = System.currentTimeMillis() - 86400000L;
		ArrayList timeList = new ArrayList();
		timeList.add(stTime);
		timeList.add(edTime);
		return timeList;
	}
	public double getMB(double bytes){
		// Divides by 10,000, truncates toward zero, then divides by 100. The result is decimal
		// megabytes cut to two places: 2,345,678 bytes gives 2.34.
		long megs = (long) (bytes / 10000.0);
		double megf = megs/100.0;
		return megf;
	}
	public double getKB(double bytes){
		// Divides by 10, truncates, then divides by 100. The result is decimal kilobytes cut to
		// two places: 12,345 bytes gives 12.34.
		long kilos = (long) (bytes / 10.0);
		double kilof = kilos/100.0;
		return kilof;
	}

	// returns the table name suffix to be used in query depending on the
	// time
	// duration
	// between two timestamp objects specified within the arraylist
	public String getTableNameSuffix(ArrayList timeList) {
		String tableSuffix = "";
		// Elements 0 and 1 must be Timestamps in start/end order; the casts run outside the try.
		// For example, 24 hours (86,400,000) gives 5Min, 7 days (604,800,000) gives Hourly, and 30
		// days gives Daily.
		long timediff = ((Timestamp) timeList.get(1)).getTime()
		- ((Timestamp) timeList.get(0)).getTime();
		try {
			if (timediff <= 93600000L) //less or equal to 26 hour diff
			{
				tableSuffix = "5Min";
			} else if (timediff <= 1209600000L) //less or equal to 336 hour (14days) diff
			{
				tableSuffix = "Hourly";
			} else {
				tableSuffix = "Daily";
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return tableSuffix;
	}
	
	public Object getApplication(String side, String appName){
		 HashMap resultMap = WAASQueryUtil.getInstance().getNetFlowWAASAppMap(appName);
		 //Left means netflow and right means WAAS.
		 if(side.equalsIgnoreCase("left")){
			 ArrayList resultList = WAASQueryUtil.getInstance().getNetFlowAppNames();
			 ArrayList netflowList = (ArrayList) resultMap.get(appName);
			 if((netflowList != null) && (netflowList.size() > 0)){
				 for(int j=0;j<netflowList.size();j++){
					 String aName = (String) netflowList.get(j);
					 resultList.remove(aName);
				 }
			 }
			 return resultList;
		 }else{
			 return resultMap;
		 }
	}
	
	/**
	 * The two early returns pick 10Min: first during a cold start within 2 hours of server start,
	 * then when the range starts within the last 2 hours. After that the tests run in order, and
	 * each later match overrides earlier ones. For example, an ApplicationIn range starting 10
	 * days ago gives 6Hour, and any range starting 30 days ago gives 24Hour.
	 */
	public String getNetFlowTableTimePeriod(long stFull, long edFull,String tName) {
		 String tableStr = "Hourly";
		 long maxTime = System.currentTimeMillis();
		 boolean isCold = NetFlowUtil.isColdStart("NetFlowAnalyzer");
		 long serverStartUpTime = NetFlowUtil.getInstance().getServerStartTime();

		 if((isCold) && ((System.currentTimeMillis() - serverStartUpTime) <= 2 *60 * 60 * 1000)){
	         return "10Min";
		 }

		 if(stFull >= (System.currentTimeMillis() - 2 * 3600 * 1000)){ //last 2 hours
			 return "10Min";
		 }
		 
		 long timeDiff = maxTime - stFull;
		 if (timeDiff >= 2 * 3600 * 1000) { //more than 2 hours
				 tableStr = "Hourly"; //1Hour
		 }
		 if((tName != null) && tName.equalsIgnoreCase("Conversation") && (timeDiff >= 3 * 24 * 3600 * 1000)){ //3 Days
			 tableStr = "6Hour";
		 }
		 
		 if((tName != null) && (tName.equalsIgnoreCase("ApplicationIn") || tName.equalsIgnoreCase("ApplicationOut")) && (timeDiff >= 8 * 24 * 3600 * 1000)){ //8 Days
			 tableStr = "6Hour";
		 }
		 if (timeDiff >= 21 * 24 * 3600 * 1000) { //3 wks
				 tableStr = "24Hour"; //1 day
		 }
		 // The 90-day product needs the L suffix. As int arithmetic, 7,776,000,000 would overflow,
		 // while the 21-day value of 1,814,400,000 still fits in int.
		 if(timeDiff >=  90L * 24 * 3600 * 1000){ //90 days
			 tableStr = "Weekly";
		 }
		 return tableStr;
	 }
} //End of class
