/*
 * Reads keys from nfa.properties under the server.home system property. The file is opened and
 * parsed afresh on every getProperty call, so edits to the file take effect at the next call
 * without a restart, and there is no cached copy to invalidate.
 */
package com.adventnet.netflow.flow.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The tuning settings of ${server.home}/conf/netflow/nfa.properties, read when asked.
 */
public class NFAProperties
{
    private static NFAProperties nfaProperties = null;

    public static synchronized NFAProperties getInstance()
    {
        if (nfaProperties == null) {
            nfaProperties = new NFAProperties();
        }
        return nfaProperties;
    }

    /**
     * Null when the file or the key is missing.
     */
    public String getProperty(String key)
    {
        Properties p = new Properties();
        // The path is built from the server.home system property with the platform separator, for
        // example <server.home>/conf/netflow/nfa.properties on Unix.
        File conf = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfa.properties");
        try (InputStream in = new FileInputStream(conf)) {
            p.load(in);
        } catch (Exception e) {
            // Any failure to open or parse the file returns null, the same value as a missing key,
            // so callers cannot tell the two apart.
            return null;
        }
        return p.getProperty(key);
    }
}
