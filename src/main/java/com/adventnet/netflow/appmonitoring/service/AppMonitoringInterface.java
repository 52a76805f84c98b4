/*
 * Extends PropertyChangeListener so an implementation can be registered for change events; it
 * builds its HTTP client with or without proxy settings and points that client at a server URL.
 */
package com.adventnet.netflow.appmonitoring.service;

import com.adventnet.netflow.appmonitoring.httpclient.ProxyProps;

import java.beans.PropertyChangeListener;

/**
 * The HTTP side of a monitoring product; it rebuilds its client when the host's proxy settings
 * change.
 */
public interface AppMonitoringInterface extends PropertyChangeListener {

	public void initializeHTTPClient();

	public void initializeHTTPClient(ProxyProps proxyProps);

	public void initializeClient(String serverUrl);
}
