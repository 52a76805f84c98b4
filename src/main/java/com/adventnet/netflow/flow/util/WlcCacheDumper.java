/*
 * A lazily made singleton that writes NetFlowCacheMgr's access-point map to an XML Properties file
 * and reads it back. dump stores each entry's key and value as text. load parses them as longs and
 * adds them to the same map, so only numeric entries load. The file path depends on the
 * server.home system property.
 */
package com.adventnet.netflow.flow.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The thread that writes the wireless controllers' cache (access point id to controller id) to
 * NFAFiles/WlcCache.xml every ten minutes, and once more when it is stopped; the start reads it
 * back (load).
 */
public class WlcCacheDumper extends CacheDumper
{
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
    private static WlcCacheDumper wlcCacheDumper = null;

    public static synchronized WlcCacheDumper getInstance()
    {
        if (wlcCacheDumper == null) {
            wlcCacheDumper = new WlcCacheDumper();
        }
        return wlcCacheDumper;
    }

    static File getCacheFile()
    {
        // Each call makes a new File; when server.home is unset, the path begins with the text
        // null.
        return new File(System.getProperty("server.home") + File.separator + "NFAFiles" + File.separator + "WlcCache.xml");
    }

    protected void dump()
    {
        Properties cache = new Properties();
        Iterator it = NetFlowCacheMgr.getSingletonInstance().getapMacRidHash().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            cache.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        // Creating the parent directory first lets the first dump work on a fresh install. The
        // result of mkdirs is ignored, so a failure shows up as the write's exception.
        getCacheFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(getCacheFile())) {
            cache.storeToXML(out, "access point id to controller id");
        } catch (Exception e) {
            nfLogger.warning("WlcCacheDumper: cannot write " + getCacheFile() + ": " + e);
        }
    }

    /**
     * Adds the access points of the cache file to NetFlowCacheMgr.
     */
    static void load()
    {
        // With no file, as on a first start, the map is left unchanged.
        if (!getCacheFile().exists()) {
            return;
        }
        Properties cache = new Properties();
        try (InputStream in = new FileInputStream(getCacheFile())) {
            cache.loadFromXML(in);
        } catch (Exception e) {
            nfLogger.warning("WlcCacheDumper: cannot read " + getCacheFile() + ": " + e);
            // A file that cannot be parsed adds nothing to the map.
            return;
        }
        for (String apID : cache.stringPropertyNames()) {
            // Long.valueOf throws NumberFormatException on a non-numeric key or value, which stops
            // the loop and keeps the entries already added.
            NetFlowCacheMgr.getSingletonInstance().addToapMacRouterIDHash(Long.valueOf(apID), Long.valueOf(cache.getProperty(apID)));
        }
    }
}
