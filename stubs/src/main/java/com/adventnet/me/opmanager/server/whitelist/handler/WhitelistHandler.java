/*
 * Stand-in for the host's file whitelist: stores a file's current checksum in its
 * WhitelistedFiles row.
 */
package com.adventnet.me.opmanager.server.whitelist.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;

public class WhitelistHandler
{
    private static WhitelistHandler handler = null;

    public static synchronized WhitelistHandler getInstance()
    {
        if (handler == null) {
            handler = new WhitelistHandler();
        }
        return handler;
    }

    public void updateWhitelistedFileChecksum(String dir, String fileName) throws Exception
    {
        String checksum = WhitelistScanUtil.getInstance().getFileChecksum(dir + File.separator + fileName);
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement("update WhitelistedFiles set CHECKSUM = ? where FILEPATH = ? and FILENAME = ?")) {
            ps.setString(1, checksum);
            ps.setString(2, dir);
            ps.setString(3, fileName);
            ps.executeUpdate();
        }
    }
}
