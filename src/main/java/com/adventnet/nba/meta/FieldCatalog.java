/*
 * Builds the name-to-id and id-to-Field maps from NAMES in reinit, which getInstance runs once
 * when it first makes the catalog.
 */
package com.adventnet.nba.meta;

import java.util.HashMap;

/**
 * The fields of a flow that rules match on: application, TOS, protocol, port, IPv4 and IPv6
 * address and interface. The two address fields read their values through a Formatizer.
 */
public class FieldCatalog implements Catalog {

    private static FieldCatalog fc = null;

    private static final String[] NAMES = {"APP", "TOS", "PROTOCOL", "PORT", "IP", "IPV6", "INTF"};

    private HashMap<String, Long> ids = new HashMap<String, Long>();
    private HashMap<Long, Field> fields = new HashMap<Long, Field>();

    public static synchronized FieldCatalog getInstance() {
        if (fc == null) {
            fc = new FieldCatalog();
            fc.reinit();
        }
        return fc;
    }

    public synchronized void reinit() {
        Formatizer addr = new Formatizer();
        for (int i = 0; i < NAMES.length; i++) {
            // Ids come from position, APP 1 up to INTF 7, so reordering NAMES changes every id
            // rules refer to.
            Long id = new Long(i + 1);
            // A second reinit overwrites the same keys with the same ids.
            ids.put(NAMES[i], id);
            // startsWith("IP") matches IP and IPV6 only, the two address fields.
            fields.put(id, new Field(NAMES[i].startsWith("IP") ? addr : null));
        }
    }

    /**
     * Null for a name that is no field.
     */
    public Long getId(String name) {
        return ids.get(name);
    }

    public Field get(Long id) {
        return (id == null) ? null : fields.get(id);
    }
}
