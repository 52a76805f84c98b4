/*
 * A value object built by AppMonitoringDao; ApmAppMonitoringHandler reads its URL, key and
 * properties to run the sync.
 */
package com.adventnet.netflow.appmonitoring.model;

import java.util.Map;

/**
 * The stored server of one monitoring product: its URL (scheme://host[:port]), API key and
 * properties (ApmConstants.ADDONPROPS_PARAMS).
 */
public class AppMonitoringServiceModel {
	private String productName;
	private String serverURL;
	private String apiKey;
	private Map<String, String> props;

	public AppMonitoringServiceModel(String productName, String serverURL, String apiKey, Map<String, String> props) {
		this.productName = productName;
		this.serverURL = serverURL;
		this.apiKey = apiKey;
		// The map passed in is kept as it is, not copied.
		this.props = props;
	}

	public String getServerURL() {
		return serverURL;
	}

	public String getApiKey() {
		return apiKey;
	}

	public Map<String, String> getProps() {
		return props;
	}
}
