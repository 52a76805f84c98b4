/*
 * Polls a WAAS central manager over SOAP and stores the replies through WAASQueryUtil. makeCall
 * sets up the trust store and loads the stored WAE devices. If none are stored, it first fetches
 * the devices, the device groups and the WAEs in each group. Then, for each non-CM device with an
 * id, it requests traffic, application traffic, CPU, disk and, in the 5Min round, connection
 * stats. Every reply goes through parseResponseData, which builds one bean per ns:return element
 * by reflection through setBeanValue and hands the list to dumpData. Static lists carry the latest
 * parsed values, devices, applications and groups between calls, and serverIP set by makeCall is
 * read by getCorrectedValue when traffic timestamps are parsed.
 */
package com.adventnet.netflow.waas.requests;

import com.adventnet.netflow.waas.WAASService;
import com.adventnet.netflow.waas.WAASTrustManager;
import com.adventnet.netflow.waas.beans.WAASApplicationBean;
import com.adventnet.netflow.waas.beans.WAASCPUUtilBean;
import com.adventnet.netflow.waas.beans.WAASConnectionStatsBean;
import com.adventnet.netflow.waas.beans.WAASDeviceBean;
import com.adventnet.netflow.waas.beans.WAASDeviceDiskInfoBean;
import com.adventnet.netflow.waas.beans.WAASDeviceGroupBean;
import com.adventnet.netflow.waas.beans.WAASTrafficStatsBean;
import com.adventnet.netflow.waas.util.WAASNetFlowSyncUtil;
import com.adventnet.netflow.waas.util.WAASQueryUtil;
import com.adventnet.netflow.waas.util.WAASReportUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Single shared instance whose lists are static, so every caller sees the results of the latest
 * parse.
 */
public class WAASRequestParams {
    
    private static Logger nfLogger=Logger.getLogger("com.adventnet.netflow.waas");      
    /**
     * Set on the first getInstance call; later calls return the same object.
     */
    private static WAASRequestParams waasDetails=null;    
    /**
     * Replaced by each parseResponseData call with the beans built from that reply, in reply
     * order.
     */
    private static ArrayList valueList=new ArrayList();
    /**
     * Loaded from the database in makeCall, and replaced by a copy of the parsed list after a
     * getWANInfo reply.
     */
    private static ArrayList deviceList=new ArrayList();
    private static ArrayList appList=new ArrayList();
    /**
     * Filled only by a getDeviceGroups parse; makeCall walks it to request the WAEs of each group.
     */
    private static ArrayList deviceGroupList=new ArrayList();
    /**
     * CM address of the latest makeCall, used as the key into WAASReportUtil.timezoneMap when
     * timestamps are corrected.
     */
    private String serverIP;
    
    /*
     * This method will return the instance of WAASRequestParams
     * @return WAASRequestParams return the instance of WAASReqParams
     */
    public static WAASRequestParams getInstance(){
        
        if(waasDetails==null){            
            waasDetails=new WAASRequestParams();
        }
        return waasDetails;        
    }
    /*
     * Constructor for WAASRequestParams
     */
    private WAASRequestParams(){
        
    }    
    /**
     * This method makes actual call to the WAAS server and retrieve response data.
     */
	public synchronized void makeCall(String username,String password,String routerIP,String port, String protocol, String callToFrequency){

		try {

			// Trust setup has its own try, so a failure here is only logged and the polling below
			// still runs.
			WAASTrustManager.getInstance().checkForWAASCMCertificate(routerIP);
			WAASTrustManager.getInstance().setTrustStoreInCall();
			nfLogger.log(Level.INFO, "set the trust store in path");

		} catch (Exception ee) {
			nfLogger.log(Level.INFO, "Could not set the trust store in path");
			ee.printStackTrace();
		}

		try {

			// Set before any reply is parsed, because getCorrectedValue reads it while traffic
			// stats are being parsed.
			this.serverIP = routerIP;

			deviceList = WAASQueryUtil.getInstance().getDeviceDetails(-1, -1, "", "WAE");

			WAASDeviceDetailsRequest waasDDReq = new WAASDeviceDetailsRequest();

			waasDDReq.setCallToFrequency(callToFrequency);

			waasDDReq.setConnectingPort(Long.parseLong(port));

			waasDDReq.setProtocol(protocol);

			// Discovery runs only when the database holds no WAE device, whether the query
			// returned null or an empty list.
			if (deviceList == null || deviceList.size() == 0) {
				byte[] deviceDetails = waasDDReq.getDeviceDetails(routerIP, username, password, false);

				// Device lists belong to no single device, so deviceID 0 is passed; the parse also
				// copies the beans into deviceList.
				parseResponseData(deviceDetails, waasDDReq.getDeviceParamsList(), null, 0, "getWANInfo");

				// The flag true asks for the device groups instead of the devices, as the
				// getDeviceGroups parse below shows.
				byte[] deviceGroupDetails = waasDDReq.getDeviceDetails(routerIP, username, password, true); 

				parseResponseData(deviceGroupDetails, waasDDReq.getDeviceGroupParamsList(), null, 0, "getDeviceGroups");

				// Walks the list copied by the group parse just above; if that parse failed before
				// its copy, the list left by an earlier call is used.
				for (int j = 0; j < deviceGroupList.size(); j++) {
					WAASDeviceGroupBean dgBean = (WAASDeviceGroupBean) deviceGroupList.get(j);

					byte[] deviceGroupWAEDetails = waasDDReq.getWAEDeviceGroupDetails(routerIP, username, password, true,
							dgBean);

					// The group id is passed as the device id for storage; a non-numeric id throws
					// NumberFormatException, and the outer catch then ends the whole round.
					parseResponseData(deviceGroupWAEDetails, waasDDReq.getDeviceParamsList(), null,
							Long.parseLong(dgBean.getId()), "getWAEsInGroup");
				}
			}

			// Reloaded so that WAEs stored during discovery are also polled below.
			deviceList = WAASQueryUtil.getInstance().getDeviceDetails(-1, -1, "", "WAE");

			WAASTrafficStatsRequest waasTrafficStatsRequest = new WAASTrafficStatsRequest();

			waasTrafficStatsRequest.setCMServerIP(routerIP);

			waasTrafficStatsRequest.setConnectingPort(Long.parseLong(port));

			waasTrafficStatsRequest.setProtocol(protocol);

			waasTrafficStatsRequest.setCallToFrequency(callToFrequency);

			for (int i = 0; i < deviceList.size(); i++) {

				WAASDeviceBean dBean = (WAASDeviceBean) deviceList.get(i);
				
				WAASNetFlowSyncUtil.populateNetFlowWAASMap(dBean);

				String deviceID = dBean.getId();

				String deviceName = dBean.getName();

				String deviceType = dBean.getType();

				nfLogger.log(Level.INFO, "started deviceName : " + deviceName + " and deviceId : " + deviceID);

				// Central managers are skipped. A device whose type is null throws here, and the
				// outer catch stops the remaining devices.
				if (!deviceType.toLowerCase().equals("cm")) {
					if (deviceID != null) {
						byte[] trafficDetails = waasTrafficStatsRequest.getTrafficDetails(routerIP, username, password,
								deviceName, deviceType);

						parseResponseData(trafficDetails, waasTrafficStatsRequest.getTrafficParamsList(), null, Long.valueOf(deviceID),
								"retreiveTrafficStats");
						
						// Runs once for each polled device, so the stored time ends up as that of
						// the last device whose traffic stats were parsed.
						setLastUpdateTime(callToFrequency);

						// The application list is read before each application traffic request and
						// handed to the request object.
						appList = WAASQueryUtil.getInstance().getAppListForWae();

						waasTrafficStatsRequest.setAppListForRequest(appList);

						byte[] apptrafficDetails = waasTrafficStatsRequest.getAppTrafficDetails(routerIP, username,
								password, deviceName, deviceType);

						// Application traffic uses the same parameter map as plain traffic, and
						// both build WAASTrafficStatsBean objects.
						parseResponseData(apptrafficDetails, waasTrafficStatsRequest.getTrafficParamsList(), null, Long.valueOf(deviceID),
								"retreiveAppTrafficStats");

						byte[] cpuUtilDetails = waasTrafficStatsRequest.getCPUUtilDetails(routerIP, username, password,
								deviceName, deviceType); 

						parseResponseData(cpuUtilDetails, waasTrafficStatsRequest.getCPUUtilParamsList(), null,
								Long.valueOf(deviceID), "retrieveCPUUtilization");

						// Disk information is fetched through the device details request, not the
						// traffic request.
						byte[] diskInfoDetails = waasDDReq.getDeviceDiskInfoDetails(routerIP, username, password,
								deviceName); 

						parseResponseData(diskInfoDetails, waasDDReq.getDeviceDiskInfoParamsList(),
								null, Long.valueOf(deviceID), "getDiskInformation");

						// The connections are a snapshot, the same whatever the frequency: they are
						// asked for in the 5Min call only, which every poll round makes.
						if (callToFrequency.equalsIgnoreCase("5Min")) {
							byte[] connectionStats = waasTrafficStatsRequest.getConnectionStats(routerIP, username,
									password, deviceName, deviceType); 

							parseResponseData(connectionStats,
									waasTrafficStatsRequest.getConnectionStatsParamsList(), null, Long.valueOf(deviceID),
									"retrieveConnection");
						}
						nfLogger.log(Level.INFO, "Finished devicename : " + deviceName + " and deviceId : " + deviceID);
					}
				}
			}

		} catch (Exception ee) {
			// Any exception ends this round; devices not yet reached wait for the next call.
			ee.printStackTrace();
		}
	}
    /**
     * This method returns the soap envelope to be used in the request
     * @return The soap envelope required for making a SOAP request
     */
    public String getSoapEnvelope(String username,String password) {
        // Builds only the Header element. The soapenv prefix is not declared here, so the string
        // is well-formed only inside an Envelope that declares it.
        String soapEnvelope="<soapenv:Header>";
        soapEnvelope=soapEnvelope
            +"<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">";
        soapEnvelope=soapEnvelope
            +"<wsse:UsernameToken wsu:Id=\"UsernameToken-2\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">";
        // The credentials are escaped so that &, < or > in them cannot break the XML.
        soapEnvelope=soapEnvelope
            +"<wsse:Username>"+escapeXml(username)+"</wsse:Username>";
        soapEnvelope=soapEnvelope
            +"<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">"
            +escapeXml(password)
            +"</wsse:Password>";
        // The Created time is written in UTC with milliseconds and a literal Z suffix, whatever
        // the JVM's default zone.
        SimpleDateFormat sfd=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sfd.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date cud=new Date();
        soapEnvelope=soapEnvelope+"<wsu:Created>"+sfd.format(cud)+"</wsu:Created>";
        soapEnvelope=soapEnvelope+"</wsse:UsernameToken>";
        soapEnvelope=soapEnvelope+"</wsse:Security>";        
        soapEnvelope=soapEnvelope+"</soapenv:Header>"; 
        return soapEnvelope;            
    }
    
    /**
     * Ampersands are replaced first so that entities added by later replacements are not escaped
     * again: "<" becomes "&lt;" and stays so, instead of turning into "&amp;lt;". Null comes back
     * as null, which string concatenation writes as "null".
     */
    private static String escapeXml(String text){
        if(text==null){
            return null;
        }
        return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
    }
    
    /**
     * This method parses the response data required to load the Bean Class.
     * @param inputArray This contains the response data received from the WAAS server in bytearray
     */
    public synchronized void parseResponseData(byte[] inputArray,HashMap paramList,String applName,long deviceID,String action){ 
    	
        try{
        	
            //This is used to fetch the required response from the input stream
            DocumentBuilderFactory dbf= DocumentBuilderFactory.newInstance();
            // Any DOCTYPE makes the parse fail, so the reply cannot declare entities.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db=dbf.newDocumentBuilder();
            // A reply that does not parse throws to the outer catch, and then nothing is stored
            // and the lists keep their old contents.
            Document doc=db.parse(new ByteArrayInputStream(inputArray));            
            // The factory is not namespace-aware, so this matches the literal name "ns:return"; a
            // reply using another prefix yields no records and an empty list is stored.
            NodeList responseTag=doc.getElementsByTagName("ns:return");   
            valueList=new ArrayList();
            Object obj=null;
            
            for(int i=0;i < responseTag.getLength();i++){   

                // For every other action, each ns:return element is one record whose child
                // elements are its fields.
                if(!action.equalsIgnoreCase("getMonitoredApplications")){
 
                    NodeList valueTag=responseTag.item(i).getChildNodes();
                    
                    // An action matching none of these leaves obj null; setBeanValue then prints
                    // an exception for each field, and null is added to the list.
                    if(action.equalsIgnoreCase("getWANInfo") || action.equalsIgnoreCase("getWAEsInGroup")) obj=new WAASDeviceBean();
                    else if(action.equalsIgnoreCase("retreiveTrafficStats") || action.equalsIgnoreCase("retreiveAppTrafficStats")) obj=new WAASTrafficStatsBean();
                    else if(action.equalsIgnoreCase("retrieveCPUUtilization")) obj=new WAASCPUUtilBean();
                    else if(action.equalsIgnoreCase("getDiskInformation")) obj=new WAASDeviceDiskInfoBean();
                   else if(action.equalsIgnoreCase("retrieveConnection")) obj=new WAASConnectionStatsBean();
                    else if(action.equalsIgnoreCase("getDeviceGroups")) obj=new WAASDeviceGroupBean();

                    // Whitespace text children are visited too; their name "#text" has no colon,
                    // so the substring keeps it whole and it matches no key.
                    for(int k=0;k< valueTag.getLength();k++){ 

                        Node textNode=valueTag.item(k);
                        
                        String textValue=textNode.getTextContent();           
              
                        // paramList maps an element's local name to the name of the bean setter
                        // that receives its text.
                        Iterator enu=paramList.keySet().iterator();                                      
                    
                        while(enu.hasNext()){
                    
                            String paramName=(String)enu.next();                        
                            // The child's name without its prefix must equal the key, so that
                            // "uncompressedin" does not fire the setter of "compressedin".
                            if(textNode.getNodeName().substring(textNode.getNodeName().indexOf(':')+1).equals(paramName)){                    
                                String methodName=(String)paramList.get(paramName);             
                                setBeanValue(methodName,obj, textValue,action);                        
                            }                    
                        }
                    }    
                    // One bean is added for each ns:return element, even if none of its children
                    // matched a key.
                    valueList.add(obj);
                }
                else if(action.equalsIgnoreCase("getMonitoredApplications")){
                        // Here each ns:return holds nothing but an application name in its text.
                        obj=new WAASApplicationBean();                                              
                        Node n=responseTag.item(i);
                        String appName=n.getTextContent();
                        setBeanValue("setAppName", obj,appName,action);
                        valueList.add(obj);
                }
            }
            try{
                // The crunching checks run before dumpData stores the new rows; traffic passes
                // WAASTraffic5Min as the second argument for all three tables, while CPU passes
                // each table as its own.
                if(action.equalsIgnoreCase("retreiveTrafficStats") || action.equalsIgnoreCase("retreiveAppTrafficStats")){
                	
                    WAASQueryUtil.checkDataCrunching("WAASTraffic5Min", "WAASTraffic5Min");
                    WAASQueryUtil.checkDataCrunching("WAASTrafficHourly", "WAASTraffic5Min");
                    WAASQueryUtil.checkDataCrunching("WAASTrafficDaily", "WAASTraffic5Min");

                }
                else if(action.equalsIgnoreCase("retrieveCPUUtilization")){
                	
                    WAASQueryUtil.checkDataCrunching("WAASCPUUtil5Min", "WAASCPUUtil5Min");
                    WAASQueryUtil.checkDataCrunching("WAASCPUUtilHourly", "WAASCPUUtilHourly");
                    WAASQueryUtil.checkDataCrunching("WAASCPUUtilDaily", "WAASCPUUtilDaily");
                }                
                // A storage failure is logged at SEVERE and does not stop the list copies below.
                WAASQueryUtil.getInstance().dumpData(deviceID,valueList,action);
            }catch(Exception e){
                nfLogger.log(Level.SEVERE, "Could not store the data for action "+action, e);
            }
            //keep a copy of the fetched device, application or device group list
            if(action.equalsIgnoreCase("getWANInfo")){
                // Reached only when the reply was parsed, so a failed reply keeps the previous
                // copy.
                cloneDeviceList(valueList);
            }
            else if(action.equalsIgnoreCase("getMonitoredApplications")){
                cloneAppList(valueList);
            }
            else if(action.equalsIgnoreCase("getDeviceGroups")){
                cloneDeviceGroupList(valueList);
            }
        }catch(Exception ee){
            ee.printStackTrace();    
        }        
    }
    
    /*
     * Posts the SOAP request (SOAP 1.1, over http or https as the end point says) and returns the
     * reply. A failed connection or an error reply, such as the fault for wrong credentials,
     * throws to the caller.
     * @param soapPart the SOAP request part
     * @param endPoint the end point url of the WAAS server
     * @param action   the requested action
     * @return         the reply
     */
    public ByteArrayOutputStream getSoapRequest(String soapPart,URL endPoint,String action) throws Exception{        
        // For an https URL this is an HttpsURLConnection, which the branch below gives its own
        // socket factory.
        HttpURLConnection conn=(HttpURLConnection)endPoint.openConnection();
        String trustStore=System.getProperty("javax.net.ssl.trustStore");
        // The trust store WAASTrustManager set is read on each call, so the certificate imported
        // for this CM is trusted even when the JVM's default SSL context was made before.
        if(conn instanceof HttpsURLConnection && trustStore!=null){
            // With no password set, KeyStore.load reads the store without checking its integrity.
            String storePass=System.getProperty("javax.net.ssl.trustStorePassword");
            KeyStore ks=KeyStore.getInstance(KeyStore.getDefaultType());
            try(FileInputStream in=new FileInputStream(trustStore)){
                ks.load(in,storePass==null?null:storePass.toCharArray());
            }
            TrustManagerFactory tmf=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            // A new context is built on every call, so a changed trust store file takes effect on
            // the next request.
            SSLContext sslContext=SSLContext.getInstance("TLS");
            sslContext.init(null,tmf.getTrustManagers(),null);
            ((HttpsURLConnection)conn).setSSLSocketFactory(sslContext.getSocketFactory());
        }
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type","text/xml; charset=utf-8");
        // SOAP 1.1 wants the SOAPAction value in double quotes.
        conn.setRequestProperty("SOAPAction","\""+action+"\"");
        try(OutputStream out=conn.getOutputStream()){
            out.write(soapPart.getBytes("UTF-8"));
        }
        ByteArrayOutputStream response=new ByteArrayOutputStream();
        try(InputStream in=conn.getInputStream()){
            // The whole reply is buffered in memory before it is returned.
            in.transferTo(response);
        }
        return response;
    }    
    
    /*
     * This method sets the value retrieved from response to the corresponding BeanClass.
     * @param methodName the name of method to call in BeanClass.
     * @param dBean      the corresponding bean object.
     * @param value      value to be set to the BeanClass.
     */    
    public void setBeanValue(String methodName, Object dBean,String value,String action){
        
        try{
            
            // The setter must be public and take one String, because getMethod finds only public
            // methods with exactly these parameter types. A missing setter prints
            // NoSuchMethodException, and only that field is skipped.
            Class[] paramTypes={String.class};
            Object target=dBean;
            Method setter=dBean.getClass().getMethod(methodName,paramTypes);
            
            // Only the start and end times of traffic records are shifted; indexOf matches any
            // setter name that contains these words.
            if((action.equalsIgnoreCase("retreiveTrafficStats") || action.equalsIgnoreCase("retreiveAppTrafficStats")) && (methodName.indexOf("setStarttime")!=-1 || methodName.indexOf("setEndtime")!=-1)){
               value=getCorrectedValue(value);
            }
            
            Object[] argsArray={value};            
          
            setter.invoke(target,argsArray);            
            
        }catch(Exception ee){
            ee.printStackTrace();    
        }        
    }
    
    /*
     * This method clones the BeanList. 
     * @param valueList list containing bean objects.
     */
    private void cloneDeviceList(ArrayList valueList){        
        deviceList=(ArrayList)valueList.clone();        
    }    
    
    /*
     * This method clones the BeanList. 
     * @param valueList list containing bean objects.
     */
    private void cloneAppList(ArrayList valueList){        
        appList=(ArrayList)valueList.clone();        
    }
    
    /*
     * This method clones the device group BeanList. 
     * @param valueList list containing bean objects.
     */    
    private void cloneDeviceGroupList(ArrayList valueList){        
        deviceGroupList=(ArrayList)valueList.clone();        
    }    
    /**
     * The frequency is compared without regard to case; any value other than 5Min, hourly or daily
     * changes neither the times nor the file.
     */
    private void setLastUpdateTime(String callToFrequency){
        
        try{            
            if(callToFrequency.equalsIgnoreCase("5Min")){                
                WAASService.last5MinUpdateTime=System.currentTimeMillis();
                updateFile(WAASService.last5MinUpdateTime,"5Min");
            }
            else if(callToFrequency.equalsIgnoreCase("hourly")){                
                WAASService.last1HourUpdateTime=System.currentTimeMillis();
                updateFile(WAASService.last1HourUpdateTime,"hourly");
            }
            else if(callToFrequency.equalsIgnoreCase("daily")){                
                WAASService.lastDailyUpdateTime=System.currentTimeMillis();
                updateFile(WAASService.lastDailyUpdateTime,"daily");
            }
            
        }catch(Exception ee){
            ee.printStackTrace();            
        }        
    }    

     /*
      * Stores the last update time for the given frequency in waas.properties.
      */
    private void updateFile(long updateTime,String callToFrequency){        
        
        try{             
            // The path is built from the server.home system property; if that property is unset,
            // the path begins with the text "null".
            File updateFile=new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+"netflow"+File.separator+"waas.properties");            

            if(!updateFile.exists()){
                updateFile.createNewFile();
            }
            
            Properties updateProp=new Properties();            
            // The file is loaded first and then written back whole, so the keys of the other
            // frequencies are kept. The value is stored as milliseconds since the epoch in
            // decimal.
            updateProp.load(new FileInputStream(updateFile));            
            updateProp.put(callToFrequency,Long.toString(updateTime));            
            updateProp.save(new FileOutputStream(updateFile),"");
            
        }catch(Exception ee){
            ee.printStackTrace();    
        }        
    }      
    
    /*
     * Shifts a WAAS timestamp by the timezone offset known for the CM server.
     */
    private String getCorrectedValue(String value){
        
        try{            
            // The value is parsed with the same pattern the envelope uses for Created; on any
            // exception the original string is returned unchanged.
            Timestamp time=WAASQueryUtil.getInstance().getTimeStamp(value,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");            
            HashMap timezoneMap=WAASReportUtil.timezoneMap;            
            // With no entry for this CM, the time is only reformatted and not shifted.
            ArrayList list=(ArrayList)timezoneMap.get(serverIP);            
            if(list!=null){                
                // Index 1 of the entry holds the CM's offset in hours and must be a Long, or the
                // cast throws and the original string is returned.
                long difftime=(Long)list.get(1);                
                // The offset less this server's, which storing the UTC value adds back, is applied
                // in whole hours, and Date normalises overflow. For example, 22:00 with an offset
                // of +5 on a UTC server becomes 03:00 on the next day.
                time.setHours(time.getHours()+(int)difftime-TimeZone.getDefault().getOffset(time.getTime())/(60*60*1000));                
            }            
            // The shifted time is written back out as a string through getWAASDateFormat before
            // the setter receives it.
            value=WAASQueryUtil.getInstance().getWAASDateFormat(time);        
        }catch(Exception ee){
            ee.printStackTrace();    
        }
        return value;
    }
}
