/*
 * Stand-in for the host's file whitelist scanner: the SHA-256 of a file, given by its path or by
 * its path under server.home.
 */
package com.adventnet.me.opmanager.server.whitelist.util;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

public class WhitelistScanUtil
{
    private static WhitelistScanUtil util = null;

    public static synchronized WhitelistScanUtil getInstance()
    {
        if (util == null) {
            util = new WhitelistScanUtil();
        }
        return util;
    }

    /** Null when the file is not there. */
    public String getFileChecksum(String path)
    {
        File file = new File(path);
        if (!file.exists()) {
            file = new File(System.getProperty("server.home", "."), path);
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
