/*
 * Polls CloudWatch Logs for VPC flow-log events of a set of interfaces and feeds each event to a
 * CloudFlowPacket. run loops forever: each pass covers the window from the previous pass's end to
 * the current whole minute, fetches every managed interface whose account polling setting matches
 * this thread's interval, then sleeps for what remains of the interval. Each interface's last
 * event time is kept in interfaceIds so its next fetch can start just after the newest event
 * already processed.
 */
package com.adventnet.netflow.cloudflow.vpc.collectors;

import com.adventnet.netflow.cloudflow.vpc.beans.AwsCredentialsBean;
import com.adventnet.netflow.cloudflow.vpc.beans.NWInterfaceBean;
import com.adventnet.netflow.cloudflow.vpc.utils.AWSConnection;
import com.adventnet.netflow.cloudflow.vpc.utils.AWSRegion;
import com.adventnet.netflow.cloudflow.vpc.utils.CloudFlowUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient;
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClientBuilder;
import software.amazon.awssdk.services.cloudwatchlogs.model.GetLogEventsRequest;
import software.amazon.awssdk.services.cloudwatchlogs.model.GetLogEventsResponse;
import software.amazon.awssdk.services.cloudwatchlogs.model.OutputLogEvent;
import software.amazon.awssdk.services.cloudwatchlogs.model.ResourceNotFoundException;

public class CloudFlowThread implements Runnable {

	private AWSConnection awsConn = AWSConnection.getInstance();
	private CloudFlowPacket cfPacket=new CloudFlowPacket();
	private static final Logger CFLOGGER =Logger.getLogger("com.adventnet.netflow");	
	private static CloudFlowUtil cfUtil = CloudFlowUtil.getInstance();
	/**
	 * Interval in milliseconds; run compares it with the 60000 or 600000 derived from the account
	 * setting.
	 */
	private long pollingTime=0;
	/**
	 * A value of 0 means no event has been seen yet; ConcurrentHashMap lets setInterfaceId add
	 * entries while run iterates without a ConcurrentModificationException.
	 */
	private ConcurrentHashMap<Long,Long> interfaceIds = new ConcurrentHashMap<Long,Long>(); //for key interfaceId value lasteventTime
	private CloudFlowThread() {};
	
	public CloudFlowThread(long pollingTime) {
		this.pollingTime=pollingTime;	
	}
	public void setInterfaceId(long interfaceId,long eventTime) {
		interfaceIds.put(interfaceId,eventTime);
	}
	public void run() {
		CFLOGGER.info("Started data polling for interfaceIds = "+interfaceIds +" polling time = "+pollingTime);	
		
		long diffTime =0;
		// The first window ends at the current minute boundary and starts one interval earlier,
		// e.g. with pollingTime 60000 and now at 125500 it starts at 60000.
		long lastPollingTime =System.currentTimeMillis()/60000l*60000l - pollingTime;
		
		while (true) {
			try {
				long startTime=lastPollingTime;
				long endTime=System.currentTimeMillis()/60000l*60000l;
				CFLOGGER.finest("Going to fetch data from time  "+startTime+" to time = "+endTime +" for interfaces "+interfaceIds);
				Iterator it = interfaceIds.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry map = (Map.Entry)it.next();
					Long intfID = (Long) map.getKey();
			        Long lastEventTime =(Long) map.getValue();
			        
			        try {
			        NWInterfaceBean nwiBean =cfUtil.getNWInterfaceBeanObj(intfID);
			        // Interfaces missing from the cache or not in state 0 are skipped for this
			        // pass but stay in the map.
			        if(nwiBean !=null && nwiBean.getState() ==0) {
			        	AwsCredentialsBean awsBean = cfUtil.getAwsCredLists().get(nwiBean.getCredID());
				        String regionName = AWSRegion.getInstance().getRegionName(nwiBean.getRegionID());
				        long pollTime =awsBean.getPollingTime() == 1 ?60000l : (10*60000l);
				        //Interfaces with another polling time are handled by another thread
				        if(pollingTime != pollTime) {
				        	CFLOGGER.finest("PollingTime = "+pollTime+" Thread PollingTime =  "+pollingTime);
				        	continue;
				        }
				        
				        //If lastEventTime available then updating it for starttime
				        long intfStartTime=startTime;
				        if(lastEventTime !=0l) {
				        	intfStartTime=lastEventTime;
				        }
				        CFLOGGER.finest("Going to fetch data for interface = "+nwiBean.getIntfAwsID()+" from new starttime  "+intfStartTime+" to time = "+endTime );
				        // A new client is built per interface per pass from the account's
				        // credentials, the interface's region and the shared HTTP client.
				        CloudWatchLogsClient cloudWatchLogsclient = awsConn.getCloudWatchBuilder() 
				            	.credentialsProvider(awsBean.getCredentialsProvider())
				            	.region(AWSRegion.getRegion(regionName))
				            	.httpClient(awsConn.getSDKHttpClient())
				            	.build();
				        getCloudStreamData(intfID,intfStartTime,endTime,cloudWatchLogsclient,nwiBean.getIntfAwsID(),regionName);
			        }else {
			        	CFLOGGER.finest("Interface is not managed state..!"+intfID);
			        }
			        } catch (RuntimeException e) {
			        	e.printStackTrace();
			        }
					
				}
				lastPollingTime =endTime;//For next call start time
				diffTime = System.currentTimeMillis() - lastPollingTime;
				CFLOGGER.finest("Diff time is = "+diffTime);
				// Sleeps only the rest of the interval, e.g. with pollingTime 60000, endTime
				// 120000 and now 123000 the difference is 3000 and it sleeps 57000; a pass longer
				// than the interval starts the next one at once.
				Thread.sleep(diffTime < pollingTime ? (pollingTime - diffTime) : 0);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void getCloudStreamData(long interfaceID,long startTime,long endTime,CloudWatchLogsClient cloudWatchLogsClient, String intfName,String regionName) {
		try {
			long eventTime =0;
			// Reads stream "<interface name>-all" in the fixed log group, starting from the oldest
			// event in the window.
			GetLogEventsRequest getLogEventsRequest = GetLogEventsRequest.builder()
					.logGroupName("NETFLOWLOGGROUP").logStreamName(intfName+"-all")
					.startTime(startTime).endTime(endTime).startFromHead(true).build();

			 GetLogEventsResponse res = cloudWatchLogsClient.getLogEvents(getLogEventsRequest);

			List<OutputLogEvent> outEvent = new ArrayList<OutputLogEvent>(res.events());
			String token = null;
			// Paging stops when the forward token is null or repeats the previous one, which
			// CloudWatch Logs returns on the last page; all pages are collected before any event
			// is parsed.
			while (res.nextForwardToken() != null && !res.nextForwardToken().equals(token)) {
				token = res.nextForwardToken();
				res = cloudWatchLogsClient.getLogEvents(getLogEventsRequest.toBuilder().nextToken(token).build());
				outEvent.addAll(res.events());
			}
			if (outEvent != null && outEvent.size() >= 0) {
				for (int c = 0; c < outEvent.size(); c++) {	
					cfPacket.reinitPacket(outEvent.get(c).message(),regionName);
					eventTime =outEvent.get(c).timestamp();
				}
				CFLOGGER.finest("Last flow data eventTime"+ " = "+eventTime + " in timestamp = "+new Timestamp(eventTime));
				// Stores one second past the last event so the next pass starts after it, e.g.
				// 120000 becomes 121000; with no events 0 is stored and the next pass uses the
				// thread's window start.
				setInterfaceId(interfaceID,eventTime ==0?0:eventTime+1000);				
			} else {
				setInterfaceId(interfaceID,eventTime);				
				CFLOGGER.finest("no events specified for this interface = " + intfName);
			}
		}catch(ResourceNotFoundException re) {
			// The stored last event time for this interface is left unchanged.
			CFLOGGER.info("ResourceNotFoundException for interface "+intfName+" in region = "+regionName+ " : "+re.getMessage());
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	//reset conversation array
	public void resetArrySize() {
		if (cfPacket != null) {
			cfPacket.reSetConvArry();
		}
	}

}
