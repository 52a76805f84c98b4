/*
 * Builds SOAP requests for the DeviceConf web service of a WAAS device and returns the raw
 * response bytes. Each fetch method joins the envelope text from the shared WAASRequestParams
 * singleton with a request-specific body. It builds the endpoint URL from this instance's protocol
 * and port, and passes both, with a SOAP action string, to getSoapRequest. On any exception a
 * fetch method prints the trace and returns null instead of throwing. The three param-list methods
 * each build a new map that pairs response field names with setter-name strings.
 */
package com.adventnet.netflow.waas.requests;

import com.adventnet.netflow.waas.beans.WAASDeviceGroupBean;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Logger;

public class WAASDeviceDetailsRequest{
	
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow.waas");
	
	private String protocol  = "https";	
	
	private long connectingPort = 8443;
	
	public final String deviceServiceName = "DeviceConf";
	
	private String callToFrequency = "";		
	
	/*Gets device details by doing the call to WAAS device(Central Manager)*/
	public byte[] getDeviceDetails(String routerIP, String username, String password, boolean isGroup){
		
		// Stays null unless the whole request succeeds, so callers must handle a null result.
		byte[] responseXML = null;
		
		try{
			//Get SOAP content.			
			String soapPart = getSoapContent(username, password, isGroup);			
			
			//Get endpoint.
			String           requestUrl            = "/ws/"+deviceServiceName;
			URL              endpoint              = new URL(protocol, routerIP, (int)connectingPort, requestUrl);
			
			String action = "urn:getWANInfo";
			
			if(isGroup){
				
				// Both kinds of request send the same empty body, so only this action string tells
				// them apart.
				action = "urn:getDeviceGroups";
			}
			
			//Get output stream			
			ByteArrayOutputStream byteArrayOutputStream = WAASRequestParams.getInstance().getSoapRequest(soapPart, endpoint, action);
			
			responseXML = byteArrayOutputStream.toByteArray();			
		}
		catch(Exception ee){
			
			ee.printStackTrace();
		}
		
		return responseXML;
	}
	
	public String getSoapBody(boolean isGroup){
					
		// isGroup is ignored. Both kinds of request get an empty body.
		return "<soapenv:Body/>";				
	}	
	
	private String getSoapContent(String username, String password, boolean isGroup) {
				
		String soapEnvelope = WAASRequestParams.getInstance().getSoapEnvelope(username, password);
		
		String soapBody     = getSoapBody(isGroup);
		
		// Only the soapenv namespace is declared, because the empty body uses no ns2 elements.
		String soapPart = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"+soapEnvelope+soapBody+"</soapenv:Envelope>";
					
		return soapPart;
	}
	
	public HashMap getDeviceParamsList(){
		
		// A raw HashMap is built fresh on each call, so a caller may change it without affecting
		// later calls.
		HashMap deviceParamsList = new HashMap();
        
        deviceParamsList.put("hostName", "setHostName");
		
		deviceParamsList.put("id", "setId");
		
		// The setter names do not always match the field's casing, e.g. ipAddress maps to
		// setIpaddress. They must be kept exactly as written.
		deviceParamsList.put("ipAddress", "setIpaddress");
		
		deviceParamsList.put("location", "setLocation");
		
		deviceParamsList.put("macAddress", "setMacaddress");
		
		deviceParamsList.put("model", "setModel");
		
		deviceParamsList.put("name", "setName");
		
		deviceParamsList.put("role", "setRole");
		
		deviceParamsList.put("softwareVersion", "setSoftwareVersion");
		
		deviceParamsList.put("status", "setStatus");
		
		deviceParamsList.put("type", "setType");        
				
		return deviceParamsList;
	}
	
	public String getSoapBodyForDiskInfo(String deviceName){
			
		String soapBody ="<soapenv:Body><ns2:getDiskInformation>";
		
		// The device name is escaped, e.g. A&B is sent as A&amp;B. A null name is sent as the text
		// null.
		soapBody += "<ns2:name>" + escapeXml(deviceName) + "</ns2:name>";
		
		soapBody += "</ns2:getDiskInformation></soapenv:Body>";
		
		return soapBody;

	}
	
	// escapes XML special characters so the value cannot alter the SOAP markup.
	private static String escapeXml(String value){
		
		if(value == null){
			return null;
		}
		
		// & must be replaced first. Otherwise the & in &lt; would be escaped again into &amp;lt;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	private String getSoapContentForDiskInfo(String username, String password, String deviceName) {
				
		String soapEnvelope = WAASRequestParams.getInstance().getSoapEnvelope(username, password);
		
		String soapBody = getSoapBodyForDiskInfo(deviceName);
		
		// Binds ns2 to the stats service namespace. The ns2 elements built by
		// getSoapBodyForDiskInfo depend on this declaration.
		String soapPart = "<soapenv:Envelope xmlns:ns2=\"http://service.stats.ws.waas.cisco.com\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"+soapEnvelope+soapBody+"</soapenv:Envelope>";
					
		return soapPart;
	}
	
	public byte[] getDeviceDiskInfoDetails(String routerIP, String username, String password, String deviceName){
		
		byte[] responseXML = null;
		
		try{
			//Get SOAP content.
			String soapPart = getSoapContentForDiskInfo(username, password, deviceName);
			
			//Get endpoint.
			String           requestUrl            = "/ws/"+deviceServiceName;
			URL              endpoint              = new URL(protocol, routerIP, (int)connectingPort, requestUrl);
			
			//Get output stream			
			ByteArrayOutputStream byteArrayOutputStream = WAASRequestParams.getInstance().getSoapRequest(soapPart, endpoint, "urn:getDiskInformation"); 
			
			responseXML = byteArrayOutputStream.toByteArray();
		}
		catch(Exception ee){
			
			ee.printStackTrace();
		}
		
		return responseXML;
	}
	
	public HashMap getDeviceDiskInfoParamsList(){
		
		HashMap deviceDiskInfoParamsList = new HashMap();
		
		deviceDiskInfoParamsList.put("config", "setConfig");
		
		deviceDiskInfoParamsList.put("name", "setName");
		
		deviceDiskInfoParamsList.put("presence", "setPresence");
		
		deviceDiskInfoParamsList.put("serialNumber", "setSerialNumber");
		
		deviceDiskInfoParamsList.put("size", "setSize");
		
		deviceDiskInfoParamsList.put("status", "setStatus");		
		
		return deviceDiskInfoParamsList;
	}
	
	public HashMap getDeviceGroupParamsList(){
		
		HashMap deviceGroupParams = new HashMap();
		
		deviceGroupParams.put("description", "setDescription");
		
		deviceGroupParams.put("groupType", "setGroupType");
		
		deviceGroupParams.put("id", "setId");
		
		// The response field name is sent to setGroupName, not setName as in the device map.
		deviceGroupParams.put("name", "setGroupName");
		
		return deviceGroupParams;
	}
	
	public void setConnectingPort(long newConnectingPort)
	{
		// Affects only requests made after this call on this instance. The value is later cast to
		// int when the URL is built.
		this.connectingPort = newConnectingPort;
	}
	
	public void setProtocol(String newProtocol)
	{
		// Used as the URL scheme for every later request from this instance.
		this.protocol = newProtocol;
	}	
	
	public void setCallToFrequency(String newCallToFrequency)
	{		
		this.callToFrequency = newCallToFrequency;
	}
	//Soap call made for WAE details in a group
	public byte[] getWAEDeviceGroupDetails(String routerIP, String username, String password, boolean isGroup, WAASDeviceGroupBean dgBean)
	{
		byte[] responseXML = null;
		
		try{			
			//Get SOAP content.
			String soapPart = getSoapContentForWAEGroupDetails(username, password,dgBean);
			
			//Get endpoint.
			String           requestUrl            = "/ws/DeviceConf";
			// This path is written out here rather than built from deviceServiceName, so changing
			// that field does not change this endpoint.
			URL              endpoint              = new URL(protocol, routerIP, (int)connectingPort, requestUrl);
			
			//Get output stream			
			ByteArrayOutputStream byteArrayOutputStream = WAASRequestParams.getInstance().getSoapRequest(soapPart, endpoint, "urn:getWAEsInGroup"); 
			
			responseXML = byteArrayOutputStream.toByteArray();
		}
		catch(Exception ee){
			
			ee.printStackTrace();
		}
		
		return responseXML;
	}
	
	private String getSoapContentForWAEGroupDetails(String username, String password, WAASDeviceGroupBean dgBean) {
		
		String soapEnvelope = WAASRequestParams.getInstance().getSoapEnvelope(username, password);
		
		String soapBody = getSoapBodyForDeviceGroupDetails(dgBean);
		
		// Binds ns2 to the config service namespace, which the getWAEsInGroup body needs.
		String soapPart = "<soapenv:Envelope xmlns:ns2=\"http://config.ws.waas.cisco.com\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"+soapEnvelope+soapBody+"</soapenv:Envelope>";
					
		return soapPart;
	}
	
	private String getSoapBodyForDeviceGroupDetails(WAASDeviceGroupBean dgBean){
		
		String soapBody ="<soapenv:Body><ns2:getWAEsInGroup>";				
		// The id string is parsed as a number, so "007" is sent as 7. A non-numeric or null id
		// throws here, and getWAEDeviceGroupDetails then returns null.
		soapBody += "<ns2:deviceGroupId >" + Long.parseLong(dgBean.getId()) + "</ns2:deviceGroupId >";
        soapBody += "</ns2:getWAEsInGroup></soapenv:Body>";		
		return soapBody;
	}
		
}
