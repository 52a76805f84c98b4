/*
 * Keeps static in-memory caches of AWS network interfaces, VPCs, subnets and credentials that
 * mirror the database tables, and registers new interfaces by creating a CloudWatch log group and
 * VPC flow logs through the AWS SDK. Building the singleton loads the region list and then reads
 * the interface rows into the caches. Later calls such as addNetworkInterfaceToDB,
 * startOrStopFlow, updateFlowLogID and deleteAWSCred change the database and the same caches
 * together. regionVsIntfList groups interface beans by region ID, nWIntfList indexes the beans put
 * there by interface ID, and nWIntfIDs maps an AWS interface ID to the internal ID. Several
 * lookups also filter by group when the calling thread carries a non-administrator client request.
 */
package com.adventnet.netflow.cloudflow.vpc.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.netflow.cloudflow.vpc.beans.AwsCredentialsBean;
import com.adventnet.netflow.cloudflow.vpc.beans.NWInterfaceBean;
import com.adventnet.netflow.cloudflow.vpc.collectors.CloudFlowCollector;
import com.adventnet.netflow.credential.NFACredentialHandler;
import com.adventnet.netflow.credential.NFACredentialThreadLocal;
import com.adventnet.netflow.dflows.NFAFlowSequenceNumber;
import com.adventnet.netflow.dynamictable.DataSpaceHandler;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.netflow.utils.IfInfo;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient;
import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClientBuilder;
import software.amazon.awssdk.services.cloudwatchlogs.model.CreateLogGroupRequest;
import software.amazon.awssdk.services.cloudwatchlogs.model.PutRetentionPolicyRequest;
import software.amazon.awssdk.services.cloudwatchlogs.model.ResourceAlreadyExistsException;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.Ec2ClientBuilder;
import software.amazon.awssdk.services.ec2.model.CreateFlowLogsRequest;
import software.amazon.awssdk.services.ec2.model.CreateFlowLogsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeFlowLogsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeFlowLogsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeNetworkInterfacesResponse;
import software.amazon.awssdk.services.ec2.model.Ec2Exception;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.FlowLog;
import software.amazon.awssdk.services.ec2.model.FlowLogsResourceType;
import software.amazon.awssdk.services.ec2.model.LogDestinationType;
import software.amazon.awssdk.services.ec2.model.NetworkInterface;
import software.amazon.awssdk.services.ec2.model.ResourceType;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.TagSpecification;
import software.amazon.awssdk.services.ec2.model.TrafficType;
import software.amazon.awssdk.services.iam.IamClient;
import software.amazon.awssdk.services.iam.model.ListRolesResponse;
import software.amazon.awssdk.services.iam.model.Role;

public class CloudFlowUtil {
    /**
     * Singleton, created lazily by getInstance; every cache below is static, so all callers share
     * the same state.
     */
    private static CloudFlowUtil util =null;
   
    /**
     * AWS network interface ID to internal INTERFACE_ID; used to skip interfaces that are already
     * registered and by isIntfExist.
     */
    private static ConcurrentHashMap<String,Long> nWIntfIDs = new ConcurrentHashMap<>();
    /**
     * AWS VPC ID to the NetFlow_VPC key; checked before inserting a VPC so an already known VPC
     * gets no second row.
     */
    private static ConcurrentHashMap<String,Long> vpcIDMap = new ConcurrentHashMap<>();
    /**
     * AWS subnet ID to the NetFlow_Subnet key; used the same way as vpcIDMap, before inserting a
     * subnet row.
     */
    private static ConcurrentHashMap<String,Long> subnetIDMap = new ConcurrentHashMap<>();
    /**
     * Region ID to a raw ArrayList of NWInterfaceBean; a list is created when the first interface
     * of a region is cached, and bean lookups by ID scan these lists.
     */
    private static ConcurrentHashMap<Long,ArrayList> regionVsIntfList = new ConcurrentHashMap<>();
    /**
     * Interface ID to its bean; getInterfaceState treats an ID missing here as state 1.
     */
    private static ConcurrentHashMap<Long,NWInterfaceBean> nWIntfList = new ConcurrentHashMap<>();
    public static final String  NETFLOW_LOGGROUP_NAME = "NETFLOWLOGGROUP";
    /**
     * Credential ID to its credentials bean; a plain HashMap, unlike the other caches, and
     * returned directly by getAwsCredLists.
     */
    private static HashMap<Long,AwsCredentialsBean> awsCredLists = new HashMap<>();
    private static final Logger CFLOGGER = Logger.getLogger("com.adventnet.netflow");    
    
    /**
     * Region names must be loaded first, because loadRegionIntfList resolves each cached region ID
     * to its name through AWSRegion.
     */
    private CloudFlowUtil() {
       
        AWSRegion.getInstance().loadRegioListInMem();
        loadRegionIntfList();
    }
    /**
     * The second null check inside the lock stops two racing callers from both constructing the
     * instance, which would run loadRegionIntfList twice and count state-0 interfaces against the
     * license twice.
     */
    public static CloudFlowUtil getInstance() {
        if(util == null) {
            synchronized (CloudFlowUtil.class) {
                if(util == null) {
                    util = new CloudFlowUtil();
                }
             }
        }
        return util;
    }
     
    /**
     * selectedInterfaces maps a region name to a list of AWS interface IDs. For each region it
     * sets up the log group and flow logs, then lists the region's interfaces and adds a row and
     * bean for each selected one that has a flow log ID. It returns a message key:
     * "interface.licenselimit" as soon as one interface exceeds the license, "export.vpcflow.fail"
     * on a database error, otherwise "export.vpcflow.success". On an early return, interfaces
     * handled earlier in the call stay added.
     */
    public String addNetworkInterfaceToDB(long credID,AwsCredentialsBean awsBean, HashMap selectedInterfaces,long aggInterval,String iamRoleArn) {
        Iterator it = selectedInterfaces.entrySet().iterator();
        DescribeNetworkInterfacesResponse intfres = null;
        List<NetworkInterface> intfList = null;
        while (it.hasNext()) {
            Map.Entry map = (Map.Entry)it.next();
            String regionName = (String)map.getKey();
            ArrayList arr = (ArrayList)map.getValue();
            // Removes IDs that are already cached from the caller's list, so no flow log is
            // requested for them again. For example, [eni-a, eni-b] with eni-a cached becomes
            // [eni-b]; the caller's list itself is changed.
            if(nWIntfIDs.size() != 0) {
                 for(Map.Entry m :nWIntfIDs.entrySet()) {
                     if(arr.contains((String)m.getKey())) { 
                        arr.remove((String)m.getKey());                     
                     }               
                 }                
            }
            // A separate EC2 client is built per region, using the provider of the given
            // credential.
            Ec2ClientBuilder builder = AWSConnection.getInstance().getEc2ClientBuilder().credentialsProvider(awsBean.getCredentialsProvider());
            Ec2Client ec2Clien =  builder.region(AWSRegion.getInstance().getRegion(regionName)).build();
            AWSRegion.getInstance();
            // createLogGroup catches the already-exists error, so calling it for a region that
            // already has the group only logs a message.
            createLogGroup(AWSRegion.getRegion(regionName),awsBean);
            AWSRegion.getInstance();
            // An aggInterval of 1 becomes a 60-second maximum aggregation interval and any other
            // value becomes 600. The returned flow log IDs are not used; each interface's ID is
            // looked up later by tag.
            createFlowLogs(ec2Clien,AWSRegion.getRegion(regionName),awsBean,arr,(aggInterval == 1)?60:600,iamRoleArn);
                    
            long i=0;
            // Describes every interface in the region without a filter; the loop keeps only the
            // IDs still in arr.
            intfres = ec2Clien.describeNetworkInterfaces();
            intfList = intfres.networkInterfaces();
            Iterator it1 = intfList.iterator();
            while(it1.hasNext()) {
                NetworkInterface nwIntf = (NetworkInterface)it1.next();
                String intfAWSID = nwIntf.networkInterfaceId();
                if(!arr.contains(nwIntf.networkInterfaceId())) {
                    continue;
                }
                // Checked again per interface, because the cache may have gained the ID after the
                // filtering above.
                if(CloudFlowUtil.getInstance().getIntfIDList().containsKey(intfAWSID)) {
                    CFLOGGER.info("Interface already added..!!");                    
                    continue;
                }
                // The license check comes before the increment, so the interface that would exceed
                // the limit ends the whole call.
                if(IfInfo.getIfInfoInstance().allowInterface() == false){
                    CFLOGGER.info("Interface License limit exceeded..!!");                    
                    return "interface.licenselimit";
                }
                // Counts the interface against the license before its flow log ID is known.
                IfInfo.getIfInfoInstance().incrementInterfaceCount();                
                AWSRegion.getInstance();
                // Returns null when EC2 reports no matching flow log; the interface then gets no
                // row, bean or collector entry.
                String flowlogID = getFlowLogIds(ec2Clien,AWSRegion.getRegion(regionName),awsBean,intfAWSID);        
                if(flowlogID == null) {
                    CFLOGGER.info("FlowLog id for interface name "+intfAWSID+" is not available..!!");
                    continue;
                }
                // Reuses the cached VPC key, or inserts a NetFlow_VPC row and caches its generated
                // key.
                Long vpcID = (CloudFlowUtil.getInstance().getVPCList().containsKey(nwIntf.vpcId()))?(Long)CloudFlowUtil.getInstance().getVPCList().get(nwIntf.vpcId()):addVPCToDB(nwIntf.vpcId());
                // Same lookup for the subnet; a new subnet row is linked to the VPC key found just
                // above.
                Long subnetID = (CloudFlowUtil.getInstance().getSubnetIDList().containsKey(nwIntf.subnetId()))?(Long)CloudFlowUtil.getInstance().getSubnetIDList().get(nwIntf.subnetId()):addSubnetToDB(nwIntf.subnetId(),vpcID);
                try {
                    Long regionID = AWSRegion.getRegionID(regionName);
                    // When the region has no dataspace yet (null or the text "null"), one is
                    // allocated and written to the AWSRegion row so later calls find it.
                    String dataSpace = DataSpaceHandler.getSingletonInstance().getRIdDataSpace(regionID);
                    if(dataSpace == null || "null".equalsIgnoreCase(dataSpace)) {
                        dataSpace = DataSpaceHandler.getSingletonInstance().ridvsdataSpace(regionID);
                        updateRegionTbl(regionID,dataSpace);
                    }
                    String intfDnsName = nwIntf.privateDnsName();
                    // A new ID is allocated and placed in an IDGen row in the same DataObject, so
                    // both rows are persisted by the single add below; the ID is then read back
                    // from that row.
                    DataObject ds = NetFlowPersistenceRemote.getPersistence().constructDataObject();                
                    Row idGenRecord = new Row("IDGen");
                    idGenRecord.set("UNQ_ID", (long)NetFlowUtil.getInstance().getNewNwIntfID());
                    ds.addRow(idGenRecord);
                    Object ifID = ds.getFirstRow("IDGen").get("UNQ_ID");
                    // A status of "in-use" (any case) is stored as 0 and any other status as 1.
                    long intfStatus = ("in-use".equalsIgnoreCase(nwIntf.statusAsString()))?0:1;
                    i++;
                    // Columns are set by position, so the indexes must match the table's column
                    // order. State and collector status start at 0, as in the bean below.
                    Row row = new Row("NetFlow_NetworkInterface"); 
                    row.set(1,(Long)ifID); 
                    row.set(2, intfAWSID);               
                    row.set(3, nwIntf.privateIpAddress());                
                    row.set(4,vpcID);
                    row.set(5,intfDnsName);
                    if (nwIntf.attachment() != null) {
                        row.set(6, nwIntf.attachment().instanceId());
                    }
                    row.set(7,intfStatus);
                    row.set(8,subnetID);
                    row.set(9,0L);
                    row.set(10, 0);
                    row.set(11,regionID);
                    row.set(12, flowlogID);
                    row.set(13, credID);
                    row.set(14,aggInterval);
                    ds.addRow(row);

                    // Persists the IDGen row and the interface row in one call; a
                    // DataAccessException here skips every cache update below.
                    NetFlowPersistenceRemote.getPersistence().add(ds);

                    // Builds the bean from the same values as the row, so the caches match the
                    // database without reading the row back.
                    NWInterfaceBean nwInterfaceBean = new NWInterfaceBean((Long)ifID,intfAWSID,intfDnsName,intfStatus);
                    nwInterfaceBean.setVPCID(vpcID);
                    if (nwIntf.attachment() != null) {
                        nwInterfaceBean.setInstanceID(nwIntf.attachment().instanceId());
                    }
                    nwInterfaceBean.setSunbetID(subnetID);
                    nwInterfaceBean.setState(0L);
                    nwInterfaceBean.setCredID(credID);
                    nwInterfaceBean.setCollectorStatus(0L);
                    nwInterfaceBean.setRegionID(regionID);
                    nwInterfaceBean.setIntfIP(nwIntf.privateIpAddress());
                    nwInterfaceBean.setAggregationInterval(aggInterval);
                    nwInterfaceBean.setFlowLogId(flowlogID);
                    // For the first interface of a region, creates the region's packet table and
                    // updates the router map before the region appears in regionVsIntfList.
                    if(!regionVsIntfList.containsKey(nwInterfaceBean.getRegionID())) {
                        NFAFlowSequenceNumber.getInstance().createPacketTable(nwInterfaceBean.getRegionID());
                        NetFlowExtendedUtil.getInstance().checkAndUpdateRouterMap(regionName,nwInterfaceBean.getRegionID(),false);
                    }
                    // Gets or creates the region's list, then puts it back, so a new region gets
                    // its entry.
                    ArrayList nwBeanArr = (regionVsIntfList.containsKey(nwInterfaceBean.getRegionID()))?(ArrayList)regionVsIntfList.get(nwInterfaceBean.getRegionID()):new ArrayList();
                    nwBeanArr.add(nwInterfaceBean);
                    regionVsIntfList.put(nwInterfaceBean.getRegionID(), nwBeanArr);    
                    // Registers the new ID in all three interface caches and in the dataspace
                    // handler's interface-to-region mappings.
                    nWIntfIDs.put(nwIntf.networkInterfaceId(),(Long)ifID);
                    nWIntfList.put((Long)ifID,nwInterfaceBean);                                              
                    DataSpaceHandler.getSingletonInstance().ifidvsdataSpace((Long)ifID, regionID);
                    DataSpaceHandler.getSingletonInstance().addifIDvsrID((Long)ifID, regionID);
                    // putIfAbsent keeps a bean already cached for this credential, so that bean's
                    // polling time is used from then on.
                    awsCredLists.putIfAbsent(credID, awsBean);
                    // Queues the interface for collection with the credential's polling time,
                    // after its row has been committed.
                    CloudFlowCollector.getInstance().addToThreadQueue((Long)ifID,awsBean.getPollingTime());                    
               } catch (DataAccessException e) {
                    e.printStackTrace();
                    return "export.vpcflow.fail";
               }
           }
        CFLOGGER.info("Region and interface lists = "+regionVsIntfList);
    }
    // Also returned when nothing was added, for example when every selected ID was already cached
    // or had no flow log.
    return "export.vpcflow.success";
}  
    /**
     * Creates the shared log group in the region and sets its retention to one day. If the group
     * already exists, the exception is raised before the retention call, so an existing group
     * keeps its retention. Other SDK exceptions reach the caller of addNetworkInterfaceToDB.
     */
    private void createLogGroup(Region awsRegion, AwsCredentialsBean awsBean) {
                try {
                        
                        CloudWatchLogsClientBuilder cloudbuilder = AWSConnection.getInstance().getCloudWatchBuilder().credentialsProvider(awsBean.getCredentialsProvider());
                        CloudWatchLogsClient cloudWatchLogsClient = (CloudWatchLogsClient) cloudbuilder.region(awsRegion).build();
                        CreateLogGroupRequest req = CreateLogGroupRequest.builder()
                        .logGroupName(NETFLOW_LOGGROUP_NAME)
                        .build();
                        cloudWatchLogsClient.createLogGroup(req);
                        PutRetentionPolicyRequest policyReq = PutRetentionPolicyRequest.builder()
                            .logGroupName(NETFLOW_LOGGROUP_NAME)
                            .retentionInDays(1)
                            .build(); 
                        cloudWatchLogsClient.putRetentionPolicy(policyReq);
                    } catch (ResourceAlreadyExistsException re) {
                        CFLOGGER.info("Loggroup name already exists in error message : "+re.getMessage());
                    }
       
    }

    /**
     * Sends one request covering every interface ID in intfIds, capturing all traffic into the
     * shared CloudWatch log group through the given IAM role ARN. Returns the created flow log
     * IDs, or null after logging an Ec2Exception.
     */
    private List createFlowLogs(Ec2Client ec2Client,Region awsRegion,AwsCredentialsBean awsBean, List intfIds,long aggInterval,String iamRoleArn) {       
       // getFlowLogIds filters on this tag key, so changing it here means flow logs created from
       // then on are not found there.
       Tag tag = Tag.builder()
                    .key("netflowkey")
                    .value("netflowvalue")
                    .build();
       TagSpecification tags = TagSpecification.builder()
                        .resourceType(ResourceType.VPC_FLOW_LOG)
                        .tags(tag)
                        .build();
       try {
            // The log format fixes which fields each record carries and in what order.
            CreateFlowLogsRequest req = CreateFlowLogsRequest.builder()
                        .logGroupName(NETFLOW_LOGGROUP_NAME)
                        .resourceType(FlowLogsResourceType.NETWORK_INTERFACE)
                        .resourceIds(intfIds)
                        .trafficType(TrafficType.ALL)
                        .maxAggregationInterval((int)aggInterval)
                        .logDestinationType(LogDestinationType.CLOUD_WATCH_LOGS)
                        .deliverLogsPermissionArn(iamRoleArn)
                        .logFormat("${interface-id} ${vpc-id} ${subnet-id} ${srcaddr} ${srcport} ${dstaddr} ${dstport} ${tcp-flags} ${protocol} ${bytes} ${packets} ${region} ${start} ${end} ${action} ${log-status} ${type} ${instance-id} ${flow-direction}")
                        .tagSpecifications(tags)                       
                        .build();
            							
            CreateFlowLogsResponse res = ec2Client.createFlowLogs(req);
            
            return res.flowLogIds();
        }catch(Ec2Exception e) {
            CFLOGGER.info("exception occurred while creating flow logs..!!"+e.getMessage());
        }
        return null;
        
    }

    /**
     * Each filter must match: the fixed tag key, the interface ID and the shared log group.
     * Returns the ID of the first flow log EC2 lists, or null when there is none.
     */
    private String getFlowLogIds(Ec2Client ec2Client,Region awsRegion,AwsCredentialsBean awsBean, String intfId) {
       
        List<Filter> filterList = new ArrayList<>();                         
        Filter filter = Filter.builder().name("tag-key").values("netflowkey").build();
        filterList.add(filter);
        filter = Filter.builder().name("resource-id").values(intfId).build();
        filterList.add(filter);
        filter = Filter.builder().name("log-group-name").values(NETFLOW_LOGGROUP_NAME).build();        
        filterList.add(filter); 
        DescribeFlowLogsRequest req = DescribeFlowLogsRequest.builder().filter(filterList).build();
        DescribeFlowLogsResponse res = ec2Client.describeFlowLogs(req);
        List<FlowLog> flowLogs = res.flowLogs();
        
        // Returns on the first element, so if one interface has several matching flow logs, only
        // the first one listed is used.
        for(Iterator it = flowLogs.iterator();it.hasNext();) {
            FlowLog flows = (FlowLog)it.next();
            return flows.flowLogId();
        }
        return null;
    }
     
    /**
     * Inserts a VPC row holding only the AWS ID; VPC_ID is filled in during the add and read back
     * from the DataObject. Returns that key and caches it, or returns -1 on a database error with
     * nothing cached.
     */
    public long addVPCToDB(String awsVPCID) {
        Long vpcID = 0L;
        Row row = new Row("NetFlow_VPC");
        row.set(2,awsVPCID);
        try {
            DataObject ds = NetFlowPersistenceRemote.getPersistence().constructDataObject();                
            ds.addRow(row);
            NetFlowPersistenceRemote.getPersistence().add(ds);
            vpcIDMap.put(awsVPCID, (Long)ds.getRow("NetFlow_VPC").get("VPC_ID"));
            return (Long)ds.getRow("NetFlow_VPC").get("VPC_ID");
        } catch (DataAccessException e) {
            e.printStackTrace();              
        }
        return -1;
    }
    
    /**
     * Same as addVPCToDB for a subnet row, which also stores the owning VPC key; returns -1 on a
     * database error.
     */
    public long addSubnetToDB(String awsSubnetID,Long vpcID) {
        Row row = new Row("NetFlow_Subnet");
        row.set(2,awsSubnetID);
        row.set(3,vpcID);
        try {
            DataObject ds = NetFlowPersistenceRemote.getPersistence().constructDataObject();                
            ds.addRow(row);
            NetFlowPersistenceRemote.getPersistence().add(ds);
            subnetIDMap.put(awsSubnetID,(Long)ds.getRow("NetFlow_Subnet").get("SUBNET_ID"));
           return (Long)ds.getRow("NetFlow_Subnet").get("SUBNET_ID");
        } catch (DataAccessException e) {
            e.printStackTrace();  
        }        
        return -1;
    }    
    
    /**
     * Used by the constructor; passing false counts every loaded state-0 interface against the
     * license.
     */
    public void loadRegionIntfList() {
        loadRegionIntfList(false);
    }
    
    /**
     * Rebuilds the region cache from interface rows joined to their regions. Only rows in state 0
     * or 2 are cached. nWIntfIDs and nWIntfList are only overwritten key by key, so their entries
     * for rows not loaded again stay. It also collects region names per credential, which
     * loadAWSDetails passes into the credential beans.
     */
    public void loadRegionIntfList(boolean isSendConf) {
        String interfaceTable = "NetFlow_NetworkInterface";
        String regionTable = "AWSRegion";
        if(regionVsIntfList != null) {
            regionVsIntfList.clear();
        }
        SelectQuery sq = new SelectQueryImpl(new Table(interfaceTable));
        // An inner join, so an interface whose REGION_ID has no AWSRegion row is not loaded.
        sq.addJoin(new Join(interfaceTable, regionTable, 
        new Criteria(new Column(interfaceTable, "REGION_ID"), 
                     new Column(regionTable, "REGION_ID"),
                     QueryConstants.EQUAL), Join.INNER_JOIN));
        sq.addSelectColumn(new Column(interfaceTable, "INTERFACE_ID"));
        sq.addSelectColumn(new Column(interfaceTable, "INTERFACE_AWS_ID"));
        sq.addSelectColumn(new Column(interfaceTable, "INTERFACE_DNSNAME"));
        sq.addSelectColumn(new Column(interfaceTable, "INTF_STATUS"));
        sq.addSelectColumn(new Column(interfaceTable, "VPC_ID"));
        sq.addSelectColumn(new Column(interfaceTable, "INSTANCE_ID"));
        sq.addSelectColumn(new Column(interfaceTable, "SUBNET_ID"));
        sq.addSelectColumn(new Column(interfaceTable, "STATE"));
        sq.addSelectColumn(new Column(interfaceTable, "CRED_ID"));
        sq.addSelectColumn(new Column(interfaceTable, "COLLECTOR_STATUS"));
        sq.addSelectColumn(new Column(interfaceTable, "REGION_ID"));
        sq.addSelectColumn(new Column(interfaceTable, "INTERFACE_IP"));
        sq.addSelectColumn(new Column(interfaceTable, "FLOWLOG_ID"));
        sq.addSelectColumn(new Column(interfaceTable, "AGGREGATION_INTERVAL"));
        sq.addSelectColumn(new Column(regionTable, "REGION_ID"));
        sq.addSelectColumn(new Column(regionTable, "REGION_NAME"));
        sq.addSelectColumn(new Column(regionTable, "REGION_INDEX"));
        sq.addSelectColumn(new Column(regionTable, "DATASPACE"));      
        try {
            HashMap<Long,ArrayList> regionList = new HashMap<>();
            DataObject ds = NetFlowPersistenceRemote.getPersistence().get(sq);
            Iterator it = ds.getRows(interfaceTable);
            while(it.hasNext()) {                
                Row rows = (Row)it.next();
                Long interfaceID = (Long)rows.get("INTERFACE_ID");
                String intfAwsID = (String)rows.get("INTERFACE_AWS_ID");
                String intfDnsName = (String)rows.get("INTERFACE_DNSNAME");
                Long intfStatus = (Long)rows.get("INTF_STATUS");
                Long credID = (Long)rows.get("CRED_ID");
                NWInterfaceBean nwiBean = new NWInterfaceBean(interfaceID,intfAwsID,intfDnsName,intfStatus);
                nwiBean.setVPCID((Long)rows.get("VPC_ID"));
                nwiBean.setInstanceID((String)rows.get("INSTANCE_ID"));
                nwiBean.setSunbetID((Long)rows.get("SUBNET_ID"));
                nwiBean.setState((Long)rows.get("STATE"));     
                nwiBean.setCredID(credID);
                nwiBean.setCollectorStatus((Long)rows.get("COLLECTOR_STATUS"));     
                nwiBean.setRegionID((Long)rows.get("REGION_ID"));                     
                nwiBean.setIntfIP((String)rows.get("INTERFACE_IP"));  
                nwiBean.setFlowLogId((String)rows.get("FLOWLOG_ID")); 
                nwiBean.setAggregationInterval((Long)rows.get("AGGREGATION_INTERVAL"));
                // States 0 and 2 are cached, but only state 0 increments the license count, and
                // only when isSendConf is false.
                if(nwiBean.getState() == 0 || nwiBean.getState() == 2) {
                    if(nwiBean.getState() == 0 && isSendConf==false) {
                        IfInfo.getIfInfoInstance().incrementInterfaceCount();
                    }

                    ArrayList nwBeanArr = (regionVsIntfList.containsKey(nwiBean.getRegionID()))?(ArrayList)regionVsIntfList.get(nwiBean.getRegionID()):new ArrayList();
                    nwBeanArr.add(nwiBean);
                    regionVsIntfList.put(nwiBean.getRegionID(), nwBeanArr);    
                    nWIntfIDs.put((String)rows.get("INTERFACE_AWS_ID"),((Long)rows.get("INTERFACE_ID")));
                    nWIntfList.put(interfaceID,nwiBean);
                    // Appends one region name per interface, so a credential with two interfaces
                    // in one region lists that region twice.
                    ArrayList regArr = (regionList.containsKey(credID))?(ArrayList)regionList.get(credID):new ArrayList();
                    regArr.add(AWSRegion.getInstance().getRegionName(nwiBean.getRegionID()));
                    regionList.put(credID, regArr);
                }
            }    
            // On a reporting server, the credential, VPC and subnet caches are left as they were.
            if(!NFAEEUtil.getInstance().isReportingServer()){
                loadAWSDetails(sq,regionList);
            }
        }catch (DataAccessException e) {
            e.printStackTrace();
        }
    }
     
     /**
      * Adds inner joins to the VPC, subnet and credentials tables to the caller's query object and
      * runs it again, so interfaces missing any of those rows, and credentials without an
      * interface, drop out. It rebuilds a bean per credential row with that credential's region
      * names, then fills the VPC and subnet caches from the same result. The query has no state
      * filter, so VPCs and subnets of interfaces in any state are cached.
      */
     public void loadAWSDetails(SelectQuery sq,HashMap<Long,ArrayList> regionList) {
        String interfaceTable = "NetFlow_NetworkInterface";
        String regionTable = "AWSRegion";
        String vpcTable = "NetFlow_VPC";
        String subnetTable = "NetFlow_Subnet";
        String credTable = "AWS_Credentials";
         sq.addJoin(new Join(interfaceTable, vpcTable, 
        new Criteria(new Column(interfaceTable, "VPC_ID"), 
                     new Column(vpcTable, "VPC_ID"),
                     QueryConstants.EQUAL), Join.INNER_JOIN));
         sq.addJoin(new Join(interfaceTable, subnetTable, 
       new Criteria(new Column(interfaceTable, "SUBNET_ID"), 
                    new Column(subnetTable, "SUBNET_ID"),
                    QueryConstants.EQUAL), Join.INNER_JOIN));
         sq.addJoin(new Join(interfaceTable, credTable, 
       new Criteria(new Column(interfaceTable, "CRED_ID"), 
                    new Column(credTable, "CRED_ID"),
                    QueryConstants.EQUAL), Join.INNER_JOIN));
         sq.addSelectColumn(new Column(vpcTable,"VPC_AWS_ID"));
         sq.addSelectColumn(new Column(vpcTable,"VPC_ID"));
         sq.addSelectColumn(new Column(subnetTable,"SUBNET_AWS_ID"));
         sq.addSelectColumn(new Column(subnetTable,"SUBNET_ID"));
         sq.addSelectColumn(new Column(credTable, "CRED_ID"));
         sq.addSelectColumn(new Column(credTable, "CRED_NAME"));
         sq.addSelectColumn(new Column(credTable, "ACCESS_KEY"));
         sq.addSelectColumn(new Column(credTable, "SECRET_ACCESS_KEY"));
         sq.addSelectColumn(new Column(credTable, "POLLING_TIME"));
         try {
        DataObject ds = NetFlowPersistenceRemote.getPersistence().get(sq);
            // The interface iterator is replaced at once; only the credential rows are read here.
            Iterator it = ds.getRows(interfaceTable);
            it = ds.getRows(credTable);
            while(it.hasNext()) {                
                Row rows = (Row)it.next();
                // regionList has no entry for a credential with no interface in state 0 or 2, so
                // its bean gets a null region list.
                AwsCredentialsBean awsBean = new AwsCredentialsBean((String)rows.get("CRED_NAME"),regionList.get((Long)rows.get("CRED_ID")),(String)rows.get("ACCESS_KEY"),(String)rows.get("SECRET_ACCESS_KEY"),(Long)rows.get("POLLING_TIME"));                
              awsCredLists.put((Long)rows.get("CRED_ID"),awsBean);
            }  
             loadVPCList(ds);
             loadSubnetIDList(ds);
         }catch (DataAccessException ex) {
             ex.printStackTrace();
         }
    }
       /**
        * Adds every NetFlow_VPC row in the result to vpcIDMap; entries are only added or
        * overwritten, never removed here.
        */
       public void loadVPCList(DataObject ds) {
        try {
            Iterator it = ds.getRows("NetFlow_VPC");
            while(it.hasNext()){
                Row rows = (Row)it.next();
                vpcIDMap.put((String)rows.get("VPC_AWS_ID"), (Long)rows.get("VPC_ID"));
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }

        }
      /**
       * Adds every NetFlow_Subnet row in the result to subnetIDMap; entries are only added or
       * overwritten, never removed here.
       */
      public void loadSubnetIDList(DataObject ds) {
        try {
            Iterator it = ds.getRows("NetFlow_Subnet");
            while(it.hasNext()){
                Row rows = (Row)it.next();
                subnetIDMap.put((String)rows.get("SUBNET_AWS_ID"), (Long)rows.get("SUBNET_ID"));
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }

        }
      
      /**
       * Returns the live map, not a copy; changes made by callers reach every user of the cache.
       */
      public ConcurrentHashMap<String,Long> getIntfIDList() {
        return nWIntfIDs;
    }
    
    public ConcurrentHashMap getVPCList() {
        return vpcIDMap;
    }
    
    public ConcurrentHashMap getSubnetIDList() {
        return subnetIDMap;
    }
    public ConcurrentHashMap getRegionVsIntfList() {
        return regionVsIntfList;
    }   
    
    /**
     * Maps region IDs to their cached interface lists for regions with at least one interface in
     * state 0, optionally limited to one group and to the caller's groups. A non-administrator
     * client request without a GroupRole value gets an empty map. A first GroupRole element of -1
     * means no group limit.
     */
    public ConcurrentHashMap getRegionVsIntfList(long groupId,long regionID) {
        Long[] roleMap = null;
        // roleMap is assigned only when both earlier conditions hold, which is also the only case
        // where the later roleMap[0] check reads it.
        if(NFACredentialThreadLocal.isClntReq() && !(NFACredentialThreadLocal.isUserRole("Administrator")) && (roleMap = (Long[])NFACredentialThreadLocal.getVal("GroupRole")) == null) {
            return new ConcurrentHashMap();
       }
        ConcurrentHashMap rMap = new ConcurrentHashMap();
        SelectQuery s = new SelectQueryImpl(new Table("AWSRegion"));
            s.addJoin(new Join("AWSRegion", "NetFlow_NetworkInterface", new Criteria(new Column("AWSRegion","REGION_ID"),new Column("NetFlow_NetworkInterface","REGION_ID"),QueryConstants.EQUAL),Join.INNER_JOIN));
        s.setCriteria(new Criteria(new Column("NetFlow_NetworkInterface","STATE"),0,QueryConstants.EQUAL));
        if(groupId != -1) {
            // Joins GroupRouterMap for the requested group; the role branch below joins it again
            // only when groupId is -1, so the table is not joined twice.
            s.addJoin(new Join("AWSRegion", "AWSRegion", "GroupRouterMap","GroupRouterMap", new Criteria(new Column("AWSRegion","REGION_ID"),new Column("GroupRouterMap","ROUTER_ID"),QueryConstants.EQUAL).and(new Column("GroupRouterMap","GROUP_ID"),new Long(groupId),QueryConstants.EQUAL),Join.INNER_JOIN));
        }
        if(NFACredentialThreadLocal.isClntReq() && !(NFACredentialThreadLocal.isUserRole("Administrator")) && roleMap[0] != -1) {
           if(groupId == -1) {
                s.addJoin(new Join("AWSRegion", "GroupRouterMap", new Criteria(new Column("AWSRegion","REGION_ID"),new Column("GroupRouterMap","ROUTER_ID"),QueryConstants.EQUAL),Join.INNER_JOIN));
           }
            s.addJoin(new Join("GroupRouterMap", "GroupInfo", new Criteria(new Column("GroupRouterMap","GROUP_ID"),new Column("GroupInfo","GROUP_ID"),QueryConstants.EQUAL),Join.INNER_JOIN));
            // Keeps only rows whose group is one of the caller's role group IDs.
            Criteria devCrit = new Criteria(new Column("GroupInfo","GROUP_ID"),(Object) roleMap, QueryConstants.IN);
            s.setCriteria(s.getCriteria().and(devCrit));               
        }
       s.addSelectColumn(new Column(null,"*"));
       try{
             DataObject queryDataObj =  NetFlowPersistenceRemote.getPersistence().get(s);
            Iterator rIterator = queryDataObj.getRows("AWSRegion");
            while(rIterator.hasNext()) {
                Row row = (Row) rIterator.next();
               long rID = (Long) row.get("REGION_ID");
               // Keys come from the query and values from the cache; a region matched by several
               // rows is put once per row with the same list.
               rMap.put(rID,regionVsIntfList.get(rID));  
            } 
        }catch(DataAccessException e){
            e.printStackTrace();
        }
       return rMap;       
    }
    
    
    /**
     * Returns the live map; updatePollingInterval and deleteAWSCred change it in place.
     */
    public HashMap<Long,AwsCredentialsBean> getAwsCredLists() {
        return awsCredLists;
    }     
    /**
     * Checks nWIntfList only; an interface set to state 3 has been removed from it.
     */
    public boolean isNWIntfExist(long intfID) {
        return nWIntfList.containsKey(intfID);
    }
    /**
     * Lists the IAM roles visible to the credential in the region; each entry is a map with "name"
     * holding the role name and "ID" holding its ARN.
     */
    public ArrayList listIamRoles(Region region, AwsCredentialsBean awsBean) {
        ArrayList result = new ArrayList();
        IamClient iamCli = AWSConnection.getInstance().getIamClientBuilder().credentialsProvider(awsBean.getCredentialsProvider()).region(region).build();
        ListRolesResponse roleRes = iamCli.listRoles();
        for( Iterator roleIT =roleRes.roles().iterator(); roleIT.hasNext(); ) {
            Role role = (Role)roleIT.next();
            HashMap map = new HashMap();
            map.put("name", role.roleName());
            map.put("ID", role.arn());
            result.add(map);
        }
        return result;
    }
   
    /**
     * Drops cached entries for every interface of the credential, its beans included, and deletes
     * the GroupRouterMap rows for their regions. Its subnets and interfaces go with its VPC and
     * credential rows (ON DELETE CASCADE). Returns the result of deleting the credential row.
     */
    public boolean deleteAWSCred(long credID) {
        // Works from the region cache, so only interfaces cached there are removed from memory
        // here.
        ConcurrentHashMap intfList = CloudFlowUtil.getInstance().getRegionVsIntfList();
        ArrayList regionArr = new ArrayList();
        Iterator it = intfList.entrySet().iterator();   
        String qry = "";
        while(it.hasNext()) {
            Map.Entry mape = (Map.Entry) it.next();
                ArrayList nwArr = (ArrayList)mape.getValue();
                for(int i=0;i< nwArr.size();i++) {
                    NWInterfaceBean nwiBean = (NWInterfaceBean)nwArr.get(i);
                    if(nwiBean.getCredID() == credID) {
                        // Builds a comma list of VPC keys; for example, VPCs 5 and 7 give "5,7,",
                        // and the trailing comma is cut before the query. A VPC shared by several
                        // interfaces repeats, which does not change the IN clause.
                        qry = qry +nwiBean.getVPCID()+",";
                        // values().remove deletes one entry whose value equals this key, which
                        // removes the VPC from the cache without knowing its AWS ID.
                        vpcIDMap.values().remove(nwiBean.getVPCID());
                         subnetIDMap.values().remove(nwiBean.getSunbetID());
                        nWIntfIDs.remove(nwiBean.getIntfAwsID());
                        nWIntfList.remove(nwiBean.getInterfaceID());     
                        regionArr.add(nwiBean.getRegionID());
                        NFACredentialHandler.getInstance().resetUserGroupRoleForDeviceUpdate(nwiBean.getRegionID());
                        // Removes by index and steps back, so the element shifted into index i is
                        // still checked. For example, removing index 2 of 4 moves the old index 3
                        // to 2, and i returns to 2 on the next pass.
                        nwArr.remove(i--);
                    }
                }
        }
        if(!"".equals(qry)) {
            String query = "delete from NetFlow_VPC where VPC_ID in ("+qry.substring(0,qry.length()-1)+")";
            DBQueryUtil.getInstance().executeUpdate(query,null);
        }
        // regionArr may hold the same region several times; the IN clause matches each region
        // once.
        Criteria crit = new Criteria(new Column("GroupRouterMap","ROUTER_ID"),regionArr.toArray(),  QueryConstants.IN);
        try {
            DataAccess.delete(crit);
        }catch (DataAccessException e) {
            e.printStackTrace();
        }
        String query = "delete from AWS_Credentials where CRED_ID = ?";
        // The cache entry is removed before the row is deleted; the return value reflects only the
        // credential row deletion.
        awsCredLists.remove(credID);
        LinkedList whereCri = new LinkedList();
        whereCri.add(credID);
        return DBQueryUtil.getInstance().executeUpdate(query,whereCri);
    }
    
    /**
     * When the credential is cached, replaces its bean with one carrying the new polling time and
     * makes the collector reload its interface list. The database update runs after that and gives
     * the return value.
     */
    public boolean updatePollingInterval(long credID,long pollingInterval) {
        String query = "update AWS_Credentials set POLLING_TIME = ? where CRED_ID = ?";
        LinkedList whereCri = new LinkedList();
        whereCri.add(pollingInterval);
        whereCri.add(credID);
        if(CloudFlowUtil.getInstance().getAwsCredLists().containsKey(credID)) {
            HashMap credIds = CloudFlowUtil.getInstance().getAwsCredLists();
            // The bean is replaced rather than changed, so code still holding the old bean keeps
            // the old polling time.
            AwsCredentialsBean awsBean = (AwsCredentialsBean)credIds.remove(credID);
            AwsCredentialsBean awsBean2 = new AwsCredentialsBean(awsBean.getAwsName(), awsBean.getRegionList(),awsBean.getAccessKey(), awsBean.getSecretAccessKey(),pollingInterval);
            credIds.put(credID, awsBean2);    
            CloudFlowCollector.getInstance().loadInterfaceList();
        }
        return DBQueryUtil.getInstance().executeUpdate(query,whereCri);
    }
   /**
    * Reads POLLING_TIME as text and parses it; returns 10 when the credential has no row.
    */
   public long getPollingInterval(long credID) {
        String query = "select POLLING_TIME from AWS_Credentials where CRED_ID = ?";
        LinkedList whereCri = new LinkedList();
        whereCri.add(credID);
        String result = DBQueryUtil.getInstance().executeQueryForSingleValue(query,whereCri);
        return (result != null)?Long.parseLong(result):10;
    }
   
   /**
    * A null state becomes 0 when exporting and 2 otherwise. Collector status is 1 only when not
    * exporting and the state is non-zero. For example, (false, null) gives state 2 and status 1;
    * (true, null) gives 0 and 0. A request for state 0 while the license is full returns false
    * with nothing changed.
    */
   public boolean startOrStopFlow(long interfaceID,boolean isExportFlow,Long state) {        
       state = (state == null)?(isExportFlow?0L:2L):state;
       long collStatus = (!isExportFlow && state != 0)?1:0;
       if(state == 0 && !IfInfo.getIfInfoInstance().allowInterface()){
           return false;
       }
      String query = "update NetFlow_NetworkInterface set ";
      LinkedList whereCri = new LinkedList();
       // state is never null after the first line, so STATE is always part of the update.
       if(state != null) {
             query = query + " STATE = ? ,";;
            whereCri.add(state);
       }
        query = query + " COLLECTOR_STATUS = ? where INTERFACE_ID = ? ";
       whereCri.add(collStatus);
       whereCri.add(interfaceID);
       // The cache and license count are updated before the database update, whose result is
       // returned.
       updateNWIntfStatusMem(interfaceID,collStatus,state);      
       return DBQueryUtil.getInstance().executeUpdate(query,whereCri);
    }
   
     /**
      * Finds the bean by interface ID in the region lists and sets its collector status and state.
      * For state 3 it drops the bean from nWIntfList, nWIntfIDs and its region list; for any other
      * state it puts the bean back in nWIntfList. The license count then goes up for state 0 when
      * allowed and down for states 2 or 3, even when no bean matched.
      */
     public void updateNWIntfStatusMem(long interfaceID,long collStatus,long state) {
        ConcurrentHashMap intfList = CloudFlowUtil.getInstance().getRegionVsIntfList();            
        Iterator it = intfList.entrySet().iterator();   
        while(it.hasNext()) {
            Map.Entry mape = (Map.Entry) it.next();
                ArrayList nwArr = (ArrayList)mape.getValue();
                for(int i=0;i< nwArr.size();i++) {
                    NWInterfaceBean intfBean = (NWInterfaceBean)nwArr.get(i);
                    if(intfBean.getInterfaceID() == interfaceID) {
                        intfBean.setCollectorStatus(collStatus);
                        intfBean.setState(state); 
                        nWIntfList.remove(intfBean.getInterfaceID());
                        if(state != 3) {
                            nWIntfList.put(interfaceID,intfBean);
                        }else {
                            nWIntfIDs.remove(intfBean.getIntfAwsID());
                            // Removing inside the index loop is followed at once by break, so the
                            // shifted elements are not read.
                            nwArr.remove(intfBean);
                        }
                        break;
                    }
                }
        }
        // allowInterface is checked again here, so state 0 increments the count only while the
        // limit allows it.
        if(state == 0 && IfInfo.getIfInfoInstance().allowInterface()) {
            IfInfo.getIfInfoInstance().incrementInterfaceCount();                
        }else if(state == 2 || state ==3) {
            IfInfo.getIfInfoInstance().decrementInterfaceCount(); 
         }
    }
     /**
      * Sorts every known region into selectedRegionArr when its name is in existingRegions and
      * into regionArr otherwise, each entry a map with "name" and "ID". A null existingRegions
      * with isAll false is replaced by the selected region names. With isUserBased, only regions
      * returned by getRegionVsIntfList(-1,-1) are listed.
      */
     public void listAWSRegions(ArrayList  regionArr,ArrayList selectedRegionArr, ArrayList existingRegions,boolean isAll, boolean isUserBased) {
      if(existingRegions == null && !isAll) {
           existingRegions = AWSRegion.getInstance().getSelectedRegionNames();
      }
      ConcurrentHashMap regionMap = new ConcurrentHashMap();
      if(isUserBased) {
          regionMap = getRegionVsIntfList(-1,-1);
      }
      HashMap regionList = AWSRegion.getInstance().getRegionList();
      Iterator it = regionList.keySet().iterator();
      while (it.hasNext()) {
          String regionName = (String) it.next();
          AWSRegion.getInstance();
          long regionID = AWSRegion.getRegionID(regionName);
          // Skips regions with no state-0 interface that the caller is allowed to see.
          if(isUserBased && !regionMap.containsKey(regionID))continue;
          HashMap selectedRegions = new HashMap();
         if (existingRegions.contains(regionName)) {              
             selectedRegions.put("name",regionName);
             selectedRegions.put("ID",regionID);
             selectedRegionArr.add(selectedRegions);            
         } else {
              HashMap availableRegions = new HashMap();
             availableRegions.put("name",regionName);
             availableRegions.put("ID",regionID);
             regionArr.add(availableRegions);  
         }
      }
     }
     
    /**
     * Returns a four-element list: the AWS interface IDs of the credential, then FLOWLOG_ID and
     * AGGREGATION_INTERVAL from the last row read, then [region ID, AWS interface ID, flow log
     * ID], also from that last row. With no rows it returns [[], null, 10, [-1, null, null]].
     */
    public ArrayList getInterfaceList(long credID) {
        ArrayList result = new ArrayList();        
        ArrayList selectedIntf = new ArrayList();
        ArrayList getRole = new ArrayList();        
        String flowLogId =  null;
        long aggregationInt = 10; 
        SelectQuery sq = new SelectQueryImpl(new Table("NetFlow_NetworkInterface"));
        sq.addSelectColumn(new Column("NetFlow_NetworkInterface","*"));
        sq.setCriteria(new Criteria(new Column("NetFlow_NetworkInterface","CRED_ID"),credID,QueryConstants.EQUAL));
        try{
            String intfId = null;
            long regionID = -1;
            DataObject ds = DataAccess.get(sq);
            Iterator it = ds.getRows("NetFlow_NetworkInterface");
            while(it.hasNext()) {
                Row row = (Row) it.next();
                selectedIntf.add((String)row.get("INTERFACE_AWS_ID"));
                flowLogId = (String) row.get("FLOWLOG_ID");
                aggregationInt = (Long) row.get("AGGREGATION_INTERVAL");
                intfId = (String)row.get("INTERFACE_AWS_ID"); 
                regionID = (Long)row.get("REGION_ID");
                }
                result.add(selectedIntf);
                result.add(flowLogId);
                result.add(aggregationInt);
            getRole.add(regionID);
            getRole.add(intfId);
            getRole.add(flowLogId);
            result.add(getRole);
        }catch(DataAccessException e){
            e.printStackTrace();
        }        
        return result;
    }
    
    /**
     * Scans every region list for the ID; returns null when the interface is not cached.
     */
    public NWInterfaceBean getNWInterfaceBeanObj(long intfID) {
        ConcurrentHashMap intfList = CloudFlowUtil.getInstance().getRegionVsIntfList();
        Iterator it = intfList.entrySet().iterator();   
        while(it.hasNext()) {
            Map.Entry mape = (Map.Entry) it.next();
                ArrayList nwArr = (ArrayList)mape.getValue();
                for(int i=0;i< nwArr.size();i++) {
                    NWInterfaceBean intfBean = (NWInterfaceBean)nwArr.get(i);
                    if(intfBean.getInterfaceID() == intfID) {
                        return intfBean;
                    }
                }
        }
        return null;
    }    
    
    /**
     * Writes the dataspace name into the region's AWSRegion row; nothing changes when the row does
     * not exist, and any exception is only printed.
     */
    private void updateRegionTbl(long regionID,String dataSpace) {
        try{
            Criteria cri = new Criteria(new Column("AWSRegion","REGION_ID"),regionID,QueryConstants.EQUAL);
            DataObject dobj = DataAccess.get("AWSRegion",cri);
            Iterator rows = dobj.getRows("AWSRegion");
            if(rows.hasNext()) {
                Row row = (Row)rows.next();
                row.set("DATASPACE", dataSpace);
                dobj.updateRow(row);
                DataAccess.update(dobj);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }
    
    /**
     * Returns the cached state, or 1 when the interface is not in nWIntfList.
     */
    public long getInterfaceState(Long ifID) {
        if(nWIntfList.containsKey(ifID)) {
            return nWIntfList.get(ifID).getState();
        }
        return 1;
    }
    
    public ConcurrentHashMap getInterfaceList() {
        return nWIntfList;
    }
    
   /**
    * For one interface ID, returns an eight-element list whose positions 0 to 4 and 6 are empty
    * strings, 5 holds the AWS interface ID and 7 holds the region name. It is empty when nothing
    * matches, and for a non-administrator client request without a GroupRole value.
    */
   public ArrayList getRegionVsIntf(String interfaceID) {
       ArrayList intfData = new ArrayList();
       Long[] roleMap = null;
       if(NFACredentialThreadLocal.isClntReq() && !(NFACredentialThreadLocal.isUserRole("Administrator")) && (roleMap = (Long[])NFACredentialThreadLocal.getVal("GroupRole")) == null) {
            return intfData;
       }
       String nwIntTbl = "NetFlow_NetworkInterface";
       String regionTbl = "AWSRegion";
       SelectQuery sq = new SelectQueryImpl(new Table(nwIntTbl));
       sq.addSelectColumn(new Column(nwIntTbl, "*"));
       sq.addSelectColumn(new Column(regionTbl, "*"));
       sq.addJoin(new Join(nwIntTbl,regionTbl,new Criteria(new Column(nwIntTbl,"REGION_ID"),new Column(regionTbl,"REGION_ID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
       Criteria crit = new Criteria(new Column(nwIntTbl,"INTERFACE_ID"),interfaceID,QueryConstants.EQUAL);
       if(NFACredentialThreadLocal.isClntReq() && !(NFACredentialThreadLocal.isUserRole("Administrator")) && roleMap[0] != -1) {
                  //Added groupRouter map table
           sq.addJoin(new Join(regionTbl, "GroupRouterMap", new Criteria(new Column(regionTbl, "REGION_ID"), new Column("GroupRouterMap", "ROUTER_ID"), QueryConstants.EQUAL), Join.INNER_JOIN));  
           crit = crit.and(new Criteria(new Column("GroupRouterMap", "GROUP_ID"), roleMap, QueryConstants.IN));   
       } 
       sq.setCriteria(crit);
       try {
           DataObject dObj = DataAccess.get(sq);
           Iterator itr = dObj.getRows(nwIntTbl);
           while(itr.hasNext()) {
               Row r = (Row)itr.next();
               intfData.add("");
               intfData.add("");
               intfData.add("");
               intfData.add("");
               intfData.add("");
               intfData.add(r.get("INTERFACE_AWS_ID"));
               intfData.add("");
               // Takes the first region row of the result, which belongs to the single matched
               // interface.
               Row r1 = dObj.getRow(regionTbl);
               intfData.add(r1.get("REGION_NAME"));
           }
       } catch (Exception e) {
           e.printStackTrace();
       }
       return intfData;
   }
   
   /**
    * Returns true when every comma-separated ID has an AWSRegion row, when none has one, and on a
    * query error. For example, "1,2" with both rows gives true, with one row false, and with none
    * true. Duplicates count twice, so "1,1" gives false. Parsing runs outside the try, so a
    * non-numeric ID throws NumberFormatException to the caller.
    */
   public boolean isOnlyRegions(String idList) {
    String[] id = idList.split(",");
    SelectQuery sq = new  SelectQueryImpl(new Table("AWSRegion"));
    sq.addSelectColumn(new Column("AWSRegion", "*"));
    Long[] val = new Long[id.length];
    for(int i=0;i<id.length;i++) {
        val[i] = Long.valueOf(id[i]); 
    }
    Criteria cr2 = new Criteria(new Column("AWSRegion", "REGION_ID"),val,QueryConstants.IN);
    sq.setCriteria(cr2);
    try {
    DataObject dObj = DataAccess.get(sq);
    return (dObj.isEmpty())?true:dObj.size("AWSRegion") == id.length;    
    }catch (Exception e) {
        e.printStackTrace();
        return true;
    }
   }
   
 /**
  * True as soon as any of the given AWS interface IDs is in the cache.
  */
 public boolean isIntfExist(ArrayList intfL) {
     for(int i=0;i<intfL.size();i++) {
         if(nWIntfIDs.containsKey(intfL.get(i))){
             return true;
         }
     }
     return false;
     }   

  /**
   * Returns -1 when the interface is not in the region cache.
   */
  public long getRegionId(long intfID) {
        NWInterfaceBean nwibean = getNWInterfaceBeanObj(intfID);
        if(nwibean == null) {
            return -1;
        }
        return nwibean.getRegionID();
    }
 /**
  * Returns true when no credential row has both this access key and this secret key, false when
  * one exists or the query fails.
  */
 public boolean isAWSAccExists(String accessKey,String secretAccessKey) {
     SelectQuery sq = new SelectQueryImpl(new Table("AWS_Credentials"));
     sq.addSelectColumn(new Column("AWS_Credentials","*"));
     sq.setCriteria(new Criteria(new Column("AWS_Credentials","ACCESS_KEY"), accessKey, QueryConstants.EQUAL).and(new Criteria(new Column("AWS_Credentials","SECRET_ACCESS_KEY"), secretAccessKey,  QueryConstants.EQUAL)));    
     try {
      DataObject ds =  NetFlowPersistenceRemote.getPersistence().get(sq);
      return ds.isEmpty();
     }catch(DataAccessException e) {
         e.printStackTrace();
     }
     return false;
     }
    /**
     * Works only for interfaces in nWIntfList. It updates FLOWLOG_ID in the database first and
     * returns false on failure before touching the cache. The bean then gets the new ID, and the
     * matching entry in its region list is replaced by that bean, moved to the end of the list.
     */
    public boolean updateFlowLogID(long interfaceID,String flowLogID) {      
        if(!getInterfaceList().containsKey(interfaceID))return false;
        UpdateQueryImpl updateQ = new UpdateQueryImpl("NetFlow_NetworkInterface");
        updateQ.setUpdateColumn("FLOWLOG_ID", flowLogID);
        updateQ.setCriteria(new Criteria(new Column("NetFlow_NetworkInterface","INTERFACE_ID"), interfaceID, QueryConstants.EQUAL));
        try{
           NetFlowPersistenceRemote.getPersistence().update(updateQ);
        } catch(DataAccessException e){
            e.printStackTrace();
            return false;
        }
        NWInterfaceBean nwiBean = (NWInterfaceBean)getInterfaceList().remove(interfaceID);
        nwiBean.setFlowLogId(flowLogID);
        nWIntfList.put(interfaceID,nwiBean);
        ArrayList intfArr = (ArrayList) getRegionVsIntfList().get(nwiBean.getRegionID());
        for(int i=0;i<intfArr.size();i++) {
            NWInterfaceBean nwi = (NWInterfaceBean) intfArr.get(i);
            if(nwi.getInterfaceID() == interfaceID) {
                intfArr.remove(nwi);
                intfArr.add(nwiBean);
            }
        }
       return true;
    }
 /**
  * Returns AGGREGATION_INTERVAL from the first interface row of the credential, or 1 when there is
  * none or the query fails; getInterfaceList uses 10 as its default instead.
  */
 public long getAggInterval(long credID) {
           SelectQuery sq = new SelectQueryImpl(new Table("NetFlow_NetworkInterface"));
           sq.addSelectColumn(new Column("NetFlow_NetworkInterface","*"));
           sq.setCriteria(new Criteria(new Column("NetFlow_NetworkInterface","CRED_ID"),credID,QueryConstants.EQUAL));
           try{
               DataObject ds = DataAccess.get(sq);
               Iterator it = ds.getRows("NetFlow_NetworkInterface");
               if(it.hasNext()){
                Row row = (Row) it.next();  
                CFLOGGER.finer("AGGREGATION_INTERVAL = "+(Long) row.get("AGGREGATION_INTERVAL"));
         return (Long) row.get("AGGREGATION_INTERVAL");
               }
           }catch(DataAccessException e){
               e.printStackTrace();
           }      
         return 1;
    }
}
