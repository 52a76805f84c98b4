/*
 * Builds JFreeChart time-table datasets for one application from per-device lists of traffic-stat
 * beans. Every device list in the map is scanned, and only beans whose application name matches
 * case-insensitively are kept. Each kept bean adds one point per series at its start time. The
 * line graph has WAN and LAN series in megabytes; the pass-through graph has four series in
 * kilobytes. Unit conversion is delegated to WAASReportUtil.
 */
package com.adventnet.netflow.waas.util;

import com.adventnet.netflow.waas.beans.WAASTrafficStatsBean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeTableXYDataset;

public class WAASGraphGenerator {

	/**
	 * Shared instance, created on the first getInstance call and returned by every later call.
	 */
	private static WAASGraphGenerator waasGraphGen = null;
	
	public static WAASGraphGenerator getInstance(){
		if(waasGraphGen == null){
			waasGraphGen = new WAASGraphGenerator(); 
		}
		return waasGraphGen;
	}
	
	/**
	 * dataMap maps a device name to an ArrayList of WAASTrafficStatsBean. Beans from all devices
	 * go into one dataset. The dataset holds one value per period and series, so a later bean with
	 * the same start time replaces the earlier point.
	 */
	public TimeTableXYDataset getLineGraphDataset(HashMap dataMap, String monAppName){
		TimeTableXYDataset series1 = new TimeTableXYDataset();
		ArrayList beanList = null;
		try{
			for (Iterator itr = dataMap.keySet().iterator(); itr.hasNext();){
				String deviceName = (String) itr.next(); 
				beanList = (ArrayList) dataMap.get(deviceName);
			
				for(int i=0;i<beanList.size();i++){
					WAASTrafficStatsBean tBean = (WAASTrafficStatsBean) beanList.get(i);
					String appName = tBean.getApplicationname();
					if(appName.equalsIgnoreCase(monAppName)){
						double compIn = (new Long(tBean.getCompressedin()).longValue());
						double unCompOut = (new Long(tBean.getUncompressedout()).longValue());
						// When uncompressedout minus compressedin is negative, the opposite pair
						// is used instead. For example, compressedin 500 and uncompressedout 200
						// give -300, so compressedout and uncompressedin are plotted.
						if((unCompOut - compIn) < 0.0){
							 compIn = (new Long(tBean.getCompressedout()).longValue());
							 unCompOut = (new Long(tBean.getUncompressedin()).longValue());
						}
						// getMB divides by 10,000, truncates, then divides by 100. For example,
						// 2,345,678 bytes becomes 234 and then 2.34.
						double	compInMB = WAASReportUtil.getInstance().getMB(compIn);
						double  unCompOutMB = WAASReportUtil.getInstance().getMB(unCompOut);
						
						// Timestamp.valueOf needs the JDBC escape form yyyy-mm-dd hh:mm:ss. Any
						// other text throws IllegalArgumentException, which is handled by the
						// catch below.
						Timestamp stTime = Timestamp.valueOf(tBean.getStarttime());
						series1.add(new Millisecond(stTime), compInMB, "WAN");
						series1.add(new Millisecond(stTime), unCompOutMB, "LAN");
					}
				}
			}
		}catch(Exception ee){
			// Any exception, such as a null application name, a wrong element type or a bad start
			// time, stops the scan of all remaining devices. The points added so far are still
			// returned.
			ee.printStackTrace();
		}
		return series1;
	}


	/**
	 * Same scan as getLineGraphDataset, but plots four pass-through byte counters as the Peer,
	 * Policy, Overload and Intermediate series.
	 */
	public TimeTableXYDataset getPassThroGraphDataset(HashMap dataMap, String appName1){
		TimeTableXYDataset series1 = new TimeTableXYDataset();
		ArrayList beanList = null;
		try{
			for (Iterator itr = dataMap.keySet().iterator(); itr.hasNext();){
				String deviceName = (String) itr.next(); 
				beanList = (ArrayList) dataMap.get(deviceName); 
				for(int i=0;i<beanList.size();i++){
					WAASTrafficStatsBean tBean = (WAASTrafficStatsBean) beanList.get(i);
					String appName = tBean.getApplicationname();
					if(appName.equalsIgnoreCase(appName1)){
						// getKB divides by 10, truncates, then divides by 100. For example, 12,345
						// bytes becomes 1,234 and then 12.34.
						double peerInKB = WAASReportUtil.getInstance().getKB((new Long(tBean.getPassthroughpeerin()).longValue()));
						double policyInKB = WAASReportUtil.getInstance().getKB((new Long(tBean.getPassthroughpolicyin()).longValue()));
						double overloadInKB = WAASReportUtil.getInstance().getKB((new Long(tBean.getPassthroughoverloadin()).longValue()));
						double interInKB = WAASReportUtil.getInstance().getKB((new Long(tBean.getPassthroughintermediatein()).longValue()));
						Timestamp stTime = Timestamp.valueOf(tBean.getStarttime());
						series1.add(new Millisecond(stTime), peerInKB, "Peer");
						series1.add(new Millisecond(stTime), policyInKB, "Policy");
						series1.add(new Millisecond(stTime), overloadInKB, "Overload");
						series1.add(new Millisecond(stTime), interInKB, "Intermediate");
					}
				}
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}
		return series1;
	}

}
