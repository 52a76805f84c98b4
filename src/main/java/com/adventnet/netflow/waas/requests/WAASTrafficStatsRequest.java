/*
 * Builds SOAP request envelopes for a WAAS statistics web service, posts them and returns the raw
 * response bytes. Each public fetch method pairs a private content builder with an endpoint made
 * from the protocol, router address, port and the fixed TrafficStats path. The content builder
 * joins a credential header from WAASRequestParams with a body for one operation, and each fetch
 * sends it under its own SOAP action. Protocol, port, callToFrequency, the application list and
 * the server address used for the timezone lookup are instance state set through the setters, so
 * set them before fetching. The ParamsList methods map lowercase field names to setter method
 * names for traffic, CPU-utilization and connection statistics.
 */
package com.adventnet.netflow.waas.requests;

import com.adventnet.netflow.waas.beans.WAASApplicationBean;
import com.adventnet.netflow.waas.util.WAASQueryUtil;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

public class WAASTrafficStatsRequest {
	/**
	 * Static and shared by all instances; only getAppTrafficDetails writes to it.
	 */
	private static java.util.logging.Logger nfLogger=java.util.logging.Logger.getLogger("com.adventnet.netflow.waas");
	private String protocol = "https";
	/**
	 * Held as a long but narrowed to int when each endpoint URL is built, so only values within
	 * int range keep their meaning.
	 */
	private long connectingPort = 8443;
	public final String trafficServiceName = "TrafficStats";
	/**
	 * Public and defaulting to empty. The values "hourly" and "daily" are matched
	 * case-insensitively, and any other value keeps the lasthour frequency. A null value makes the
	 * equalsIgnoreCase calls throw, which the public fetch methods catch, returning null.
	 */
	public String callToFrequency ="";

	/**
	 * Raw list whose elements must be WAASApplicationBean; only the app-traffic body reads it.
	 */
	private ArrayList appList = new ArrayList();
	/**
	 * Null until setCMServerIP is called; passed to getTimeZone each time a timeframe is written.
	 */
	private String serverIP;
	
	/**
	 * Any exception while building, connecting or reading is caught, its stack trace is printed
	 * and null is returned, so callers must check for null rather than expect an exception.
	 */
	public byte[] getTrafficDetails(String routerIP, String username, String password,
			                        String deviceName, String deviceType) {

		byte[] responseXML = null;
		try {
			String soapPart = getSoapContent(username, password, deviceName,
					deviceType);

			String requestUrl = "/ws/" + trafficServiceName;

			URL endpoint = new URL(protocol, routerIP,(int) connectingPort,
					requestUrl);

			// The third argument is the SOAP action, which must match the body's operation
			// element.
			ByteArrayOutputStream byteArrayOutputStream = WAASRequestParams.getInstance().
									getSoapRequest(soapPart, endpoint, "urn:retrieveTrafficStats");
			
			responseXML = byteArrayOutputStream.toByteArray();
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		return responseXML;

	}

	/**
	 * Produces the retrieveTrafficStats body; getCPUUtilDetails reuses it through getSoapContent
	 * and renames the operation afterwards.
	 */
	private String getSoapBody(String deviceName, String deviceType) {

		

		String endTime = WAASQueryUtil.getInstance().getWAASDateFormat(new Timestamp(System.currentTimeMillis()));
		String startTime = WAASQueryUtil.getInstance().getWAASDateFormat(new Timestamp(System.currentTimeMillis() - 24 * 60 * 60 * 1000));
		if(callToFrequency.equalsIgnoreCase("hourly")){
			endTime = WAASQueryUtil.getInstance().getWAASDateFormat(new Timestamp(System.currentTimeMillis()));
			startTime = WAASQueryUtil.getInstance().getWAASDateFormat(new Timestamp(System.currentTimeMillis() - 1 * 60 * 60 * 1000));
		}else if(callToFrequency.equalsIgnoreCase("daily")){
			endTime = WAASQueryUtil.getInstance().getWAASDateFormat(new Timestamp(System.currentTimeMillis()));
			startTime = WAASQueryUtil.getInstance().getWAASDateFormat(new Timestamp(System.currentTimeMillis() - 24 * 60 * 60 * 1000));
		}
		String soapBody = "<soapenv:Body><ns2:retrieveTrafficStats>";
		soapBody += "<ns2:name>" + deviceName + "</ns2:name>";
		// The object type is lowercased, so "Device" is sent as "device"; a null deviceType throws
		// here.
		soapBody += "<ns2:objType>" + deviceType.toLowerCase() + "</ns2:objType>";
		soapBody += "<ns2:trafficType>passthrough</ns2:trafficType>";
		soapBody += "<ns2:direction>bidirectional</ns2:direction>";

		// Maps the schedule to a window: "hourly" sends lastday, "daily" sends lastmonth, and
		// anything else, including the empty default, sends lasthour.
		String frequency = "lasthour";
			if(callToFrequency.equalsIgnoreCase("hourly")){
				frequency = "lastday";
			}else if(callToFrequency.equalsIgnoreCase("daily")){
				frequency = "lastmonth";
			}
		// The start and end elements are fixed literals; only frequency and timezone change from
		// call to call.
		soapBody += "<ns2:timeframe><ns5:endTime>2010-07-11T08:00:00.000Z</ns5:endTime>";
		soapBody += "<ns5:frequency>"+ frequency + "</ns5:frequency>";
		soapBody += "<ns5:startTime>2010-07-12T08:00:00.000Z</ns5:startTime>";
		soapBody += "<ns5:timezone>"+WAASQueryUtil.getInstance().getTimeZone(serverIP)+"</ns5:timezone></ns2:timeframe>";

		soapBody += "</ns2:retrieveTrafficStats></soapenv:Body>";

		return soapBody;
	}

	private String getSoapContent(String username, String password, String deviceName, String deviceType) {

		String soapEnvelope = WAASRequestParams.getInstance().getSoapEnvelope(username, password);

		String soapBody = getSoapBody(deviceName, deviceType);

		// The ns5 prefix is declared here because the timeframe children in this body use it.
		String soapPart = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns2=\"http://service.stats.ws.waas.cisco.com\" xmlns:ns5=\"http://util.ws.waas.cisco.com/xsd\">"
				          + soapEnvelope + soapBody + "</soapenv:Envelope>";

		return soapPart;

	}

	/**
	 * returns HashMap of traffic params
	 * mapped to the names of their setter methods
	 */
	public HashMap getTrafficParamsList(){

		// A new map is built on each call, so a caller may change the returned map without
		// affecting later calls.
		HashMap trafficParamsList = new HashMap();
		trafficParamsList.put("applicationname","setApplicationname");
		trafficParamsList.put("compressedin","setCompressedin");
		trafficParamsList.put("compressedout", "setCompressedout");
		trafficParamsList.put("endtime","setEndtime");
		trafficParamsList.put("frequency", "setFrequency");
		trafficParamsList.put("passthroughintermediatein", "setPassthroughintermediatein");
		trafficParamsList.put("passthroughintermediateout", "setPassthroughintermediateout");
		trafficParamsList.put("passthroughoverloadin", "setPassthroughoverloadin");
		trafficParamsList.put("passthroughoverloadout", "setPassthroughoverloadout");
		trafficParamsList.put("passthroughpeerin", "setPassthroughpeerin");
		trafficParamsList.put("passthroughpeerout", "setPassthroughpeerout");
		trafficParamsList.put("passthroughpolicyin", "setPassthroughpolicyin");
		trafficParamsList.put("passthroughpolicyout", "setPassthroughpolicyout");
		trafficParamsList.put("starttime","setStarttime");
		trafficParamsList.put("uncompressedin", "setUncompressedin");
		trafficParamsList.put("uncompressedout", "setUncompressedout");
		return trafficParamsList;

	}

	/**
	 * Stores the caller's list reference as is; a null or empty list leads to no applicationName
	 * elements in the app-traffic body.
	 */
	public void setAppListForRequest(ArrayList appList){
		
		this.appList = appList;
	}
	/**
	 * Monitored applications of a device
	 */
	public byte[] getMonAppDetails(String routerIP, String username, String password,
            String deviceName, String deviceType) {

		// Same error handling as getTrafficDetails; deviceType is accepted but the body sent
		// carries only the device name.
		byte[] responseXML = null;
		try {
			String soapPart = getSoapContentForApp(username, password, deviceName,
					deviceType);

			String requestUrl = "/ws/" + trafficServiceName;

			URL endpoint = new URL(protocol, routerIP,(int) connectingPort,
					requestUrl);

			ByteArrayOutputStream byteArrayOutputStream = WAASRequestParams.getInstance().
									getSoapRequest(soapPart, endpoint, "urn:getMonitoredApplications");
					
			responseXML = byteArrayOutputStream.toByteArray();
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		return responseXML;

	}
	/**
	 * SOAP body for monitored applications
	 */
	private String getSoapBodyForApp(String deviceName) {
		
		String soapBody = "<soapenv:Body><ns2:getMonitoredApplications>";
		soapBody += "<ns2:name>" + deviceName + "</ns2:name>";
		soapBody += "</ns2:getMonitoredApplications></soapenv:Body>";

		return soapBody;
	}
	private String getSoapContentForApp(String username, String password, String deviceName, String deviceType) {

		String soapEnvelope = WAASRequestParams.getInstance().getSoapEnvelope(username, password);

		String soapBody = getSoapBodyForApp(deviceName);

		// No ns5 declaration is needed, because this body has no timeframe.
		String soapPart = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns2=\"http://service.stats.ws.waas.cisco.com\">"
				          + soapEnvelope + soapBody + "</soapenv:Envelope>";

		return soapPart;

	}
	public byte[] getCPUUtilDetails(String routerIP, String username, String password,
            String deviceName, String deviceType) {

		byte[] responseXML = null;
		try {
			// Starts from the full traffic-stats envelope, so the CPU request carries the same
			// objType, trafficType, direction and timeframe children.
			String soapPart = getSoapContent(username, password, deviceName, deviceType);
			// replaceAll takes a regular expression, but this name has no metacharacters and
			// matches literally; it renames both the opening and closing operation tags.
			soapPart = soapPart.replaceAll("retrieveTrafficStats","retrieveCPUUtilization");
			String requestUrl = "/ws/" + trafficServiceName;

			URL endpoint = new URL(protocol, routerIP,(int) connectingPort,
					requestUrl);

			ByteArrayOutputStream byteArrayOutputStream = WAASRequestParams.getInstance().
									getSoapRequest(soapPart, endpoint, "urn:retrieveCPUUtilization");
			responseXML = byteArrayOutputStream.toByteArray();
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		return responseXML;

	}

	/**
	 * Only four fields are mapped here; endtime, frequency and starttime share setter names with
	 * the traffic map.
	 */
	public HashMap getCPUUtilParamsList(){

		HashMap cpuUtilParamsList = new HashMap();
		cpuUtilParamsList.put("cpuutilization","setCpuUtil");
		cpuUtilParamsList.put("endtime","setEndtime");
		cpuUtilParamsList.put("frequency", "setFrequency");
		cpuUtilParamsList.put("starttime","setStarttime");
		return cpuUtilParamsList;

	}
	
	/**
	 * Monitored connection stats
	 */
	public byte[] getConnectionStats(String routerIP, String username, String password,
            String deviceName, String deviceType) {

		byte[] responseXML = null;
		try {
			String soapPart = getSoapContentForConnectionStats(username, password, deviceName,
					deviceType);

			String requestUrl = "/ws/" + trafficServiceName;

			URL endpoint = new URL(protocol, routerIP,(int) connectingPort,
					requestUrl);

			ByteArrayOutputStream byteArrayOutputStream = WAASRequestParams.getInstance().
									getSoapRequest(soapPart, endpoint, "urn:retrieveConnection");
					
			responseXML = byteArrayOutputStream.toByteArray();
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		return responseXML;

	}
	
	private String getSoapContentForConnectionStats(String username, String password, String deviceName, String deviceType) {

		String soapEnvelope = WAASRequestParams.getInstance().getSoapEnvelope(username, password);

		String soapBody = getSoapBodyForConnectionStats(deviceName, deviceType);

		String soapPart = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns2=\"http://service.stats.ws.waas.cisco.com\">"
				          + soapEnvelope + soapBody + "</soapenv:Envelope>";

		return soapPart;

	}
	
	/**
	 * The source and destination address and port filters are sent as empty elements, so the body
	 * names only the device and its object type.
	 */
	private String getSoapBodyForConnectionStats(String deviceName, String deviceType) {

		String soapBody = "<soapenv:Body><ns2:retrieveConnection>";
		soapBody += "<ns2:name>" + deviceName + "</ns2:name>";
		soapBody += "<ns2:objType>" + deviceType.toLowerCase() + "</ns2:objType>";
		soapBody += "<ns2:srcip></ns2:srcip>";
		soapBody += "<ns2:dstip></ns2:dstip>";
		soapBody += "<ns2:srcport></ns2:srcport>";
		soapBody += "<ns2:dstport></ns2:dstport>";
		soapBody += "</ns2:retrieveConnection></soapenv:Body>";

		return soapBody;
	}
	
	/**
	 * Keys are lowercase field names; the one key whose setter name differs in spelling is absent
	 * here, unlike cpuutilization in the CPU map.
	 */
	public HashMap getConnectionStatsParamsList(){

		HashMap connectionStatsParamsList = new HashMap();
		connectionStatsParamsList.put("appliedpolicy","setAppliedpolicy");
		connectionStatsParamsList.put("compressratio","setCompressratio");
		connectionStatsParamsList.put("devicename","setDevicename");
		connectionStatsParamsList.put("dstip", "setDstip");
		connectionStatsParamsList.put("dstport","setDstport");
		connectionStatsParamsList.put("duration", "setDuration");
		connectionStatsParamsList.put("optimizedbytes","setOptimizedbytes");
		connectionStatsParamsList.put("originalbytes", "setOriginalbytes");
		connectionStatsParamsList.put("peername", "setPeername");
		connectionStatsParamsList.put("srcip", "setSrcip");
		connectionStatsParamsList.put("srcport","setSrcport");
		
		
		return connectionStatsParamsList;

	}
	
	
	/**
	 * A value above Integer.MAX_VALUE would wrap when cast to int in the URL constructor.
	 */
	public void setConnectingPort(long connectingPort){
		this.connectingPort = connectingPort;
	}
	
	public void setProtocol(String protocol){
		this.protocol = protocol;
	}
	/**
	 * Read by both timeframe builders each time a body is built, so a change affects the next
	 * request sent.
	 */
	public void setCallToFrequency(String callToFrequency)
	{
		this.callToFrequency = callToFrequency;
	}

	/**
	 * Logs the device name of the app traffic request at INFO, without the request envelope.
	 */
	public byte[] getAppTrafficDetails(String routerIP, String username, String password, String deviceName,
			String deviceType)
	{
		byte[] responseXML = null;
		try {
			String soapPart = getSoapContentForAppTraffic(username, password, deviceName, deviceType);
			nfLogger.log(java.util.logging.Level.INFO,"soap request for app traffic of device : " +deviceName);
			String requestUrl = "/ws/" + trafficServiceName;

			URL endpoint = new URL(protocol, routerIP,(int) connectingPort,
					requestUrl);

			ByteArrayOutputStream byteArrayOutputStream = WAASRequestParams.getInstance().
									getSoapRequest(soapPart, endpoint, "urn:retrieveAppTrafficStats");
					
			responseXML = byteArrayOutputStream.toByteArray();
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		return responseXML;

	
	}

	private String getSoapContentForAppTraffic(String username, String password, String deviceName, String deviceType) {
		String soapEnvelope = WAASRequestParams.getInstance().getSoapEnvelope(username, password);

		String soapBody = getSoapBodyForAppTraffic(deviceName, deviceType);

		String soapPart = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns2=\"http://service."
			          + "stats.ws.waas.cisco.com\" xmlns:ns5=\"http://util.ws.waas.cisco.com/xsd\">" + soapEnvelope + soapBody + "</soapenv:Envelope>";

		return soapPart;

	}

	/**
	 * Uses the same frequency mapping and fixed timeframe as getSoapBody, then appends one
	 * applicationName element per bean after the timeframe, in list order.
	 */
	private String getSoapBodyForAppTraffic(String deviceName, String deviceType) {
		
		String endTime = WAASQueryUtil.getInstance().getWAASDateFormat(new Timestamp(System.currentTimeMillis()));
		String startTime = WAASQueryUtil.getInstance().getWAASDateFormat(new Timestamp(System.currentTimeMillis() - 24 * 60 * 60 * 1000));
		if(callToFrequency.equalsIgnoreCase("hourly")){
			endTime = WAASQueryUtil.getInstance().getWAASDateFormat(new Timestamp(System.currentTimeMillis()));
			startTime = WAASQueryUtil.getInstance().getWAASDateFormat(new Timestamp(System.currentTimeMillis() - 1 * 60 * 60 * 1000));
		}else if(callToFrequency.equalsIgnoreCase("daily")){
			endTime = WAASQueryUtil.getInstance().getWAASDateFormat(new Timestamp(System.currentTimeMillis()));
			startTime = WAASQueryUtil.getInstance().getWAASDateFormat(new Timestamp(System.currentTimeMillis() - 24 * 60 * 60 * 1000));
		}
		
		String frequency = "lasthour";
		if(callToFrequency.equalsIgnoreCase("hourly")){
			frequency = "lastday";
		}else if(callToFrequency.equalsIgnoreCase("daily")){
			frequency = "lastmonth";
		}
		String soapBody = "<soapenv:Body><ns2:retrieveAppTrafficStats>";
		soapBody += "<ns2:name>" + deviceName + "</ns2:name>";
		soapBody += "<ns2:objType>" + deviceType.toLowerCase() + "</ns2:objType>";		
		soapBody += "<ns2:trafficType>passthrough</ns2:trafficType>";
		soapBody += "<ns2:direction>bidirectional</ns2:direction>";
		soapBody += "<ns2:timeframe><ns5:endTime>2010-07-11T08:00:00.000Z</ns5:endTime>";
		soapBody += "<ns5:frequency>"+ frequency + "</ns5:frequency>";
		soapBody += "<ns5:startTime>2010-07-12T08:00:00.000Z</ns5:startTime>";
		soapBody += "<ns5:timezone>"+WAASQueryUtil.getInstance().getTimeZone(serverIP)+"</ns5:timezone></ns2:timeframe>";
		// A null or empty list skips the loop, and the request then names no applications.
		if(appList!= null && appList.size()>0){
			
			for(int i=0;i<appList.size();i++){

			// An element that is not a WAASApplicationBean throws ClassCastException;
			// getAppTrafficDetails catches it and returns null.
			WAASApplicationBean appBean = (WAASApplicationBean) appList.get(i);
			String appName = appBean.getAppName();
			soapBody += "<ns2:applicationName>"+ appName + "</ns2:applicationName>";
			}
		}
		soapBody += "</ns2:retrieveAppTrafficStats></soapenv:Body>";

		return soapBody;
		}

	/**
	 * The argument is stored as serverIP, the address passed to getTimeZone, and not as the
	 * endpoint host, which each fetch method takes as its own routerIP argument.
	 */
	public void setCMServerIP(String routerIP)
	{
		this.serverIP = routerIP;
	}
	public String getCMServerIP()
	{
		return this.serverIP;
	}
	}
