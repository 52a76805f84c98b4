/*
 * Collects a router's QoS configuration over SNMP in a chain of callbacks and stores it in memory
 * and in the database. collectData starts a ServicePolicyGet, whose result arrives in
 * updateService; on success that registers a QosRouter and sends one QosObjectGet per service
 * policy, each answering through updateQos. After the last QosObjectGet reply, updateQos groups
 * policies, classes and match statements by config index and starts a policy-name request, and
 * updateNotify then starts the queued class-name and match-name requests one at a time. When the
 * last name reply arrives, writePolicyDetails saves each policy tree as data-object rows. The end
 * branches set completed, wake a thread waiting on this object and call getAllQosMgr.update when a
 * manager was given.
 */
package com.adventnet.netflow.qos;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.Router;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.opmanager.server.util.SNMPV3Credential;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
* This Class will invoke ServicePolicyGet
*/

public class GetAllQos
{
	private static Logger nfLogger= Logger.getLogger("com.adventnet.netflow.qos");
    /**
     * Receives the timing and outcome messages of the name phase in updateNotify, while nfLogger
     * carries the step-by-step trace.
     */
    private static Logger qosLogger= Logger.getLogger("com.adventnet.netflow.qos.perf");
    /**
     * Router being polled; its ipAddress and id key the log lines, the QosRouter registry and the
     * database rows, and updateService overwrites its community, snmpPort and snmpSupported.
     */
    private Router router;
    /**
     * Told through update() when a run ends; only the constructor taking a GetAllQosMgr sets it,
     * so for the others only the waiting thread is woken.
     */
    private GetAllQosMgr getAllQosMgr = null;

    /**
     * Community to poll with; it keeps its initial value under the router-only constructor, and
     * collectData compares it with router.community to choose how ServicePolicyGet is built.
     */
    private String community = "";
    /**
     * Port paired with community; updateService writes it back to router.snmpPort and to the
     * SNMP_PORT column once the router answers.
     */
    private long port = 0;

    /**
     * Number of QosObjectGet requests, one per service policy, set in updateService before any
     * request is sent so updateQos can tell which reply is the last.
     */
    private long policySent = 0;
    /**
     * Count of QosObjectGet replies; reaching policySent ends the object phase.
     */
    private long policyReceived = 0;

    /**
     * Expected name-phase replies: 2 for the policy-name and class-name requests, raised to 3 in
     * updateQos when match statements exist.
     */
    private long updateNameSent = 2;
    /**
     * Name-phase replies so far; set equal to updateNameSent on a failed reply so updateNotify
     * finishes at once.
     */
    private long updateNameReceive = 0;

    /**
     * Service policies keyed by policy object index, taken from ServicePolicyGet in updateService,
     * read by updateQos and writePolicyDetails, and handed to each name request.
     */
    private Map<Long,ServicePolicy> servicePolicyHash;

    //completed-0
    //_polling-1
    //_no QoS config-2
    //_time out-3

    public byte completed = 1;
    /**
     * Latched to false by any failed QosObjectGet reply and checked only when the last reply
     * arrives.
     */
    private boolean isQoSSuccess = true;
    /**
     * Latched to false by any failed name reply; decides between completed 0 and 3 in
     * updateNotify.
     */
    private boolean isNameSuccess=true;
    /**
     * Data object for the current top-level policy, shared by writePolicyDetails and the recursive
     * fillChildDetails and replaced for each policy.
     */
    private DataObject policyDataObject;

    /**
     * Set when the name phase begins in updateQos, so updateNotify can log how long the name
     * requests took.
     */
    private long startTime = 0;
    private long totalTime = 0;

    /**
     * Pattern used for the elapsed-time log line in updateNotify.
     */
    public SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");

    /**
     * SNMPv3 credential; collectData passes it to ServicePolicyGet only when community or port
     * differ from the router's own, and null there selects the community-only form.
     */
    private SNMPV3Credential v3Credential = null;
    /**
     * When true, writePolicyDetails ends by calling updateNetFlowInterface after every policy has
     * been written.
     */
    private boolean checkStatus = false;

    public boolean isCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(boolean checkStatus) {
        this.checkStatus = checkStatus;
    }

    /**
     * Uses the given community and port with no v3 credential, so collectData builds a
     * community-only ServicePolicyGet whenever they differ from the router's.
     */
    public GetAllQos (Router router, String community, long port)
    {
        this.router = router;

        this.community = community;
        this.port = port;
    }
    public GetAllQos (Router router, String community, long port, boolean checkStatus)
    {
        this.router = router;

        this.community = community;
        this.port = port;
        this.checkStatus = checkStatus;
    }

    /**
     * Takes port, community and any v3 credential from the router itself, so collectData normally
     * takes the router-only branch; this is the only constructor that sets getAllQosMgr.
     */
    public GetAllQos (Router router, GetAllQosMgr getAllQosMgr,boolean checkStatus)
    {
        this.router = router;
        this.port = router.snmpPort;
        if (router.v3Credential != null) {
            this.v3Credential = router.v3Credential;
        }
        this.community = router.community;
        this.getAllQosMgr = getAllQosMgr;
        this.checkStatus = checkStatus;
    }

    /**
     * Leaves community and port at their field initialisers, which collectData then compares with
     * the router's own settings.
     */
    public GetAllQos (Router router)
    {
        this.router = router;
    }

    /**
     * Like the four-argument form but also keeps a v3 credential, which collectData uses only when
     * community or port differ from the router's.
     */
    public GetAllQos (Router router, String community, long port, SNMPV3Credential v3Credential, boolean checkStatus)
    {
        this.router = router;
        if(v3Credential!=null)
        {
            this.v3Credential = v3Credential;
        }
        this.community = community;
        this.port = port;
        this.checkStatus = checkStatus;
    }

    public GetAllQos (Router router, String community, long port, SNMPV3Credential v3Credential)
    {
        this.router = router;
        if(v3Credential!=null)
        {
            this.v3Credential = v3Credential;
        }
        this.community = community;
        this.port = port;
    }

    //calling ServicePolicyget
    public void collectData()
    {
        nfLogger.log(Level.FINE, "Step 1 GetAllQos polling : Calling collectData for router :{0}", router.ipAddress);        
        ServicePolicyGet policyGet;

        // Matching community and port build ServicePolicyGet from the router alone; otherwise the
        // explicit community and port go in, with the v3 credential when one is set. Example: a
        // router on port 161 polled here with port 1161 takes the else branch.
        if(router.community.equals(community) && router.snmpPort== port)
        {
            policyGet = new ServicePolicyGet(router);
        }
        else
        {
            if(v3Credential != null)
            {
                policyGet = new ServicePolicyGet(router, community, port,v3Credential);
            }
            else
            {
                policyGet = new ServicePolicyGet(router, community, port);
            }
        }
        nfLogger.fine("Step 2 GetAllQos :  Calling Bulkget Collect Method ...");
        // Registered before collect so the result is reported to this object and continues in
        // updateService.
        policyGet.setUpdateInstance(this);
        policyGet.collect();
    }

    /**
     * Same start as collectData, but the ServicePolicyGet is returned so the caller keeps a handle
     * on the request.
     */
    public ServicePolicyGet collectDataForOnDemand()
    {
        nfLogger.log(Level.FINE, "Step 1 GetAllQos polling for OnDemand : Calling collectData for router :{0}", router.ipAddress);        
        ServicePolicyGet policyGet;

        if(router.community.equals(community) && router.snmpPort== port)
        {
            policyGet = new ServicePolicyGet(router);
        }
        else
        {
            if(v3Credential != null)
            {
                policyGet = new ServicePolicyGet(router, community, port,v3Credential);
            }
            else
            {
                policyGet = new ServicePolicyGet(router, community, port);
            }
        }
        nfLogger.fine("Step 2 GetAllQos for OnDemand :  Calling Bulkget Collect Method ...");
        policyGet.setUpdateInstance(this);
        policyGet.collect();
        return policyGet;
    }

    /**
     * Called once per name reply. It counts replies and either starts the next queued request or,
     * after the last one, writes the collected policies and reports the outcome. Example with
     * match statements: sent is 3; the policy-name reply gives 1 and starts class names, the class
     * reply gives 2 and starts match names, the match reply gives 3 and finishes.
     */
    public void updateNotify(boolean b)
    {
        updateNameReceive++;
        nfLogger.fine("GetAllQos : received:"+updateNameReceive);
        nfLogger.fine("GetAllQos : router:"+router.ipAddress);
        // A failed reply ends the phase early: the count jumps to updateNameSent and the queue is
        // emptied so no further request starts. Example: a false class reply with sent 3 sets
        // received to 3 and ends with completed 3.
        if(b==false)
        {
            isNameSuccess=b;
            updateNameReceive = updateNameSent;
            multiVarBindList.clear();
        }
        if(updateNameReceive == updateNameSent)
        {
            // Measured from startTime, set when updateQos began the name phase.
            long elapsed = System.currentTimeMillis()-startTime;
            qosLogger.info("GetAllQos :total time taken for collecting all the SNMP response regarding cfg : "+sdf.format(new Date(elapsed)));

            if(isNameSuccess)
            {
                qosLogger.info("GetAllQos : All data got collected for "+router.ipAddress);
                completed = 0;
                // add qos policy information in memory objects and dataobject
                NetFlowUtil.getInstance().initializeDO(router.id);
                // initializeDO for the router runs first; writePolicyDetails then adds one data
                // object per top-level policy.
                writePolicyDetails();
            }
            else
            {
                qosLogger.info("GetAllQos : PolicyNameGet...ClassNameGet timeout");
                completed=3;
            }
            // completed is already set here, so the woken thread sees the outcome.
            synchronized (this)
            {
                this.notify();
            }
            if(getAllQosMgr != null)
            {
                getAllQosMgr.update();
            }
        }
        else
        {
            // Not finished yet: the next queued request (class names, then match names) is taken
            // from the front of the list and started; its reply comes back through updateNotify.
            MultiVarBindGet multi = multiVarBindList.remove(0);
            nfLogger.fine("GetAllQos : Multivarbind collect called");
            multi.collect();
        }
    }

    /**
     * Called once per QosObjectGet reply. It counts replies and, on the last, either builds and
     * starts the name requests or, if any reply failed, ends the run with completed 3. Example:
     * three policies give policySent 3, so only the third call does this work.
     */
    public void updateQos(boolean b)
    {
        nfLogger.fine("GetAllQos: policyReceived:"+policyReceived+":"+router.ipAddress);
        policyReceived++;
        if(b == false)
            isQoSSuccess=b;
        try
        {
            if(policySent==policyReceived)
            {
                if(isQoSSuccess){
                    startTime = System.currentTimeMillis();
                Map<Long, ArrayList> configToPolicy = new HashMap();
                Map<Long, HashMap> configToClass = new HashMap();
                Map<Long, HashMap> configToMatch = new HashMap();
                Map<Long, HashMap> configToRenameClass = new HashMap();
                Map<Long, HashMap> configToRenameMatch = new HashMap();
                Map<Long, HashMap> configToRemove = new HashMap();
                Map<Long, HashMap> configToApply = new HashMap();

                nfLogger.fine("GetAllQos: Qos objects got");
                ArrayList<String> policyConfigIndices = new ArrayList();
                ArrayList<String> classConfigIndices = new ArrayList();
                ArrayList<String> matchConfigIndices = new ArrayList();
                ArrayList<String> renameConfigIndices = new ArrayList();
                ArrayList<String> renameMatchConfigIndices = new ArrayList();
                ArrayList<String> removeConfigIndices = new ArrayList();
                ArrayList<String> applyConfigIndices = new ArrayList();

                // Groups object indices by config index, so one name OID is requested per distinct
                // config index while every object sharing it can be named from the single answer.
                Set<Long> policyIndex = servicePolicyHash.keySet();
                Iterator<Long> itr= policyIndex.iterator();

                // config to policy conversion
                nfLogger.fine("GetAllQos: Send requests to get policyNames and classNames");
                while(itr.hasNext())
                {
                    long key = itr.next();
                    ServicePolicy servicePolicy = servicePolicyHash.get(key);

                    // policy chain
                    long configIndex = servicePolicy.getConfigIndex();
                    // Example: policies 10 and 20 both with config index 5 give configToPolicy
                    // {5=[10, 20]} and only one OID, policyNameOID followed by 5.
                    ArrayList<Long> policyList = configToPolicy.get(configIndex);
                    if(policyList==null)
                    {
                        policyList = new ArrayList();
                        policyList.add(key);
                        configToPolicy.put(configIndex,policyList);
                        String OID = PolicyNameGet.policyNameOID + Long.toString(configIndex);
                        policyConfigIndices.add(OID);
                    }
                    else
                    {
                        policyList.add(key);
                    }

                    // class chain
                    Map<Long,ClassMap> classHash = servicePolicy.getAllClassHash();
                    // Classes come from getAllClassHash and map class config index to top-level
                    // policy key to class object indices. Example: config 7 used as class 100 in
                    // policy 10 and as class 200 in policy 20 gives {7={10=[100], 20=[200]}} and
                    // one class-name OID.
                    Set<Long> classIndex = classHash.keySet();
                    Iterator<Long> itr1 = classIndex.iterator();
                    while(itr1.hasNext())
                    {
                        ArrayList<Long> classMapList = null;
                        long classObjectIndex=itr1.next();
                        ClassMap classMap = classHash.get(classObjectIndex);

                        long classConfigIndex = classMap.getConfigIndex();
                        HashMap policyClassList = configToClass.get(classConfigIndex);
                        // An exception here is logged and skips only the rest of this class's
                        // grouping; the child-policy and match steps below still run for it.
                        try{
                            if(policyClassList==null)
                            {
                                policyClassList = new HashMap();
                                configToClass.put(classConfigIndex,policyClassList);
                                String classOID = ClassNameGet.classNameOID + Long.toString(classConfigIndex);
                                classConfigIndices.add(classOID);
                            }
                            classMapList = (ArrayList)policyClassList.get(key);
                            if(classMapList==null)
                            {
                                classMapList = new ArrayList();
                                policyClassList.put(key,classMapList);
                            }
                            classMapList.add(classObjectIndex);
                        }catch(Exception er){
                            nfLogger.fine("Exception::Class name oid error : "+er);
                        }

                        // A child policy joins configToPolicy under its own config index with its
                        // own object index, sharing one name OID with any other policy of that
                        // config index.
                        if(classMap.hasChildpolicy())
                        {
                            ChildPolicy childMap = classMap.getChildPolicy();
                            if(childMap != null)
                            {

                                long childKey = childMap.getObjectIndex();

                                long childConfigIndex = childMap.getConfigIndex();
                                // child policy info
                                policyList = configToPolicy.get(childConfigIndex);
                                if(policyList==null)
                                {
                                    policyList = new ArrayList();
                                    policyList.add(childKey);
                                    configToPolicy.put(childConfigIndex,policyList);
                                    String OID = PolicyNameGet.policyNameOID + Long.toString(childConfigIndex);
                                    policyConfigIndices.add(OID);
                                }
                                else
                                {
                                    policyList.add(childKey);
                                }
                            }
                        }

                        try{
                            // Match statements are grouped like classes, by match config index and
                            // then top-level policy key; an exception drops the remaining matches
                            // of this class only.
                            Map<Long,MatchMap> matchMap = classMap.getMatchMap();
                            if(matchMap != null)
                            {
                                Set<Long> matchIndices = matchMap.keySet();
                                Iterator<Long> matchitr = matchIndices.iterator();
                                ArrayList matchMapList=null;
                                while(matchitr.hasNext())
                                {
                                    long matchObjectIndex = matchitr.next();
                                    MatchMap match=matchMap.get(matchObjectIndex);

                                    long matchConfigIndex = match.getConfigIndex();
                                    HashMap policyMatchMapList = configToMatch.get(matchConfigIndex);
                                    if(policyMatchMapList==null)
                                    {
                                        policyMatchMapList = new HashMap();
                                        configToMatch.put(matchConfigIndex,policyMatchMapList);
                                        String matchOID = MatchStmtNameGet.matchNameOID + matchConfigIndex;
                                        matchConfigIndices.add(matchOID);
                                    }
                                    matchMapList = (ArrayList)policyMatchMapList.get(key);
                                    if(matchMapList==null)
                                    {
                                        matchMapList = new ArrayList();
                                        policyMatchMapList.put(key,matchMapList);
                                    }
                                    matchMapList.add(matchObjectIndex);
                                }
                            }
                    }catch(Exception er){
                        System.out.println("Exception for match : "+er);
                    }
                }
                }

                // The third expected reply is counted only when a match-name request will be
                // queued, so updateNameSent equals the number of requests in the chain.
                if(matchConfigIndices.size()!=0)
                    updateNameSent++;

                String[] oid = new String[policyConfigIndices.size()];
                oid = policyConfigIndices.toArray(oid);

		        // The policy-name request starts once the class and match requests are queued
		        // below. Those are started one by one from updateNotify.
		        PolicyNameGet policyNameGet = new PolicyNameGet(router, oid, configToPolicy);
                policyNameGet.setUpdateInstance(this);
                policyNameGet.setServicePolicyHash(servicePolicyHash);

                // A new queue for each run; ClassNameGet is queued first, so class names are
                // fetched before match names.
                multiVarBindList = new ArrayList();
                String[] classOIDs = new String[classConfigIndices.size()];
                classOIDs = classConfigIndices.toArray(classOIDs);

                // Queued even when classConfigIndices is empty, because updateNameSent always
                // counts this request.
                ClassNameGet classNameGet = new ClassNameGet(router,classOIDs,configToClass);
                classNameGet.setUpdateInstance(this);
                classNameGet.setServicePolicyHash(servicePolicyHash);
                multiVarBindList.add(classNameGet);

                if(matchConfigIndices.size()!=0)
                {
                    String[] matchOIDs = new String[matchConfigIndices.size()];
                    matchOIDs = matchConfigIndices.toArray(matchOIDs);

                    MatchStmtNameGet matchNameGet = new MatchStmtNameGet(router,matchOIDs,configToMatch);
                    matchNameGet.setUpdateInstance(this);
                    matchNameGet.setServicePolicyHash(servicePolicyHash);
                    multiVarBindList.add(matchNameGet);
                }
                // Only the policy-name request starts now; its reply reaches updateNotify, which
                // pulls the queued ones.
                policyNameGet.collect();
                }
                else
                {
                    // At least one QosObjectGet reply failed, so no names are requested and the
                    // run ends with completed 3.
                    nfLogger.fine("GetAllQos : QoSObjectget timedout");
                    completed=3;
                    synchronized (this)
                    {
                        this.notify();
                    }
                    if(getAllQosMgr != null)
                    {
                        getAllQosMgr.update();
                    }
                }
            }
        }
        catch(Exception er)
        {
            System.out.println("Exception in GetAllQos : "+er);
            // An exception anywhere above ends the run with completed 3, but only if no outcome
            // was set yet, so a run already reported is not reported again.
            if(completed == 1)
            {
                completed=3;
                synchronized (this)
                {
                    this.notify();
                }
                if(getAllQosMgr != null)
                {
                    getAllQosMgr.update();
                }
            }
        }
    }

    /**
     * Name requests waiting for updateNotify to start them; created in updateQos and emptied on a
     * failed name reply.
     */
    private ArrayList<MultiVarBindGet> multiVarBindList = null;

    /**
     * Receives the ServicePolicyGet result. Results 0 and 1 store the working SNMP settings; 0
     * then requests each policy's QoS objects or, with no policies, ends with completed 2, while 1
     * ends with completed 2; any other result ends with completed 3.
     */
    public void updateService (ServicePolicyGet servicePolicyGet)
    {
        nfLogger.fine("GetAllQos: Inside update Service .."+router.ipAddress);
        if((servicePolicyGet.result==0)|| (servicePolicyGet.result==1))
        {
            // updated the result in DB
            router.community = community;
            // Router settings in memory are updated before the database, and stay updated even if
            // the database write below fails.
            router.snmpPort = port;
            router.snmpSupported = true;

            String routerTableName="NetFlow_Router";
            String routerSnmpMapTableName="Router_Snmp_Map";
            String snmpConnectionTableName="Snmp_Connection";

            // Loads the router row and its SNMP connection row through Router_Snmp_Map, limited to
            // router.id, so both can be changed in one persistence update.
            SelectQuery query = new SelectQueryImpl(new Table(routerTableName));
            query.addJoin(new Join(routerTableName, routerTableName,
                                   routerSnmpMapTableName, routerSnmpMapTableName,
                                   new Criteria(new Column(routerTableName,"ROUTER_ID"),
                                   new Column(routerSnmpMapTableName,"ROUTER_ID"),0)
                                   .and(new Column(routerTableName, "ROUTER_ID"),
                                   Long.valueOf(router.id), 0),2));

            query.addJoin(new Join(routerSnmpMapTableName, routerSnmpMapTableName,
                                    snmpConnectionTableName, snmpConnectionTableName,
                                    new Criteria(new Column(routerSnmpMapTableName,"SNMP_ID"),
                                    new Column(snmpConnectionTableName,"SNMP_ID"),0),2));

            query.addSelectColumn(new Column(routerTableName, "ROUTER_ID"));
            query.addSelectColumn(new Column(routerTableName, "SNMP_SUPPORTED"));
            query.addSelectColumn(new Column(routerTableName, "ROUTER_IP"));
            query.addSelectColumn(new Column(routerTableName, "QOS_STATUS"));

            query.addSelectColumn(new Column(routerSnmpMapTableName, "ROUTER_ID"));
            query.addSelectColumn(new Column(routerSnmpMapTableName, "SNMP_ID"));

            query.addSelectColumn(new Column(snmpConnectionTableName, "SNMP_ID"));
            query.addSelectColumn(new Column(snmpConnectionTableName, "COMMUNITY"));
            query.addSelectColumn(new Column(snmpConnectionTableName, "SNMP_PORT"));
            try{

                DataObject queryDataObj = NetFlowPersistenceRemote.getPersistence().get(query);
                Iterator iterator = queryDataObj.getRows(routerTableName);
                // Only the first row of each table is changed; with no row, next() throws, the
                // catch logs it and the database stays unchanged.
                Row row = (Row) iterator.next();
                row.set("SNMP_SUPPORTED",Long.valueOf(0L));
                // QOS_STATUS records whether the result was 0 or 1.
                if (servicePolicyGet.result==0)
                    row.set("QOS_STATUS",Long.valueOf(0L));
                else
                    row.set("QOS_STATUS",Long.valueOf(1L));
                queryDataObj.updateRow(row);

                iterator = queryDataObj.getRows(snmpConnectionTableName);
                row = (Row) iterator.next();
                // Stores the community and port that produced this answer.
                row.set("COMMUNITY",new String(community));
                row.set("SNMP_PORT",Long.valueOf(port));
                queryDataObj.updateRow(row);

                nfLogger.fine("Query Data object:"+queryDataObj);
                NetFlowPersistenceRemote.getPersistence().update(queryDataObj);
                nfLogger.fine("GetAllQos: DB updated");
            }
            catch(Exception e)
            {
                nfLogger.fine("GetAllQos: Exception while updating the result in DB.");
                e.printStackTrace();
            }

            // Only result 0 goes on to collect QoS objects.
            if(servicePolicyGet.result != 1)
            {
                nfLogger.fine("GetAllQos: Inside update Service Success ..");
                servicePolicyHash = servicePolicyGet.getServiceHash();
                // With no service policies the run ends with completed 2 and any QosRouter held
                // for this router is removed.
                if(servicePolicyHash.size()==0)
                {
                    nfLogger.fine("GetAllQos: policy applied interface not yet sending flows ..");
                    completed=2;

                    // remove qosRouter Object from memory
                    QosUtil.getInstance().removeQosRouter(router.id);

                    synchronized (this)
                    {
                        this.notify();
                    }
                    if(getAllQosMgr != null)
                    {
                        getAllQosMgr.update();
                    }
                }
                else
                {
                    // The QosRouter is registered before any QoS object request goes out and holds
                    // the same servicePolicyHash later given to the name requests.
                    QosRouter qosRouter = new QosRouter(router.id,servicePolicyHash);
                    qosRouter.setIDToPolicyHash(servicePolicyGet.getIDToPolicyHash());
                    QosUtil.getInstance().addQosRouter(router.id,qosRouter);

                    // sending request to get all the configurable qos objects like classnames,policynames etc.
                    Set<Long> policyIndex = servicePolicyHash.keySet();
                    Iterator<Long> itr = policyIndex.iterator();
                    // Set before the first request is sent, so no reply can be compared against an
                    // old count.
                    policySent = servicePolicyHash.size();
                    while(itr.hasNext())
                    {
                        long key = itr.next();
                        nfLogger.fine("GetAllQos: QosGet called.."+key);
                        String index = Long.toString(key);
                        // Three OIDs per policy, each a QosObjectGet.qosObjects base followed by a
                        // dot and the policy object index; index 10 gives base.10.
                        String oid[] = new String[3];
                        oid[0] = new String(QosObjectGet.qosObjects[0]+"."+index);
                        oid[1] = new String(QosObjectGet.qosObjects[1]+"."+index);
                        oid[2] = new String(QosObjectGet.qosObjects[2]+"."+index);

                        // Each request carries its ServicePolicy and reports back to updateQos.
                        QosObjectGet qosGet = new QosObjectGet(router, oid);
                        qosGet.setServicePolicy(servicePolicyHash.get(key));
                        qosGet.setUpdateInstance(this);
                        qosGet.collect();
                    }
                }
            }
            else
            {
                nfLogger.fine("GetAllQos: Inside update Service Error ..");
                completed=2;

                // remove qosRouter Object from memory
                QosUtil.getInstance().removeQosRouter(router.id);
                
                synchronized (this)
                {
                    this.notify();
                }
                if(getAllQosMgr != null)
                {
                    getAllQosMgr.update();
                }
            }
        }
        else
        {
            // Any result other than 0 or 1 ends the run with completed 3.
            nfLogger.fine("GetAllQos: Inside update Service timeout ..");
            completed=3;
            System.out.println("Qos time out...");
            synchronized (this)
            {
                this.notify();
            }
            if(getAllQosMgr != null)
            {
                getAllQosMgr.update();
            }
        }
        // Reached after every branch above, once the result and policy map have been read from
        // servicePolicyGet.
        servicePolicyGet.release();
    }

    /**
     * For each top-level policy, builds a fresh data object holding an id row, a policy row and,
     * through fillChildDetails, its class, match and child-policy rows, then stamps the QoS update
     * time and passes it to NetFlowUtil. An exception stops the remaining policies and skips
     * updateNetFlowInterface.
     */
    private void writePolicyDetails()
    {
        nfLogger.info("writing policy details for : "+router.ipAddress);
        Set<Long> policyIndices = servicePolicyHash.keySet();
        Iterator<Long> policyItr = policyIndices.iterator();
        try{
            while(policyItr.hasNext())
            {
                long index = policyItr.next();
                ServicePolicy policy = servicePolicyHash.get(index);
                nfLogger.fine("writing policy details for ; "+policy.getName());

                policyDataObject =  NetFlowPersistenceRemote.getPersistence().constructDataObject();
                Row policyIdRow = new Row("QosIdGen");
                policyIdRow.set("INTERFACE_ID",Long.valueOf(policy.getInterfaceID()));
                policyIdRow.set("ROUTER_ID",Long.valueOf(router.id));

                Row policyRow = new Row("QosConfigPolicyDetails");

                // The id row is added before its POLICY_ID is read, so the policy row takes the
                // key as it stands once that row is in policyDataObject.
                policyDataObject.addRow(policyIdRow);

                policyRow.set("POLICY_ID",policyIdRow.get("POLICY_ID"));
                policyRow.set("POLICY_NAME",policy.getName());
                policyRow.set("POLICY_DIRECTION",Long.valueOf(policy.getPolicyDirection()));

                policyDataObject.addRow(policyRow);

                // Classes, matches and nested child policies are written by fillChildDetails under
                // this policy's id row.
                HashMap classHash = (HashMap)policy.getClassHash();
                fillChildDetails(classHash,policyIdRow,policy.getInterfaceID());

                //store qos info in dataobject

                NetFlowUtil.setLastQoSUpdateTime(System.currentTimeMillis(),router.id);
                // One write per top-level policy, each with its own data object.
                NetFlowUtil.getInstance().writeDataObject(router.id,policyDataObject);
            }

            if(checkStatus)
            {
                // to make interface disabled (qosPollState=2) if it doesn't have policy applied at cfg
                updateNetFlowInterface();
            }
        }
        catch(Exception er)
        {
            System.out.println("error while filling DO : "+er);
        }
    }

    /**
     * Adds a class row per class under policyIdRow's POLICY_ID, a match row per match statement
     * under that class's CLASS_ID, and for a class with a child policy a new id row plus a
     * child-policy row, then recurses into the child's classes. Each level catches its own
     * exception, so a failure inside a child policy leaves the parent's remaining classes to be
     * written.
     */
    private void fillChildDetails(HashMap classHash,Row policyIdRow,long interface_ID)
    {
        HashMap childMap = null;
        Set<Long> indices=null;
        Iterator<Long> itr = null;
        try{
        Set<Long> classIndex = classHash.keySet();
        Iterator<Long> itr2 = classIndex.iterator();
        while(itr2.hasNext())
        {
            long classkey = itr2.next();
            ClassMap classMap=(ClassMap)classHash.get(classkey);
            // Added to policyDataObject before its CLASS_ID is read by the match and child-policy
            // rows.
            Row classRow = new Row("QosClassDetails");
            classRow.set("CLASS_NAME",classMap.getClassName());
            classRow.set("POLICY_ID",policyIdRow.get("POLICY_ID"));
            policyDataObject.addRow(classRow);

            nfLogger.fine("class : "+classMap.getClassName()+" added in DO");
            
            childMap = (HashMap)classMap.getMatchMap();
            if(childMap != null)
            {
                indices = childMap.keySet();
                itr = indices.iterator();
                while(itr.hasNext())
                {
                    long key=itr.next();
                    MatchMap match = (MatchMap)childMap.get(key);
                    Row matchRow = new Row("QosMatchStmtDetails");
                    matchRow.set("CLASS_ID",classRow.get("CLASS_ID"));
                    matchRow.set("MATCH_STMT",match.getMatchStmtName());

                    nfLogger.fine("Match : "+match.getMatchStmtName()+"  added to DO");
                    policyDataObject.addRow(matchRow);                    
                }
            }

            ChildPolicy child = classMap.getChildPolicy();
            if(child != null)
            {
                // The child's id row repeats the parent's router and interface and gives the child
                // its own POLICY_ID.
                Row childPolicyIdRow = new Row("QosIdGen");
                childPolicyIdRow.set("ROUTER_ID",Long.valueOf(router.id));
                childPolicyIdRow.set("INTERFACE_ID",Long.valueOf(interface_ID));
                policyDataObject.addRow(childPolicyIdRow);

                Row childRow = new Row("QosChildPolicyDetails");
                childRow.set("CHILDPOLICY_ID",childPolicyIdRow.get("POLICY_ID"));
                childRow.set("CHILDPOLICY_NAME",child.getChildPolicyName());
                childRow.set("CLASS_ID",classRow.get("CLASS_ID"));

                policyDataObject.addRow(childRow);

                HashMap classHashMap = (HashMap)child.getClassHash();
                nfLogger.fine("child hash for child policy : "+child.getConfigIndex()+" is : "+classHashMap);
                // Recursion depth follows the nesting of child policies, with no depth limit.
                fillChildDetails(classHashMap,childPolicyIdRow,interface_ID);
            }
        }
    }catch(Exception er)
    {
        nfLogger.severe("Error occur while filling class entries in DO :"+er);
        System.out.println("Error while filling class entry : "+er);
    }
}

    /**
     * Sets QOS_POLL_STATE to 2 on each of this router's interface rows selected with
     * QOS_POLL_STATE 0 whose INTERFACE_ID is not in QosPolicyMemory's list for the router.
     * Example: list [3, 5] and selected interfaces 3, 4 and 5 change only interface 4.
     */
    private void updateNetFlowInterface()
    {
        try {
            HashMap qosInterfaceMap = QosPolicyMemory.getInstance().getInterfaceList();
            // No entry for the router, or an empty list, leaves every interface unchanged.
            if (!qosInterfaceMap.containsKey(router.id)) {
                return;
            }
            ArrayList qosInterfaceList = (ArrayList) qosInterfaceMap.get(router.id);
            if (qosInterfaceList != null && qosInterfaceList.size() > 0) {

                Criteria cri = new Criteria(new Column("NetFlow_Interface", "QOS_POLL_STATE"), 0L, 0);
                Criteria cri1 = new Criteria(new Column("NetFlow_Interface", "ROUTER_ID"), router.id, 0);
                DataObject dobj = DataAccess.get("NetFlow_Interface", cri.and(cri1));
                Iterator rows = dobj.getRows("NetFlow_Interface");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    // contains uses equals, so the list entries must be of the same type as
                    // INTERFACE_ID, such as Long, to match.
                    if (!qosInterfaceList.contains(row.get("INTERFACE_ID"))) {
                        row.set("QOS_POLL_STATE", Long.valueOf(2L));
                        dobj.updateRow(row);
                        // The whole data object is written after each changed row.
                        DataAccess.update(dobj);
                    }
                }
            }
        }catch(Exception ee)
        {
            ee.printStackTrace();
        }
    }
}
