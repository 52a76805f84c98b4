/*
 * The manual-mapping variant of UserIPHandler: it supplies its own router-to-source map and its
 * own resolved-by code, and the base class does the rest.
 */
package com.adventnet.netflow.cloud;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves LAN addresses through the manual IP-to-user mappings: the routers configured for each
 * mapping source, kept apart from the AD servers of UserIPHandler.
 */
public class ManualUserIPHandler extends UserIPHandler {

    private static ManualUserIPHandler instance = null;

    /**
     * Static and separate from the DHCP and AD maps, so routers configured for manual mapping stay
     * apart.
     */
    private static Map<String, String> configurationMap = new HashMap<String, String>();

    public static ManualUserIPHandler getInstance() {
        if (instance == null) {
            instance = new ManualUserIPHandler();
        }
        return instance;
    }

    @Override
    public Map<String, String> getConfigurationMap() {
        return configurationMap;
    }

    @Override
    public String getResolvedByValue() {
        // resolvedByManual is inherited from UserIPHandler.
        return resolvedByManual;
    }
}
