/*
 * Maps a flow's IP address to a user name, or to a cloud name and category, for each router that
 * reports flows. Each handler keeps a static map from router IP to a comma-separated list of
 * server names, and per-server user data is read from the shared AbstractUserIPHandler.dataMap
 * under "server#ip" keys. handleUserIpInstancesArr must run first: it builds the priority-ordered
 * handler array that getReplacementValue walks. Each result is a three-element array of display
 * value, category and resolved-by code, and getReplacementValueFromDB falls back to the
 * UserMACDetails table when the in-memory map is large.
 */
package com.adventnet.netflow.cloud;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.fa.server.FirewallConstants;
import com.adventnet.fa.server.ad.AbstractUserIPHandler;
import com.adventnet.la.LaUtil;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.IPRangeServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * This class is to resolve the IP Address with the corresponding User. <br>
 * The Users are looked up per server, based on the servers configured for
 * each router IP.<br>
 * Router configuration is updated through
 * {@code updateConfigDetails(String serverName, String routerIps)}
 * </p>
 * 
 * <p>
 * IP Resolution is done through
 * {@code getReplacementValue(String routerIp, String ipAddress)}
 * </p>
 */
public class UserIPHandler implements UserMACHandler {

    /**
     * Created lazily on the first getInstance call and reused afterwards; handleUserIpInstancesArr
     * uses it as the AD handler.
     */
    private static UserIPHandler instance = null;

    /* Map from configured router IP to the comma separated server names
     * {RouterIP1=server1,RouterIP2=server1,server2,.......}
     */
    private static Map<String, String> configurationMap = new HashMap<String, String>();

    /**
     * Resolved-by codes, returned as the last element of getReplacementValue's result so callers
     * can tell which source named the user.
     */
    public static String resolvedByManual = "1";
    public static String resolvedByAD = "2";
    public static String resolvedByDHCP = "3";
    private static String resolvedByCloud = "4";
    private static String resolvedByNone = "0";

    /**
     * Ordered by resolve priority; null until handleUserIpInstancesArr first runs, empty when it
     * finds no enabled handler.
     */
    public static UserMACHandler[] handlerInstances = null;

    /**
     * Returns the one shared instance, creating it when none exists yet.
     */
    public static UserIPHandler getInstance() {
        if (instance == null) {

            instance = new UserIPHandler();

        }
        return instance;
    }

    @Override
    public Map<String, String> getConfigurationMap() {
        return configurationMap;
    }

    /**
     * Tags every user this handler resolves with the AD code "2".
     */
    @Override
    public String getResolvedByValue() {

        return resolvedByAD;
    }
    
    /**
     * Appends serverName to each router's list, trimming each IP first; a server already on the
     * list is appended again, so "s1" added twice to one router gives "s1,s1".
     */
    @Override
    public void addConfigMap(String[] routerIpS, String serverName) {
        for (String ip : routerIpS) {
            if (getConfigurationMap().get(ip.trim()) == null) {
                getConfigurationMap().put(ip.trim(), serverName);

            } else {
                String server = (String) getConfigurationMap().get(ip.trim());

                getConfigurationMap().put(ip.trim(), server + "," + serverName);

            }
        }
    }

    /**
     * Removes only entries whose whole value equals serverName; a router mapped to "s1,s2" keeps
     * its entry when "s1" is deleted, because the comparison is on the full string.
     */
    @Override
    public void deleteServerConfigDetailsFrmMemory(String serverName) {
        List list = new ArrayList();
        list.add(serverName);
        Collection collectionVals = getConfigurationMap().values();
        collectionVals.removeAll(list);
    }

    @Override
    public void updateConfigDetails(String serverName, String routerIps) {
        deleteServerConfigDetailsFrmMemory(serverName); // remove all existing details and add the new details
        String[] routerIpArr = routerIps.split(",");
        for (int i = 0; i < routerIpArr.length; i++) {
            String routerIp = routerIpArr[i];
            routerIp = routerIp.trim();
            if (getConfigurationMap().get(routerIp) == null) {
                getConfigurationMap().put(routerIp, serverName);
            } else {
                String server = (String) getConfigurationMap().get(routerIp);
                getConfigurationMap().put(routerIp, server + "," + serverName);

            }
        }
    }

    /**
     * Matches whole map values exactly after trimming, so a server that shares a router with
     * another server ("s1,s2") is not found by this check.
     */
    @Override
    public boolean isConfiguredServer(String serverName) {
        if ( getConfigurationMap() == null) {
            return false;
        }
        return getConfigurationMap().containsValue(serverName.trim());
    }

    @Override
    public boolean isConfiguredRouter(String routerIP) {
        if ( getConfigurationMap() == null) {
            return false;
        }
        return getConfigurationMap().containsKey(routerIP.trim());
    }

    /**
     * For each listed router, removes serverName from its server list, comparing names without
     * regard to case; an entry holding one server is removed without comparing names, and routers
     * not in the map are skipped.
     */
    @Override
    public void clearConfiguredDeviceDetails(String routerIps, String serverName) {
        if (routerIps.isEmpty()) {
            return;
        }
        String[] routerIpArr = routerIps.split(",");
        for (int i = 0; i < routerIpArr.length; i++) {
            String routerIp = routerIpArr[i].trim();
            String servers = (String) getConfigurationMap().get(routerIp);
            if (servers == null) {
                continue;
            }
            String[] serversArr = servers.split(",");
            if (serversArr.length == 1) {
                getConfigurationMap().remove(routerIp);
            } else {
                // Rebuilds the list without serverName, e.g. "s1,s2,s3" minus s2 gives "s1,s3,"
                // and the trailing comma is cut off below; if nothing is left, the router is
                // removed.
                StringBuffer ServerNameList = new StringBuffer();
                for (int j = 0; j < serversArr.length; j++) {
                    if (!serverName.equalsIgnoreCase(serversArr[j])) {
                        ServerNameList.append(serversArr[j] + ",");
                    }
                }
                String ServerNames = ServerNameList.toString();
                if (ServerNames.isEmpty()) {
                    getConfigurationMap().remove(routerIp);
                } else {
                    getConfigurationMap().put(routerIp, ServerNames.substring(0, ServerNameList.lastIndexOf(",")));
                }
            }
        }
    }

    /**
     * Loads every NetFlow_Router row; returns null if the query fails.
     */
    public static DataObject getResourcesNFADO() {
        DataObject resourceDO = null;
        try {
            SelectQueryImpl select = new SelectQueryImpl(new Table("NetFlow_Router"));
            select.addSelectColumn(new Column("NetFlow_Router", "*"));
            resourceDO = DataAccess.get(select);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resourceDO;
    }

    
    /**
     * Joins the given column from routers whose ROUTER_ID is in the comma-separated deviceIds,
     * using ", " as separator; gives "" when no row matches and null on any failure, including a
     * null DataObject from getResourcesNFADO.
     */
    public String getNFARouterIpStr(String columnName, String deviceIds) {
        String routerIps = null;
        try {
            String[] deviceIDArr = deviceIds.split(",");
            Iterator deviceItr = getResourcesNFADO().getRows("NetFlow_Router", new Criteria(new Column("NetFlow_Router", "ROUTER_ID"), deviceIDArr, 8));
            StringBuffer routerIpsBuf = new StringBuffer();
            while (deviceItr.hasNext()) {
                Row devRow = (Row) deviceItr.next();
                String routerIp = (String) devRow.get(columnName);
                routerIpsBuf.append(routerIp);
                routerIpsBuf.append(", ");
            }
            // Drops the final ", " separator, e.g. "a, b, " becomes "a, b".
            routerIps = routerIpsBuf.length() > 0 ? routerIpsBuf.substring(0, routerIpsBuf.length() - 2) : routerIpsBuf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return routerIps;
    }

    /**
     * Looks the IP up under each of the router's servers in dataMap; when several servers have a
     * value, the last one in the list wins, so with "s1,s2" and both keys present the s2 value is
     * returned.
     */
    private String getReplacementValForServer(String serverName, String ipAddress) {
        String replacementVal = null;

        if (serverName == null) {
            return replacementVal;
        }
        if (serverName.indexOf(",") > -1) {
            String[] servers = serverName.split(",");
            for (int i = 0; i < servers.length; i++) {
                if ((String) AbstractUserIPHandler.dataMap.get(servers[i]+"#"+ipAddress) != null) {
                    replacementVal = (String) AbstractUserIPHandler.dataMap.get(servers[i]+"#"+ipAddress);
                }
            }

        } else {
            replacementVal = (String) AbstractUserIPHandler.dataMap.get(serverName+"#"+ipAddress);
        }

        //if not in dataMap, look up UserMACDetails only when dataMap holds 50000 or more entries.
         replacementVal= replacementVal!=null?replacementVal:AbstractUserIPHandler.dataMap.size()<50000?ipAddress:getReplacementValueFromDB(serverName, ipAddress);

        return replacementVal;
    }

    /**
     * Tries handlers in array order and returns the first real user name with that handler's
     * resolved-by code; a result equal to the IP, ignoring case, counts as unresolved, so the next
     * handler is tried.
     */
    private String[] handleUserIPIntegration(String routerIp, String ipAddress) {
        for (int i = 0; i < handlerInstances.length; i++) {
            String replacementVal = null;
            String serverName = null;
            if (handlerInstances[i].isConfiguredRouter(routerIp)) {
                // All handlers share getReplacementValForServer, so they differ only in the
                // router-to-server map they supply.
                serverName = (String) handlerInstances[i].getConfigurationMap().get(routerIp);
                replacementVal = getReplacementValForServer(serverName, ipAddress);
                if (replacementVal != null && !replacementVal.equalsIgnoreCase(ipAddress)) {
                    return new String[]{replacementVal, handlerInstances[i].getResolvedByValue()};
                }
            }
        }
        return new String[]{ipAddress, resolvedByNone};
    }
    
    
    /**
     * No user lookup is done for IPv6; the only difference is a null category for LAN addresses
     * and "Unknown" for others.
     */
    public String[] getIPv6ReplacementValue(String routerIp, String ipAddress) {
        if (NetFlowExtendedUtil.getInstance().isLANIpaddressForDevice(routerIp, ipAddress, true)) {
            return new String[]{ipAddress, null, resolvedByNone};
        } else {
            return new String[]{ipAddress, "Unknown", resolvedByNone};
        }
    }

    
    /**
     * LAN addresses go through the user handlers with a null category; other addresses may be
     * named by cloud lookup when resolveCloudName is set, and otherwise get "Unknown" with code
     * "0".
     */
    public String[] getReplacementValue(String routerIp, String ipAddress) {
        if (NetFlowExtendedUtil.getInstance().isLANIpaddressForDevice(routerIp, ipAddress, false)) {

            String[] serviceName = null;

            if (handlerInstances != null) {
                serviceName = handleUserIPIntegration(routerIp, ipAddress);
            }

            // serviceName is null only when handlerInstances has not been built yet, in which case
            // the IP is returned unresolved.
            return serviceName != null ? new String[]{serviceName[0], null, serviceName[1]} : new String[]{ipAddress, null, resolvedByNone};
        } else if (NetFlowExtendedUtil.resolveCloudName) {
            Hashtable dataDest = new Hashtable();
            LaUtil.getInstance();
            // The cloud lookup is keyed by the address's numeric form as a string; an empty result
            // falls through to the "Unknown" return.
            LaUtil.populateCloudNameAndCategory(dataDest, IPRangeServer.getAddrLong(String.valueOf(ipAddress))+"");
            if (!dataDest.isEmpty()) {
                return new String[]{(String) dataDest.get("CLOUD_NAME"), (String) dataDest.get("CLOUD_CAT"), resolvedByCloud};
            }

        }
        return new String[]{ipAddress, "Unknown", resolvedByNone};
    }

    
    /**
     * Same join as getNFARouterIpStr but over ROUTER_DISPLAYNAME from an already loaded
     * DataObject; null on failure, "" when no router matches.
     */
    public static String getNFADeviceNameStr(DataObject resDO, String devIds) {
        String deviceNames = null;
        try {
            String[] deviceIDArr = devIds.split(",");
            Iterator deviceItr = resDO.getRows("NetFlow_Router", new Criteria(new Column("NetFlow_Router", "ROUTER_ID"), deviceIDArr, 8));
            StringBuffer displayNames = new StringBuffer();
            while (deviceItr.hasNext()) {
                Row devRow = (Row) deviceItr.next();
                String dispName = (String) devRow.get("ROUTER_DISPLAYNAME");
                displayNames.append(dispName);
                displayNames.append(", ");
            }
            deviceNames = displayNames.length() > 0 ? displayNames.substring(0, displayNames.length() - 2) : displayNames.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceNames;
    }
        /**
         * Static variant that reads ROUTER_IP from a DataObject the caller already loaded, saving
         * a query per call.
         */
        public static String getNFARouterIpStr(DataObject resDO, String deviceIds) {
        String routerIps = null;
        try {
            String[] deviceIDArr = deviceIds.split(",");
            Iterator deviceItr = resDO.getRows("NetFlow_Router", new Criteria(new Column("NetFlow_Router", "ROUTER_ID"), deviceIDArr, 8));
            StringBuffer routerIpsBuf = new StringBuffer();
            while (deviceItr.hasNext()) {
                Row devRow = (Row) deviceItr.next();
                String routerIp = (String) devRow.get("ROUTER_IP");
                routerIpsBuf.append(routerIp);
                routerIpsBuf.append(", ");
            }
            routerIps = routerIpsBuf.length() > 0 ? routerIpsBuf.substring(0, routerIpsBuf.length() - 2) : routerIpsBuf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return routerIps;
    }
        /**
         * Null or empty selections are left out, so both empty gives an empty map.
         */
        public static HashMap<Integer , String> getDeviceList(String selectedDevices , String selectedNFADevices){
            
        HashMap<Integer , String> devList = new HashMap<Integer , String>();
        // key 2 holds the NFA devices, key 3 the other selected devices
            if(selectedNFADevices!=null && !selectedNFADevices.isEmpty())
            devList.put(2, selectedNFADevices);
                    if(selectedDevices!=null && !selectedDevices.isEmpty())
            devList.put(3, selectedDevices);
            return devList;
        }
        
    
    /**
     * Used when dataMap holds 50000 entries or more; matches rows for any of the router's servers
     * with this IP and uses the first row's USER, else returns the IP unchanged.
     */
    private String getReplacementValueFromDB(String serverName,String ipAddress ){
    String replacementStr=ipAddress;
    Criteria crit1=new Criteria(new Column("UserMACDetails","SERVERNAME"), serverName.split(","),8);
    Criteria crit2=new Criteria(new Column("UserMACDetails","IPADDRESS"), ipAddress,0);
    Criteria crit=crit1.and(crit2);
    DataObject dobj=getDataObject("UserMACDetails", crit);
    Row row=null;
    // A failed or empty read leaves row null, so the IP is returned.
    try{
           row=dobj.getRow("UserMACDetails");
            }catch(Exception ex){}
     if(row!=null){
         String user=(String)row.get("USER");
         if(user!=null){
          replacementStr=user;
           // The cache key uses the full comma-separated server string, not a single server name,
           // so getReplacementValForServer finds it again only when the router maps to that one
           // server.
           AbstractUserIPHandler.dataMap.put(serverName+"#"+ipAddress,replacementStr);
         }
     }
    return replacementStr;
}
     
    /**
     * Reads all columns of tableName, filtered by crit when given; returns null if the query
     * fails.
     */
    private DataObject getDataObject(String tableName,Criteria crit){
     DataObject loadedDO=null;
         try{
            SelectQuery selectQuery=new SelectQueryImpl(new Table(tableName));
            selectQuery.addSelectColumn(new Column(tableName,"*"));
            if(crit!=null){
            selectQuery.setCriteria(crit);
            }
            loadedDO=DataAccess.get(selectQuery);
             }catch(Exception ex){
             ex.printStackTrace();
             }
            return loadedDO;
    }
    
    /**
     * Rebuilds handlerInstances from the resolve flags and FirewallConstants switches; a handler
     * counts as enabled only when its flag is on and it is not disabled.
     */
    public static void handleUserIpInstancesArr() {
       
        int handlerInstanceCount = 0;
        UserMACHandler manualUserIPHandlerInstance = null;
        UserMACHandler adUserIPHandlerInstance = null;
        UserMACHandler dhcpUserIPHandlerInstance = null;
        UserMACHandler[] tempHandlerInstance = null;
        // Manual, AD and DHCP are each checked on their own, so any subset of the three can be
        // enabled.
        if (NetFlowExtendedUtil.resolveManualUser && !FirewallConstants.isManualMappingDisabled()) {
            manualUserIPHandlerInstance = ManualUserIPHandler.getInstance();
            handlerInstanceCount++;
        }
        if (NetFlowExtendedUtil.resolveADUser && !FirewallConstants.isProxyAdDisabled()) {
            adUserIPHandlerInstance = UserIPHandler.getInstance();
            handlerInstanceCount++;
        }
       
        if (NetFlowExtendedUtil.resolveDHCPUser && !FirewallConstants.isDhcpDisabled()) {
            dhcpUserIPHandlerInstance = DHCPUserIPHandler.getInstance();
            handlerInstanceCount++;
        }
        
             
        // With no enabled handler, handlerInstances is set to an empty array.
        if (handlerInstanceCount > 0) {
            tempHandlerInstance = new UserMACHandler[handlerInstanceCount];
            handlerInstanceCount = 0;
            // Slots are filled in resolveUserPriority order, which is the lookup order in
            // handleUserIPIntegration. Names must not repeat, because the array has exactly one
            // slot per enabled handler; checkOnDemandPriority rejects duplicates. An enabled
            // handler the list doesn't name is left out.
            String [] prioriy = NetFlowExtendedUtil.resolveUserPriority.split(",");
            // Example: Manual and DHCP enabled with priority "DHCP,AD,Manual" fills [DHCP,
            // Manual]; AD is skipped because its instance is null.
            for (String priority : prioriy) {
                if("Manual".equalsIgnoreCase(priority) && manualUserIPHandlerInstance != null){
                tempHandlerInstance[handlerInstanceCount] = manualUserIPHandlerInstance;
                handlerInstanceCount++;
                }
                else if("AD".equalsIgnoreCase(priority) && adUserIPHandlerInstance != null){
                  tempHandlerInstance[handlerInstanceCount] = adUserIPHandlerInstance;
                  handlerInstanceCount++;
                }
                else if("DHCP".equalsIgnoreCase(priority) && dhcpUserIPHandlerInstance != null){
                tempHandlerInstance[handlerInstanceCount] = dhcpUserIPHandlerInstance;
                handlerInstanceCount++;
                }
            }
            // Trims the array to the slots actually filled, so enabled handlers not named in the
            // priority list leave no null slots.
            UserIPHandler.handlerInstances = Arrays.copyOf(tempHandlerInstance, handlerInstanceCount);
        } else {
            UserIPHandler.handlerInstances = new UserMACHandler[0];
        }
        
    }
     
    /**
     * Checks a split USER_IP_RESOLVE_PRIORITY value, such as "Manual,AD,DHCP", and throws on more
     * than three entries, on any name other than Manual, DHCP or AD (case ignored), or on a
     * repeated name.
     */
    public static void checkOnDemandPriority(String [] priority) throws Exception{
        if(priority.length > 3)
        {
            throw new Exception("Ensure USER_IP_RESOLVE_PRIORITY contains only three comma separated values."+priority.length);
        }
        
        for (int i = 0; i < priority.length; i++) {
            if (!"Manual".equalsIgnoreCase(priority[i]) && !"DHCP".equalsIgnoreCase(priority[i]) && !"AD".equalsIgnoreCase(priority[i])) {
                
                throw new Exception("Ensure USER_IP_RESOLVE_PRIORITY constains only Manual,DHCP and AD in comma separated format :"+priority[i]);
                
            }
            
        }
        // The set keeps only distinct strings, so a smaller set than the array means a name
        // appears twice.
        Set< String > set = new HashSet<String>( Arrays.asList( priority ) );
        
        if(priority.length > set.size())
        {
            throw new Exception("Ensure that No Duplicate values in USER_IP_RESOLVE_PRIORITY :"+NetFlowExtendedUtil.resolveUserPriority);
        }
        
    }
}
