/*
 * Turns a JSON monitor list into application definitions and optional DNS name records, and stores
 * them through ProfileQueryUtil and DNSResolver. checkAndUpdateServices reads response.result and
 * skips monitors without a valid IP, a display name or a numeric port. It builds one attribute map
 * per accepted monitor, keyed by a running ID suffix. It then saves applications, services and DNS
 * entries in that order, stopping at the first failed save, and reports Failed or Success with the
 * number of stored entries.
 */
package com.adventnet.netflow.appmonitoring.dao;

import com.adventnet.netflow.flow.util.DNSResolver;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.utils.ProfileQueryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApmDao {
    
    public static ApmDao instance = null;
    private static final Logger LOGGER = Logger.getLogger(ApmDao.class.getName());
    
    private ApmDao() {
    }
    
    public static ApmDao getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ApmDao.class) {
            if (instance == null) {
                instance = new ApmDao();
            }
        }
        return instance;
    }
    
    /**
     * The result map starts as Failed. An empty result array, a failed save, or any exception
     * (including a missing key, since JSONObject.get throws) therefore returns only status Failed.
     * On success, updatedcount counts application and service entries but not DNS records.
     */
    public Map<String,String> checkAndUpdateServices(String response,boolean getDnsName){
         Map<String,String> resultMap = new HashMap<>();
         resultMap.put("status", "Failed");
        try {
            JSONObject obj = new JSONObject(response).getJSONObject("response");
            JSONArray monitorArr = obj.getJSONArray("result");
            if(monitorArr.length() == 0){
                return resultMap;
            }
            LinkedHashMap<String, Map<String, String>> applicationList = new LinkedHashMap<>();
            LinkedHashMap<String, Map<String, String>> serviceList = new LinkedHashMap<>();
            List<List> dnsDetailsList = new ArrayList<>();
            // Key suffix numbering starts at the value getMaxID returns for
            // ApplicationNames.APP_ID; if it returns 40, the first monitor's keys are AppName_40,
            // SPortNo_40 and so on.
            Long idGenNextID = ProfileQueryUtil.getInstance().getMaxID("ApplicationNames", "APP_ID");
            String protocol = null;
            JSONObject monitor = null;
            // The ID advances for every monitor, including skipped ones
            for (int i = 0; i < monitorArr.length(); i++, idGenNextID++) {
                monitor = monitorArr.getJSONObject(i);
                LOGGER.log(Level.FINER, "Monitor: "+monitor);
                // isNull is true both for an absent HOSTIP and for an explicit JSON null, so
                // either case skips the monitor.
                if (monitor.isNull("HOSTIP")) {
                    LOGGER.log(Level.FINER, "HOSTIP null");
                    continue;
                }
                String hostIP = monitor.get("HOSTIP").toString();
                if(!NetFlowExtendedUtil.validIP(hostIP)){
                    LOGGER.log(Level.FINER, "HOSTIP is invalid");
                    continue;
                }
                if(getDnsName){             //Adding DNS records in Group 2
                    // The DNS record is collected before the display-name and port checks, so a
                    // monitor later dropped for those reasons still contributes its IP-to-name
                    // pair; a host name equal to the IP, ignoring case, is not recorded.
                    String hostName =  monitor.get("HOSTNAME").toString();
                    if(StringUtils.isNotEmpty(hostName) && !hostIP.equalsIgnoreCase(hostName)){
                        List dnsDetails = new ArrayList(3);
                        dnsDetails.add(hostIP);
                        dnsDetails.add(hostName);
                        dnsDetails.add(2L);
                        dnsDetailsList.add(dnsDetails);
                    }
                }
                String displayName =  monitor.get("DISPLAYNAME").toString();// No I18N
                String port = monitor.get("PORT").toString();// No I18N
                // StringUtils.isNumeric accepts only digit strings, so a port such as 8080 passes,
                // while an empty port, -1 or 80-90 skips the monitor.
                if(StringUtils.isEmpty(displayName) || !StringUtils.isNumeric(port)){
                    LOGGER.log(Level.FINER, "DisplayName Empty / Port invalid : " + StringUtils.isEmpty(displayName) + " "+!StringUtils.isNumeric(port));
                    continue;
                }
                String typeShortName = monitor.get("TYPESHORTNAME").toString();// No I18N
                if(StringUtils.isNotEmpty(typeShortName)){
                    // With TYPESHORTNAME WEB and DISPLAYNAME shop, the stored name becomes
                    // WEB(shop); an empty type leaves the display name as it is.
                    displayName = typeShortName + "(" + displayName + ")";// No I18N
                }
                Map<String, String> appMap = new HashMap<>();
                // Start and end port are both set to the monitor's single port, and the network,
                // start address, end address and mask fields are all set to -1.
                appMap.put("AppName"+"_" + idGenNextID, displayName);
                appMap.put("SPortNo"+"_" + idGenNextID, port);
                appMap.put("EPortNo" + "_" + idGenNextID, port);
                appMap.put("IPAddress" + "_" + idGenNextID, hostIP);
                appMap.put("IPNetwork" + "_" + idGenNextID,"-1");    // No I18N
                appMap.put("IPStartAddr" + "_" + idGenNextID, "-1");
                appMap.put("IPEndAddr" + "_" + idGenNextID, "-1");
                appMap.put("IPNetMask" + "_" + idGenNextID, "-1");
                // An empty protocol files the entry in applicationList with ProtID -2 and AppType
                // 11; otherwise it goes to serviceList with the protocol as ProtID and AppType 12.
                // Both maps are keyed by the ID as a string and keep monitor order.
                if(StringUtils.isEmpty(protocol)){
                    appMap.put("ProtID_"+ idGenNextID, String.valueOf(-2)); // No I18N
                    appMap.put("AppType"+"_" +idGenNextID, String.valueOf(11)); // No I18N
                    applicationList.put(String.valueOf(idGenNextID),appMap);
                }
                else {
                    appMap.put("ProtID"+"_"+ idGenNextID, protocol); // No I18N
                    appMap.put("AppType"+ "_" + idGenNextID, String.valueOf(12)); // No I18N
                    serviceList.put(String.valueOf(idGenNextID), appMap);
                }
            }
            LOGGER.log(Level.FINER, "Applications List: {0}", applicationList);
            LOGGER.log(Level.FINER, "Service List: {0}", serviceList);
            LOGGER.log(Level.INFO, "getDnsName: {0}", getDnsName);
            LOGGER.log(Level.FINER, "Dns List: {0}", dnsDetailsList);
            boolean isSuccess = true;
            // Saves run in sequence, and each later step runs only if the earlier ones succeeded,
            // so a failed application save leaves services and DNS records unsaved; an empty list
            // is skipped and counts as success.
            if(!applicationList.isEmpty()){
                isSuccess = ProfileQueryUtil.getInstance().addApplication(applicationList);
            }
            if(isSuccess && !serviceList.isEmpty()){
                isSuccess = ProfileQueryUtil.getInstance().addApplication(serviceList);
            }
            if(getDnsName && isSuccess && !dnsDetailsList.isEmpty()){
                isSuccess = DNSResolver.getInstance().updateDnsList(dnsDetailsList);
             }
            if(isSuccess){
                resultMap.put("status", "Success");// No I18N
                resultMap.put("updatedcount", String.valueOf(applicationList.size() + serviceList.size()));// No I18N
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultMap;
    }
}
