/*
 * Parses CloudWatch VPC flow-log lines one at a time into a single reused CloudFlow, updates
 * per-interface traffic tops, optionally writes the raw flow out, and counts it. Callers use
 * reinitPacket(String, String), which picks the region's writer and raw-data setting before
 * calling addFlow, so those fields match the region of the line being parsed. The CloudFlow record
 * and the FlowHolder are shared across calls.
 */
package com.adventnet.netflow.cloudflow.vpc.collectors;

import com.adventnet.netflow.cloudflow.vpc.beans.CloudFlow;
import com.adventnet.netflow.cloudflow.vpc.utils.CloudFlowUtil;
import com.adventnet.netflow.dflows.FlowSeqDataHandler;
import com.adventnet.netflow.flow.packets.AbstractFlowPacket;
import com.adventnet.netflow.flow.util.FlowHolder;
import com.adventnet.netflow.flow.util.LinkTops;
import com.adventnet.netflow.flow.util.NFDataWriter;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.NetFlowWriter;
import com.adventnet.netflow.flow.util.RawDump;
import com.adventnet.netflow.flow.util.TRHandler;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.logging.Logger;

/** 		
* This class is for splitting and creating the CloudFlow data and file format 
**/
public class CloudFlowPacket extends AbstractFlowPacket {
	private static final Logger CFLOGGER =Logger.getLogger("com.adventnet.netflow");
	TRHandler trHandler = TRHandler.getHandlerInstance();
	private FlowHolder removedFlow = null;
	private  Object[] convArray=null;
	private boolean isRawEnabled=false;
	NFDataWriter cflowWriter = null;	
	CloudFlow cloudFlow = new CloudFlow();

	public CloudFlowPacket() {
		convArray = new Object[(int) NetFlowUtil.getTopCount()];
	}
	/**
	 * The arguments are not stored; only the conversation array is sized, as in the no-argument
	 * constructor.
	 */
	public CloudFlowPacket(String flowData, long eventTime,String regionName) {
		convArray = new Object[(int) NetFlowUtil.getTopCount()];
	}

	@Override
	public void process() {
		process_raw();
	}

	@Override
	public void process_raw() {
		importAWSFlowLogs();
	}

	@Override
	public void reinitPacket(DatagramPacket packet) {
		/*Not used*/
	}

	public void reinitPacket(String flowRawData,String regionName) {
		/*used for dynamic polling*/
		cflowWriter = NetFlowWriter.getTableWriterInstance(regionName);//Initializing the tableWriterInstace based on the region
		isRawEnabled = checkRawEnabledForCloudFlow(regionName);// Checking for raw data and updating
		addFlow(regionName,flowRawData);
	}

	@Override
	public ArrayList getProccessingDetails(){
		return null;
	}

	private void importAWSFlowLogs() {
	}
	 /**
	  * Lines that fail a check are logged at finest and dropped; a parse error anywhere, such as a
	  * non-numeric port, is caught and logged at info, so one bad line does not stop the caller's
	  * loop.
	  */
	 public void addFlow(String regionName, String flowRawData){
		 try {
 			// Flow data formating and parsing
	        String flowDataSplit[] = flowRawData.split("\\s+");

	        //Only flows with the expected field count and data are processed
	        if (flowDataSplit.length == 19 && isValidData(flowDataSplit[15])) {
	            // Field 0 is the key into the known interface map; lines for interfaces not yet
	            // loaded are skipped.
	            if (CloudFlowUtil.getInstance().getIntfIDList().containsKey(flowDataSplit[0])) {
	                CFLOGGER.finest("received flow logs = " + flowRawData);
	                //Getting cloud entity details
	                Long interfaceID = CloudFlowUtil.getInstance().getIntfIDList().get(flowDataSplit[0]);
	                // State 0 is the only state whose flows are processed, the same check
	                // CloudFlowThread applies.
	                if (CloudFlowUtil.getInstance().getNWInterfaceBeanObj(interfaceID).getState()==0) {
	                    boolean isIPV6 = "IPv6".equals(flowDataSplit[16]) ? true : false;
	                    // Field 18 equal to egress gives direction 1, anything else 0; field 16
	                    // equal to IPv6 sets the IPv6 flag.
	                    short flowDirection = (short) ("egress".equals(flowDataSplit[18]) ? 1 : 0);
	                    // Fields 12 and 13 are seconds and are scaled to milliseconds, e.g. 120
	                    // becomes 120000; flow time and start time both come from field 12.
	                    long flowTime = Long.parseLong(flowDataSplit[12])*1000;
	                    cloudFlow.setFlowTime(flowTime);
	                    cloudFlow.setInIf(interfaceID);
	                    // Fields used here: 3 and 4 source address and port, 5 and 6 destination
	                    // address and port, 7 TCP flags, 8 protocol, 9 bytes, 10 packets, 14
	                    // action, 15 log status.
	                    cloudFlow.setSrcAddr(flowDataSplit[3]);
	                    cloudFlow.setDstAddr(flowDataSplit[5]);
	                    cloudFlow.setSrcPort(Long.parseLong(flowDataSplit[4]));
	                    cloudFlow.setDstPort(Long.parseLong(flowDataSplit[6]));
	                    cloudFlow.setTcpFlags(Long.parseLong(flowDataSplit[7]));
	                    cloudFlow.setProtocol(Long.parseLong(flowDataSplit[8]));
	                    cloudFlow.setPackets(Long.parseLong(flowDataSplit[10]));
	                    cloudFlow.setIPV6(isIPV6);
	                    
	                    cloudFlow.setFlowDirection(flowDirection);
	                    cloudFlow.setFlowBytes(Long.parseLong(flowDataSplit[9]));
	                    cloudFlow.setStartTime(flowTime);
	                    cloudFlow.setEndTime(Long.parseLong(flowDataSplit[13])*1000);
	                    cloudFlow.setTrafficType((short) ("ACCEPT".equals(flowDataSplit[14]) ? 0 : 1));
	                    cloudFlow.setLogStatus(flowDataSplit[15]);
	                    
	                    /* Dump cloud flow data */
	                    dumpCloudFlowData(cloudFlow);
	                    RawDump.flow_count = RawDump.flow_count + 1;
	                    RawDump.flow_count1 = RawDump.flow_count1 + 1;
	               		writeToFile(cloudFlow);	                    
	                    //flows count
	                    FlowSeqDataHandler.getInstance().addToFlowCount(regionName,flowTime, 1l, 1l, 0l);
	                    // Runs after the dump and the file write so the next line, parsed into
	                    // this same object, does not inherit this line's cached app ID.
	                    cloudFlow.clearObj();
	                } else {
	                	CFLOGGER.finest("Interface not in managed state..!!");
	                }
	            }else {
	            	CFLOGGER.finest("Interface details not yet added to DB..!!");
	            }
	        } else {
	        	CFLOGGER.finest("Incorrect format received..!!");
	        }
		 
		 }catch(Exception e) {
			 CFLOGGER.info("Incorrect format received. Exception Occurred..!!" + e.getMessage());
		 }
	}
	
	/**
	 * @param flow CloudFlow Instance
	 */
	 private void dumpCloudFlowData(CloudFlow flow) {
	    	 // Ingress adds to the source-side bytes, inbound app table and inbound conversation
	    	 // list of the input interface's tops; egress uses the destination-side counterparts,
	    	 // looked up again by getOutIf since getInIf is -1 for an egress flow.
	    	 LinkTops linkTops = trHandler.getLinkTops(flow.getInIf(), false, flow, false);
	         long packetCount = flow.getPackets();
	         Long appID = flow.getFlowAppID();
	         removedFlow = getFlowHolder(flow.getFlowBytes(),flow);
	        if(flow.getFlowDirection() == 0) { //INGRESS
	            //data handling
	            linkTops.addToSrcOctetCount(flow.getFlowBytes(), packetCount, flow.getFlowTime());
	            linkTops.addToAppInHash(appID, flow.getFlowBytes());
	            // The returned holder is kept in removedFlow and refilled by getFlowHolder on the
	            // next flow instead of allocating a new one.
	            removedFlow = linkTops.addToInConvList(removedFlow, (Object[]) convArray);
	        } else { //EGRESS
	            linkTops = trHandler.getLinkTops(flow.getOutIf(), false, flow, false);
	            linkTops.addToDstOctetCount(flow.getFlowBytes(), packetCount, flow.getFlowTime());
	            linkTops.addToAppOutHash(appID, flow.getFlowBytes());
	            removedFlow = linkTops.addToOutConvList(removedFlow, (Object[]) convArray);
	        }
	    }
	 
	 /**
	  * @param flowVolume Volume
	  * @param flow Data instance
	  * @return FlowHolder
	  */
	 private FlowHolder getFlowHolder(long flowVolume,Object flow){
	        // A holder is allocated only on the first call or after a conversation list returned
	        // null; otherwise the existing one is overwritten in place.
	        if(removedFlow==null){
	            removedFlow = new FlowHolder(flowVolume,flow);
	        }else{
	            removedFlow.setHolderVal(flowVolume, flow);
	        }
	        return removedFlow;
	    }
	 /**
	  * @param flow CloudFlow
	  * @return true or false
	  */
	 private boolean writeToFile(CloudFlow flow){
		 try { 
			 // Raw output happens only when the region's raw setting is on; the shared builder is
			 // cleared first so no text from the previous flow remains, and any failure is printed
			 // and reported as false.
			 if(isRawEnabled){
				 	custStrBuilder.clear();
					NetFlowUtil.getInstance().getFSInstance().getCloudFlowString(flow, custStrBuilder);
					custStrBuilder.setFlowTime(flow.getFlowTime());
					cflowWriter.save(custStrBuilder);
			 }
			 return true;
		 }catch (Exception ex) {
	            ex.printStackTrace();
	            return false;
	        }
	        
   }
	 
	 /**
	  * Reallocates the conversation array at the current top count, dropping its contents.
	  */
	 public void reSetConvArry() {
			convArray = new Object[(int) NetFlowUtil.getTopCount()];	
		}
	  /**
	   * @param flowRawData
	   * @return true or false 
	   */
	  private boolean isValidData(String flowRawData) {
	        // Null and any casing of NODATA are rejected; the caller passes field 15, the log
	        // status.
	        return flowRawData != null? !"NODATA".equalsIgnoreCase(flowRawData) : false;
	   }

	
}
