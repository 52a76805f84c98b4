/*
 * The DHCP variant of UserIPHandler: it supplies its own router-to-server map and its own
 * resolved-by code, and the base class does the rest.
 */
package com.adventnet.netflow.cloud;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves LAN addresses through the DHCP servers' leases: the routers configured for each DHCP
 * server, kept apart from the AD servers of UserIPHandler.
 */
public class DHCPUserIPHandler extends UserIPHandler {

    private static DHCPUserIPHandler instance = null;

    /**
     * Static and separate from the other handlers' maps, so routers configured for DHCP servers
     * never mix with manual or AD ones.
     */
    private static Map<String, String> configurationMap = new HashMap<String, String>();

    public static DHCPUserIPHandler getInstance() {
        if (instance == null) {
            instance = new DHCPUserIPHandler();
        }
        return instance;
    }

    @Override
    public Map<String, String> getConfigurationMap() {
        return configurationMap;
    }

    @Override
    public String getResolvedByValue() {
        // resolvedByDHCP is inherited from UserIPHandler.
        return resolvedByDHCP;
    }
}
