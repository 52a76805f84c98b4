/*
 * Runs one background worker that takes SNMP credential jobs from a shared queue and handles them
 * one at a time. Producers call addToQueue, which adds a job under addLock and signals addCond,
 * and run waits on that condition while the queue is empty. Each job is an ArrayList whose size
 * picks the work. Size 3 checks and assigns credentials for one device, 6 assigns one credential
 * to many devices, 5 tests one device for a bulk request and records the result in conMap, and 4
 * refreshes interface details. A device left with no working credential raises an alert through
 * notifyUser.
 */
package com.adventnet.netflow.snmp;

import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.snmp.OPMSNMPUtils;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CredentialTest;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.api.handler.NFAAudit;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.Router;
import com.adventnet.nfaee.util.NFAEEUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import org.json.JSONArray;

public class DefaultSNMPProcess extends Thread {
		
	/**
	 * Pending jobs. The field is static, so all callers and instances share one queue. run reads
	 * it without the lock and holds addLock only for the empty check and the wait.
	 */
	private static ConcurrentLinkedQueue<ArrayList> conQue = new ConcurrentLinkedQueue<>();
	/**
	 * Maps each bulk-check request id to a comma-terminated log of outcomes appended by size-5
	 * jobs. For example, after devices A and B it holds "A-success,B-failure-<errMsg>,".
	 */
	public static ConcurrentHashMap<Long, String> conMap = new ConcurrentHashMap<>();  
    
	private static Lock addLock = new ReentrantLock(); 
    
	/**
	 * Signalled once per added job; calling signal or await on it requires holding addLock.
	 */
	public static Condition addCond = addLock.newCondition(); 
	
	private static Logger nfLogger = Logger.getLogger( "com.adventnet.netflow" );
	
	/**
	 * Set when a size-3 job assigns a credential, reset at the start of each such job, and read at
	 * its end to decide whether to raise the alert.
	 */
	private boolean isSnmpSet = false;
	
	/**
	 * The worker rechecks emptiness under this same lock before it awaits. Because the job is
	 * offered and signalled while addLock is held, the worker cannot miss the signal between its
	 * check and its wait.
	 */
	public static void addToQueue(ArrayList objArr) {
		addLock.lock();		
		try {
			conQue.offer(objArr);
			addCond.signal();
		} finally {
			addLock.unlock();
		}
	}
	
	/**
	 * Drops all pending jobs without taking addLock, so a job added at the same moment may or may
	 * not survive.
	 */
	public static void clearQueue(){
		nfLogger.info("Cearling queue before each bulk request=======" + conQue.size());
		conQue.clear();
	}
	
	
	public static long sizeOfQueue(){
		nfLogger.info("Size of SNMP Queue======="+conQue.size());
		return conQue.size();
	}
	
	
	public void run() {        
	        
        // Loops forever. Any exception from a job is printed by the outer catch, and the loop
        // moves on to the next job.
        while( true ) 
        {       
        	ArrayList arrList = null;
        	try{
	        	// The first empty check takes no lock. The second, under addLock, avoids waiting
	        	// on a queue that received a job in between. After waking, continue goes back to
	        	// the top so the queue is checked again, which also covers spurious wakeups.
	        	if(conQue.isEmpty()){	        		
		        	try {
		        		addLock.lock();
		        		if(conQue.isEmpty()){
		        			addCond.await();
		        		}
					}catch (Exception e){
						e.printStackTrace();
					}finally {
						addLock.unlock();
					}
					continue; 
	            }	        	
	        	// poll can still return null if clearQueue ran after the emptiness check.
	        	if((arrList = conQue.poll()) == null){
	        		continue;
	        	}
	        	/*
	        	 * array size = 3 is for checking and associating a selected set of credentials for a router 
	        	 */
	        	if(arrList.size() == 3){
		        	// A size-3 job holds the candidate credential ids as strings, the router id
		        	// and the device IP. The worker waits two seconds before testing.
		        	Thread.sleep(2000L);		    		
		        	String[] credIDs = (String[])arrList.get(0);
		        	nfLogger.finer("Credential ids======"+credIDs);
		        	long routerID = (long) arrList.get(1);
		    		String ip = (String) arrList.get(2);
		    		
		    		String mip=NetFlowExtendedUtil.ridVsmip.get(routerID);
		    		
		    		CredentialTest credTest = new CredentialTest();
		    		isSnmpSet = false;
		    		
		    		// A credential already recorded for the IP (id above zero) is tested first. If
		    		// it works, it is applied, and continue skips the candidate list and the alert
		    		// even when assignCredToDevice returns false.
		    		Long credID = (Long) NetFlowUtil.getInstance().getCredentialID(ip);
		    		if(credID > 0) {
		    			
		    			SNMPCredentialBean credBean =(SNMPCredentialBean)(SNMPCredentialManager.getInstance().get(credID));
		    			
		    			nfLogger.info("Router ip====="+ ip +"==credName====="+ credBean.getCredName() + ":::::From OPM");
	    				String result = credTest.checkSnmp(mip , credBean.getCredName());
	    				
	    				if(result.equalsIgnoreCase("true")) {
	    					nfLogger.info("Router ip====="+ ip +"==credName====="+ credBean.getCredName() + ":::::From OPM Success");
	    	    			Long moid = OpManagerDBUtil.getInstance().getMOIDForIP(ip);
	    					FillCredentialDetails fillCredentDetails = new FillCredentialDetails();
	    					fillCredentDetails.doSNMPGlobalrelatedChanges(credID, moid);						
							
			    			boolean isSuccess=ApiDBUtil.getInstance().assignCredToDevice(routerID, credBean.getCredName());		
			    			
			    			if(isSuccess){
			    				isSnmpSet = true;
								// The audit entry is written only when the thread-local request
								// properties are present, since they supply the user name and
								// client address.
								Properties auditMap = (Properties)APIThreadLocal.get();
		    					if(auditMap != null){
		    						Long moID = NFAAudit.getInstance().getMoID(routerID); 		
		    						NFAAudit.getInstance().putAudit("webclient.audit.nfa.setSNMP",moID,"SNMPSetSuccess",3L,auditMap.getProperty("USERNAME"),auditMap.getProperty("clientAddress"),credBean.getCredName());
		    					}    	
			    			}

	    					continue;
	    				} else {
	    					nfLogger.info("Router ip====="+ ip +"==credName====="+ credBean.getCredName() + ":::::From OPM failed");
	    				}
	    			}
		    		// Candidates are tried in order, and any result other than "false" counts as
		    		// success. The first success rebuilds the V3 tables, applies global changes
		    		// and assigns the credential, and break ends the search.
		    		for( int i = 0; i < credIDs.length; i++) {
		    			
		    			SNMPCredentialBean credBean = (SNMPCredentialBean)(SNMPCredentialManager.getInstance().get(Long.parseLong(credIDs[i])));
		    			String result = credTest.checkSnmp(mip , credBean.getCredName());
		    			if ("false".equalsIgnoreCase(result)) {
		    				nfLogger.info("Router ip====="+ ip +"==credName====="+ credBean.getCredName() + ":::::FAILED");
		    				continue;
		    			} else {
		    				
		    				// To create V3 tables in OpManagerDB
		    		    	nfLogger.info("Router ip====="+ ip +"==credName====="+ credBean.getCredName() + ":::::SUCCESS");
		    		    	OPMSNMPUtils.reCreateV3TablesForDevice (mip,OpManagerDBUtil.getInstance().getMOIDForIP(ip));
		    		    	
		    		    	Long moid = OpManagerDBUtil.getInstance().getMOIDForIP(ip);
		    				FillCredentialDetails fillCredentDetails = new FillCredentialDetails();
		    				fillCredentDetails.doSNMPGlobalrelatedChanges(credBean.getCredID(), moid);
	
		    				boolean isSuccess=ApiDBUtil.getInstance().assignCredToDevice(routerID, credBean.getCredName());
		    				if(isSuccess){
		    					isSnmpSet = true;
								Properties auditMap = (Properties)APIThreadLocal.get();
		    					Long moID = NFAAudit.getInstance().getMoID(routerID); 		
		    					if(auditMap != null){
		    						NFAAudit.getInstance().putAudit("webclient.audit.nfa.setSNMP",moID,"SNMPSetSuccess",3L,auditMap.getProperty("USERNAME"),auditMap.getProperty("clientAddress"),credBean.getCredName());
		    					}
		    		    	}
		    				break;
		    			}
		    		}		    		
		    		// Neither the recorded credential nor any candidate was assigned, so the
		    		// device is reported as having SNMP not set.
		    		if(!isSnmpSet){
		    			notifyUser(ip, String.valueOf(routerID));
		    		}		    		
	        	} else if(arrList.size() == 6){
	        		// for bulk set credentials
		    		String credName = (String) arrList.get(0);
		    		JSONArray rIDs = (JSONArray) arrList.get(1);
		    		String ifNameType = (String) arrList.get(2);
		    		
		    		
		    		// A bulk-set job uses only its first three elements: credential name, a JSON
		    		// array of router ids as strings, and the interface name type. Each router is
		    		// assigned separately, and only successful assignments are audited.
		    		nfLogger.info("Bulk set SNMP process started!!!");
		    		
		    		for(int i = 0; i < rIDs.length(); i++) {
		    			boolean isSuccess = ApiDBUtil.getInstance().assignCredToDevice(Long.valueOf(rIDs.getString(i)), credName, ifNameType);
		    			if(isSuccess){
		    				Properties auditMap = (Properties)APIThreadLocal.get();
		    				Long moID = NFAAudit.getInstance().getMoID(Long.valueOf(rIDs.getString(i))); 		
		    				if(auditMap != null){
				    			NFAAudit.getInstance().putAudit("webclient.audit.nfa.setSNMP",moID,"SNMPSetSuccess",3L,auditMap.getProperty("USERNAME"),auditMap.getProperty("clientAddress"),credName);
		    				}
		    			}
		    		}
	        	} else if(arrList.size() == 5){
	        		// for bulk check and associate credentials
		        	String credName = (String) arrList.get(0);
		        	String rName = (String) arrList.get(1);
		    		
		    		// Resolves the device name to a router id, then to the address used for the
		    		// SNMP test.
		    		String mip = NetFlowExtendedUtil.ridVsmip.get(NetFlowUtil.ipVsId.get(rName));
		    		
		    		// Element 3 is the request id that groups results in conMap; elements 2 and 4
		    		// are not read here.
		    		long reqID = (Long) arrList.get(3);		    		
		    		CredentialTest credTest = new CredentialTest();
		    		
		    		nfLogger.info("Bulk check and associate process started!!!");
		    		
		    		Properties ret = credTest.checkSnmpWithErrorMsg(mip, credName);
		    		
		    		if("true".equalsIgnoreCase(ret.getProperty("result"))) {
		    			
		    			// merge appends to the existing entry, so outcomes pile up in the order
		    			// jobs finish. The success entry is recorded before the V3 tables and the
		    			// global credential changes are made.
		    			conMap.merge( reqID , rName + "-success,", String::concat);
		    			
		    			Long moid = OpManagerDBUtil.getInstance().getMOIDForIP(rName);
		    			OPMSNMPUtils.reCreateV3TablesForDevice (mip, moid);
		    			
		    			nfLogger.finer("entered into map:::::"+ rName+"::::SUCCESS");
									    			
						FillCredentialDetails fillCredentDetails = new FillCredentialDetails();
						Long credID = fillCredentDetails.getCredentialID( credName);
		    		    fillCredentDetails.doSNMPGlobalrelatedChanges(credID,moid);
		    			
		    		} else {
		    			
		    			conMap.merge( reqID , rName + "-failure-" + ret.getProperty("errMsg") + ",", String::concat);
		    			nfLogger.finer("entered into map:::::"+ rName+"::::FAILURE");
		    		}
	        	} else if(arrList.size() == 4) {
	        		// The router is followed by two Long values passed to updateInterfaceInfo. The
	        		// update runs only when the router's IP already has a credential id above
	        		// zero, and lists of any other size are ignored.
	        		Router rout = (Router) arrList.get(0);
		    		Long credId = (Long) NetFlowUtil.getInstance().getCredentialID(rout.ipAddress);
		    		if(credId > 0) {
		    			NetFlowUtil.getInstance().updateInterfaceInfo(rout, (Long) arrList.get(1), (Long) arrList.get(2));
		    		}
	        	}
        	}catch(Exception ex){
        		ex.printStackTrace();
        	}
        }
	}
	
	
	/**
	 * Raises an attention-severity event for the device. On a collector server, the same event is
	 * also passed to pushToCS.
	 */
	private void notifyUser(String rIP, String rID) {
		OpManagerServerUtil.generateEvent(rID, OpManagerUtil.getInstance().getAttentionSeverity(), "SNMP not set", "SNMP Alerts", "SNMP not set for Device - "+ rIP, "NFA_DEFAULT_SNMP", rIP, "NFA_SNMP", System.currentTimeMillis());
		if(NFAEEUtil.getInstance().isCollectorServer()){
			NFAEEUtil.getInstance().pushToCS(rID, OpManagerUtil.getInstance().getAttentionSeverity(), "SNMP not set", "SNMP Alerts", "SNMP not set for Device - "+ rIP, "NFA_DEFAULT_SNMP", rIP, "NFA_SNMP", System.currentTimeMillis(), false);
		}
	}		
}
