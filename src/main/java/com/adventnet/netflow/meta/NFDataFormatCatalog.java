/*
 * A lazily made singleton that caches one formatizer per trimmed name. Each is created by
 * reflection through its no-argument constructor, so every column and thread using a name shares
 * one instance.
 */
package com.adventnet.netflow.meta;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The formatizers by the names the table definitions give: a class of this package by its simple
 * name, any other by its full name. One instance a name.
 */
public class NFDataFormatCatalog
{
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
    private static NFDataFormatCatalog catalog = null;
    private final ConcurrentHashMap<String, NFDataFormatizer> formatizers = new ConcurrentHashMap<String, NFDataFormatizer>();

    public static synchronized NFDataFormatCatalog getInstance()
    {
        if (catalog == null) {
            catalog = new NFDataFormatCatalog();
        }
        return catalog;
    }

    /**
     * Null for an empty or unknown name.
     */
    public NFDataFormatizer getFormatizer(String name)
    {
        if (name == null || name.trim().length() == 0) {
            return null;
        }
        // computeIfAbsent runs the loader once per name. A null result stores nothing, so a name
        // that fails is tried again, and logged again, on each call.
        return formatizers.computeIfAbsent(name.trim(), n -> {
            try {
                // A name without a dot is taken as a class in this package, such as
                // "HexAddrStringizer"; a name with a dot is taken as a full class name.
                String cls = n.indexOf('.') == -1 ? NFDataFormatCatalog.class.getPackage().getName() + "." + n : n;
                return (NFDataFormatizer) Class.forName(cls).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                nfLogger.log(Level.SEVERE, "No formatizer " + n, e);
                return null;
            }
        });
    }
}
