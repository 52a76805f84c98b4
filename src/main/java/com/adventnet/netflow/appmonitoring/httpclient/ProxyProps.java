/*
 * An immutable holder for the proxy host, port and credentials, which are set only by the
 * constructor.
 */
package com.adventnet.netflow.appmonitoring.httpclient;

/**
 * The host's HTTP proxy and its credentials.
 */
public class ProxyProps {
	private String proxyHost;
	private long proxyPort;
	private String proxyUser;
	private String proxyPassword;

	public ProxyProps(String proxyHost, long proxyPort, String proxyUser, String proxyPassword) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		// The port is stored as a long but returned narrowed to int, so only values within int
		// range come back unchanged.
		return (int) proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}
}
