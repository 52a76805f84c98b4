/*
 * Queries a remote monitoring server's JSON API over HTTP. Each static method appends an endpoint
 * path to the given server URL and sends the API key as a query parameter on a GET. The request
 * goes through AppMonitoringHttpMethodBuilder using the HTTP client held by ApmService, and any
 * failure is wrapped in an AppMonitoringException with code 6500. The shared static timeout is
 * taken from a system property only when getInstance first builds the singleton.
 */
package com.adventnet.netflow.appmonitoring.api;

import com.adventnet.netflow.appmonitoring.exceptions.AppMonitoringException;
import com.adventnet.netflow.appmonitoring.httpclient.AppMonitoringHttpMethodBuilder;
import com.adventnet.netflow.appmonitoring.model.AppMonitoringResponse;
import com.adventnet.netflow.appmonitoring.service.ApmService;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ApmAPIHandler {

	private static final Logger LOGGER = Logger.getLogger(ApmAPIHandler.class.getName());

	private static ApmAPIHandler instance = null;
	/**
	 * Socket timeout in milliseconds (240000, four minutes) for getApmMonitorList; the static
	 * request methods use this value until getInstance has run once.
	 */
	private static long timeout = 240 * 1000;

	public static ApmAPIHandler getInstance() {
		if (instance != null) {
			return instance;
		}
		synchronized (ApmAPIHandler.class) {
			if (instance == null) {
				String timeoutTemp = System.getProperty("NFA_APM_Timeout");
				// Only a digit string from NFA_APM_Timeout replaces the default, and a missing
				// property leaves it unchanged; the property is read once, when the first instance
				// is built.
				if (StringUtils.isNumeric(timeoutTemp)) {
					timeout = Long.parseLong(timeoutTemp);
				}
				instance = new ApmAPIHandler();
			}
		}
		return instance;
	}

	public static AppMonitoringResponse getApmMonitorList(String serverUrl, String apiKey) throws AppMonitoringException {
		AppMonitoringResponse response = null;
		try {
			String api = serverUrl + "/" + "/AppManager/json/ListMonitor";
			Header[] headerList = {new BasicHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")};

			List <NameValuePair> postParameters = new ArrayList<NameValuePair>();

			postParameters.add(new BasicNameValuePair("apikey", apiKey));
			postParameters.add(new BasicNameValuePair("type", "all"));

			// The socket timeout comes from the shared field, while the connect and
			// connection-request timeouts are fixed at 80000 ms; the parameters make the request
			// URL end in ?apikey=<key>&type=all.
			response = new AppMonitoringHttpMethodBuilder(ApmService.getInstance().getHttpClient(), api).setTimeout(timeout, 80 * 1000, 80 * 1000).createGet().setHeaders(headerList).setQueryParams(postParameters).execute();
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new AppMonitoringException(e.getMessage(), Long.valueOf(6500L));
		}
	}

	public static String canConnectApmfromOPM(JSONObject object, String serverUrl, String key, String productName) throws AppMonitoringException {
		String responseString = new String();
		AppMonitoringResponse response = null;
		try {
			String api = serverUrl + "/" + "/AppManager/json/ListDashboards";
			Header[] headerList = {new BasicHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")};
			List < NameValuePair > postParameters = new ArrayList < NameValuePair >();

			postParameters.add(new BasicNameValuePair("apikey", key));
			// No setTimeout call is made here, so the builder's 50-second defaults apply; the raw
			// response body is returned unparsed, and any failure becomes an
			// AppMonitoringException with code 6500.
			response = new AppMonitoringHttpMethodBuilder(ApmService.getInstance().getHttpClient(), api).createGet().setHeaders(headerList).setQueryParams(postParameters).execute();

			responseString = response.getContent();
			return responseString;
		} catch (Exception e) {
			e.printStackTrace();
			throw new AppMonitoringException(e.getMessage(), Long.valueOf(6500L));
		}
	}
}
