/*
 * The contract each address-to-user resolver keeps. It holds a configuration map of router IPs to
 * servers, adds and removes servers with their routers, answers whether a server or router is
 * configured, and reports the code that tags its results.
 */
package com.adventnet.netflow.cloud;

import java.util.Map;

/**
 * A resolver of LAN addresses to users (manual mapping, AD or DHCP). Each keeps the servers
 * configured for each router IP; UserIPHandler.handlerInstances holds them in resolve priority.
 */
public interface UserMACHandler {

    /**
     * The router-to-server configuration that the add, update, delete and clear methods change.
     */
    public Map<String, String> getConfigurationMap();

    /**
     * The code that marks a result of this handler: "1" manual, "2" AD, "3" DHCP.
     */
    public String getResolvedByValue();

    public void addConfigMap(String[] routerIpS, String serverName);

    public void deleteServerConfigDetailsFrmMemory(String serverName);

    public void updateConfigDetails(String serverName, String routerIps);

    public boolean isConfiguredServer(String serverName);

    public boolean isConfiguredRouter(String routerIP);

    public void clearConfiguredDeviceDetails(String routerIps, String serverName);
}
