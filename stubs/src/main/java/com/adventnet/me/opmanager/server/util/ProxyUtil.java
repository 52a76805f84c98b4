/*
 * Stand-in for the host's proxy settings: the HTTP proxy its settings page keeps (none until one
 * is set) with the hosts that bypass it, and the listeners told of a change ("proxyProps").
 */
package com.adventnet.me.opmanager.server.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

public class ProxyUtil
{
	private static ProxyUtil proxyUtil = null;
	private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
	private Properties proxyProps = null;
	private String noProxyHostList = "";

	public static synchronized ProxyUtil getInstance()
	{
		if (proxyUtil == null) {
			proxyUtil = new ProxyUtil();
		}
		return proxyUtil;
	}

	/** Keys status ("true" when the proxy is on), host, port, username, password; null when unset. */
	public Properties getProxyProps()
	{
		return proxyProps;
	}

	/** The hosts reached without the proxy, a comma list. */
	public String getNoProxyHostList()
	{
		return noProxyHostList;
	}

	/** What the settings page does on save: keeps the settings and tells the listeners. */
	public void setProxyProps(Properties props, String noProxyHosts)
	{
		Properties old = proxyProps;
		proxyProps = props;
		noProxyHostList = noProxyHosts;
		listeners.firePropertyChange("proxyProps", old, props);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		listeners.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		listeners.removePropertyChangeListener(listener);
	}
}
