/*
 * Walks SNMP table columns for one router with repeated GETBULK requests, row by row, until the
 * replies leave the requested columns. A constructor stores the target, the credentials and the
 * column OIDs, then calls init, which configures an SnmpRequestServer and registers a listener.
 * collect sends a request, and the listener's setResult handles each asynchronous reply. While
 * replies stay inside the columns, it passes complete rows to processData and resends from the
 * last row it got, so one collect call drives the whole walk. Subclasses override processData,
 * processError and isReqFr, while result, isLast and the status strings record how the walk ended.
 */
package com.adventnet.netflow.qos;

import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.Router;
import com.adventnet.netflow.utils.ConnectionResource;
import com.adventnet.snmp.beans.ErrorMessages;
import com.adventnet.snmp.beans.ResultEvent;
import com.adventnet.snmp.beans.ResultListener;
import com.adventnet.snmp.beans.SnmpRequestServer;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.manageengine.opmanager.server.util.SNMPV3Credential;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BulkGet  {

    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow.qos");
    
    private SnmpRequestServer requestSvr;
    /**
     * Column OIDs. Response varbinds are read as rows of this length, each row cycling through the
     * columns in this order.
     */
    private String[] oid = null;
    private String hostName = null;
    private String community=null;
    private long port = 161;
    private long timeout = 10;
    private long maxRepetations = 30;
   private long nonRepeaters = 0;
    private long retries = 3;
    protected long routerID;
    /**
     * Set to true once the walk reaches the end of the columns, in both end paths of setResult.
     */
    protected boolean isLast = false;
    protected boolean forceStop = false;
    /**
     * Outcome code: 0 until the listener sets 1 on an error or an empty table, or 2 on a timeout.
     */
    protected byte result = 0;
    protected Router router= null;
    /**
     * Records that at least one reply held in-column rows. This decides whether an emptied reply
     * counts as an error or as the end of the walk.
     */
    private boolean isDataAvailable=false;
    private SNMPV3Credential v3Credential = null;
    /**
     * Starts as "Success". The listener sets "TimeOut" on a timeout or an error event, and nothing
     * in this class sets it back.
     */
    private String statusOfLatestPoll = "Success";
    /**
     * Starts as "failure" and becomes "clear" once any reply arrives with a zero error status.
     */
    private String statusOfCommunity = "failure";
    /**
     * Counts setResult calls and is used only in log lines.
     */
    public  long reqCnt = 0;
    /**
     * Uses the given community and port instead of the router's own. It always uses SNMP v1,
     * because no v3 credential is set.
     */
    public BulkGet(Router router,String[] oid,String com,long p) {
        
        this.router = router;
        this.hostName = router.ipAddress;
        this.port = p;
        this.community = com;
        this.oid = oid;
        this.routerID = router.id;
        init();
    }
    /**
     * Takes the port from the router, and uses the router's v3 credential when present, otherwise
     * its community.
     */
    public BulkGet(Router router,String[] oid) {
        
        this.router = router;
        this.hostName = router.ipAddress;
        this.port = router.snmpPort;
        
        if(router.v3Credential != null) {
            this.v3Credential = router.v3Credential;
        }
        else {
            this.community = router.community;
        }
        this.oid = oid;
        this.routerID = router.id;
        init();
    }
        /**
         * Like the first constructor, but an explicit v3 credential, when not null, takes priority
         * over the given community.
         */
        public BulkGet(Router router,String[] oid,String com,long p,SNMPV3Credential v3Cred) {
        
        this.router = router;
        this.hostName = router.ipAddress;
        this.port = p;
        if(v3Cred != null) {
            this.v3Credential = v3Cred;
        }
        else {
            this.community = com;
        }
        this.oid = oid;
        this.routerID = router.id;
        init();
    }
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
    
    public void setMaxRepetations(long max) {
        this.maxRepetations = max;
    }
    
    public void setRetries(long retries) {
        this.retries = retries;
    }
    /**
     * Tag added to log lines to tell which request type produced them. Subclasses override it.
     */
    protected String isReqFr() {
      return "BulkGet";
    }
    

    public void setOIDList(String[] oid) {
        this.oid = oid;
    }
    /**
     * Builds and configures the request server. It must run before collect, and every constructor
     * calls it.
     */
    private void init() {
        requestSvr = new SnmpRequestServer();
      
      // The target host is not hostName itself. The router is looked up by hostName and its id is
      // mapped through NetFlowExtendedUtil.ridVsmip. A router absent from the router hash throws a
      // NullPointerException here.
      Router rout = (Router)NetFlowUtil.getInstance().getRouterHash().get(hostName);
	requestSvr.setTargetHost(NetFlowExtendedUtil.ridVsmip.get(rout.id));
	
	nfLogger.info(" BulkQoSGet: hostName :"+NetFlowExtendedUtil.ridVsmip.get(rout.id));
        nfLogger.fine(" BulkGet: community :" + community);
        nfLogger.fine(" BulkGet: port :" + port);
        nfLogger.fine("BulkGet IMPORTANT  VALUE 1: Timeout >>>>>>>>>>>>>> " + timeout);
        nfLogger.fine("BulkGet IMPORTANT  VALUE 2: MaxRepetations >>>>>>>" + maxRepetations);
        nfLogger.fine("BulkGet IMPORTANT  VALUE 3: Retries >>>>>>>>>>>>>>" + retries);
        if(v3Credential != null) 
        {
            try {
           // For SNMP v3 the request server reads settings from a database, so JDBC parameters
           // come from the ConnectionResource vector: URL at index 1, driver at 2, user at 3 and
           // password at 4. Any failure here is only printed, leaving the server partly set up.
           requestSvr.setV3DatabaseFlag(true);
            ConnectionResource connection=ConnectionResource.getInstance();
            Vector vector=connection.getConnection();
            String driverName=(String)vector.get(2);
            String dbURL=(String)vector.get(1);
            String user=(String)vector.get(3);
            String pwd=(String)vector.get(4);
                requestSvr.initJdbcParams(driverName, dbURL, user, pwd);
            requestSvr.setSnmpVersion(3);
            requestSvr.setPrincipal(v3Credential.getUserName());
            requestSvr.setContextName(v3Credential.getContextName());
            requestSvr.setTimeout(v3Credential.getTimeOut());
            requestSvr.setRetries(v3Credential.getRetries());
                } catch (Exception e) {
                e.printStackTrace();
            }
            nfLogger.fine(" BulkGet: port :" + requestSvr.isV3DatabaseFlag());        
        }
        else {
            // Timeout and retries come from the router, though retries is set again below.
            requestSvr.setSnmpVersion(1);
            requestSvr.setCommunity(community);
            //setting the timeout
            requestSvr.setTimeout((int)rout.snmpTimeout);
            requestSvr.setRetries((int)rout.snmpRetries);
        }
       
        requestSvr.setTargetPort((int)port);
        requestSvr.setObjectIDList(oid);
        requestSvr.setSendTimeoutEvents(true);
        // Runs after both branches, so this object's retries value (3 unless changed) replaces the
        // one taken from the credential or the router.
        requestSvr.setRetries((int)retries);
        // The MAX_REPETATION system property overrides the field. A non-numeric value makes
        // parseInt throw.
        if (System.getProperty("MAX_REPETATION") != null) {
            requestSvr.setMaxRepetitions(Integer.parseInt(System.getProperty("MAX_REPETATION")));
        }
        else {
            requestSvr.setMaxRepetitions((int)maxRepetations);
        }
        nfLogger.fine(" BulkGet: max repetitions after setting in property file:" + requestSvr.getMaxRepetitions());
        requestSvr.setNonRepeaters((int)nonRepeaters);
        // Library debug output is turned on only when this logger's level is set to exactly FINE.
        // It stays off for FINER or FINEST, and for an inherited level, where getLevel returns
        // null.
        if (nfLogger.getLevel() != null && nfLogger.getLevel().equals(Level.FINE)) {
            requestSvr.setDebug(true);
        }
        requestSvr.setErrorFlagEnable(true);
        ResultListener listener = new ResultListener() {
            public void setResult(ResultEvent evt) {
                nfLogger.fine(" SetResult Arrived with Success status "+evt.isSuccess()+" isReqFr " + isReqFr()+ " reqCnt " + router.ipAddress+(++reqCnt) + " event long  setResult error  "+evt.getErrorString());
                nfLogger.fine("BulkGet: Inside setResult ..."+router.ipAddress);
                // No reply arrived. result is set to 2 before processError runs, so an override
                // can already read it through getresult.
                if(!evt.isSuccess()) {
                    //Request not responded.. timed out..
                    //Call processError to do anything before leaving
                    nfLogger.fine("BulkGet: Timeout"+evt.getErrorString());
                    result = 2;
                    processError();
                	 setStatusOfPoll("TimeOut");
                    nfLogger.fine(" Request TimeOut isReqFr " + isReqFr()+ " reqCnt " + router.ipAddress+"_"+reqCnt);
                    return;//Returning the method if the response is timed out..
                }
                else if(evt.isError()) {
                    nfLogger.fine("BulkGet: Error"+evt.getErrorString());
                    result = 1;
                    processError();
                    setStatusOfPoll("TimeOut");
                    nfLogger.fine(" Request Error " + isReqFr()+ " reqCnt " + router.ipAddress+"_"+reqCnt +" and  Error "+evt.getErrorString());
                    return;//Returning the method if some error occurred
                }
                
                else {
                    SnmpPDU pdu = (SnmpPDU)evt.getResponse();
                    long errorCode = pdu.getErrstat();
                    // A non-zero error status sets result to 1 and calls processError before
                    // returning, and no further request is sent.
                    if(errorCode != 0) {
                        nfLogger.fine("BulkGet: Error :"+ErrorMessages.getErrorString((int)errorCode));
                        result = 1;
                        processError();
                        nfLogger.fine(" Request Error " + isReqFr()+ " reqCnt " + router.ipAddress+"_"+reqCnt + " and Error message "+ErrorMessages.getErrorString((int)errorCode) );
                        return;//Returning the method if response packet is sent with some error
                    }
		// A reply with zero error status shows that the community or credential was accepted.
		setStatusOfCommunity("clear");
                    Vector varbindVec = pdu.getVariableBindings();
                    if (varbindVec == null) {//Vector is null
                        nfLogger.fine("BulkGet: Varbind is null");
                        return;//Returning the method if the response packet is sent with varbind vector as null
                    }
                    long vecSize = varbindVec.size();
                    // Finds which column the last varbind belongs to. With 3 OIDs and 7 varbinds,
                    // remainder 1 makes rootoid oid[0]. With 6 varbinds, remainder 0 makes it
                    // oid[2].
                    long remainder = vecSize % oid.length;
                    String rootoid = null ;
                    if(remainder != 0) {
                        rootoid = oid[(int)remainder - 1];
                    }
                    else {
                        rootoid = oid[oid.length - 1];
                    }
                    
                    nfLogger.fine(" varbindVec  " + isReqFr()+ " reqCnt " + router.ipAddress+"_"+reqCnt +rootoid +" remainder "+remainder+"  oid "+oid );  
                    //need to set the nextoid as the last oid of vector, because we dont know if 
                    // two subtrees are after each other or the last subtree is just continuing 
                    //with the previous subtree
                    
                    //previous varBinds
                    SnmpVarBind vbind = (SnmpVarBind)varbindVec.lastElement();
                    SnmpOID lastoid = vbind.getObjectID();
                    nfLogger.fine("BulkGet: oid string:"+lastoid.toString());
                    String resendOID[] = new String[oid.length];
                    
                    // The last varbind lies outside its column, so the walk has run past the end.
                    // Trailing varbinds are dropped one at a time, and the column is recomputed
                    // each time, until the last remaining varbind lies inside its column.
                    if(!isInSubTree(rootoid,lastoid.toString())) {
                        /*removing values from the vector which got retrieved before 
                        the last polling variable
                         */
                        long last = vecSize - 1;
                        nfLogger.fine(" varbindVec  " + isReqFr()+ " reqCnt " + router.ipAddress+"_"+reqCnt+" last "+last );
                        for(int i = 0; i < vecSize; i++ ) {
                            varbindVec.removeElementAt((int)(last--));
                            long newVecSize = varbindVec.size();
                            // Vector emptied. With no rows from earlier replies, the table is
                            // treated as empty and result becomes 1. Otherwise the walk is
                            // finished and processData receives the empty vector.
                            if(newVecSize == 0) {
                                if(!isDataAvailable) {
                                    nfLogger.fine(" varbindVec  " + isReqFr()+ " reqCnt " + router.ipAddress+"_"+reqCnt+" No policy available  & result is set to 1" );
                                    result = 1;
                                    processError();
                                    return;
                                }
                                else {
                                    nfLogger.fine(" varbindVec  " + isReqFr()+ " reqCnt " + router.ipAddress+"_"+reqCnt+" vector size is zero but data is already available  and is Last is set to true" );
                                    //dont send last request because we got all the rows in a tree
                                    isLast = true;
                                    processData(varbindVec);
                                    return;
                                }
                            }
                            remainder = newVecSize % oid.length;
                            if(remainder != 0) {
                                rootoid = oid[(int)remainder - 1];
                            }
                            else {
                                rootoid = oid[oid.length - 1];
                            }
                            vbind = (SnmpVarBind)varbindVec.lastElement();
                            lastoid = vbind.getObjectID();
                            nfLogger.fine(" else for loop    " + isReqFr()+ " reqCnt " + router.ipAddress+"_"+reqCnt+" lastoid "+lastoid.toString() );
                            // The varbinds kept up to this one are passed on as the final data,
                            // and no further request is sent.
                            if(isInSubTree(rootoid,lastoid.toString())) {
                                isLast = true;
                                nfLogger.fine(" else for loop   in isInSubTree is last set to true  " + isReqFr()+ " reqCnt " + router.ipAddress+"_"+reqCnt );
                                processData(varbindVec);
                                return;//Returning the method if we are already traversed the complete OID list
			    }
                        }
                    }
                    else {
                        // Still inside the columns, so more rows may follow. A partial trailing
                        // row is dropped: for example, 7 varbinds for 3 OIDs become 6, leaving
                        // only whole rows.
                        if(remainder != 0) {
                            long last = vecSize - 1;
                            for(int i =0; i < remainder; i++ ) {
                                varbindVec.removeElementAt((int)(last--));
                            }
                        }
                        vecSize = varbindVec.size();
                        
                        // save newID array for resending
                        isDataAvailable = true;
                        processData(varbindVec);
                        
                        
                        nfLogger.fine(" varbindVec  " + isReqFr()+ " reqCnt " + router.ipAddress+"_"+reqCnt+" isInSubTree "+" isDataAvailable "+isDataAvailable );
                        // in case of getBulk varvec will not contain any null pdu
                        // so vector will contain some data which must be discarded first
                        for(int i = oid.length - 1,j = (int)vecSize - 1; i >= 0; i--, j-- ) {
                            resendOID[i] = ((SnmpVarBind)varbindVec.elementAt(j)).getObjectID().toString();
                            nfLogger.finest(" varbindVec  " + isReqFr()+ " reqCnt " + router.ipAddress+"_"+reqCnt+i+"resendOID value:"+resendOID[i] );
                        }
                        for(int k = 0; k < oid.length; k++) {
                            nfLogger.finest(" varbindVec  " + isReqFr()+ " reqCnt " + router.ipAddress+"_"+reqCnt+k+"resendOID value:"+resendOID[k] );
                        }
                        requestSvr.setObjectIDList(resendOID);
                        // Sends the next request from inside the listener. The walk repeats until
                        // one of the return paths above ends it.
                        collect();
		                }
                }
            }
            // Required by ResultListener. Bulk replies here arrive only through setResult.
            public void setNumericResult(long result) {
            }
            
            public void setStringResult(String result) {
            }
           
        };
        
        requestSvr.addResultListener(listener);
    }
    
    /**
     * Asynchronous: it returns right after sending, and replies arrive in the listener registered
     * by init.
     */
    public void collect() {
        requestSvr.sendGetBulkRequestList();
        nfLogger.fine(" varbindVec  " + isReqFr()+ " reqCnt " + router.ipAddress+"_"+reqCnt+" :  After request sent..Waiting for setResult"  );
    }
    
    public void release() {
        requestSvr.releaseResources();
    }
    
    private static boolean isInSubTree(String rootoid,String oid) {
        //the following check would still satisfy for
        //oid.subOID0, oid.subOID1 etc if rootoid is 'oid'
        //because startsWith does searching for a string characterwise and not tokenwise
        //splitting both the oids tokenwise and comparing is more expensive
        if(oid.startsWith(rootoid)) {
            return true;
        }
        return false;
    }
    
    /**
     * Hook for subclasses. It receives each batch of whole rows and the final trimmed batch, and
     * here it only logs.
     */
    protected void processData(Vector v) {
        nfLogger.fine("BulkGet: Data in Vector:"+v);
    }
    
    /**
     * Hook run on a timeout, an error or an empty table, always after result has been set.
     */
    protected void processError() {
        nfLogger.fine("BulkGet: Timed OUT");
    }
    public long getresult() {
        return result;
    }

       public void  setStatusOfPoll(String msg) {
      	statusOfLatestPoll = msg;
      }
      public String getStatusOfPoll() {
      	return statusOfLatestPoll ;
      }
     public void  setStatusOfCommunity(String msg) {
      	statusOfCommunity = msg;
      }
      public String getStatusOfCommunity() {
      	return statusOfCommunity ;
      }
	
	public String getHostName() {
	  return this.hostName;
     }
    
}
