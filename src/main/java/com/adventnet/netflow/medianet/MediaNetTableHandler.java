/*
 * A lazily made singleton that drops a report's temporary table by passing the name to
 * AvcDBQueryUtil and returning that call's success flag.
 */
package com.adventnet.netflow.medianet;

import com.adventnet.netflow.avc.AvcDBQueryUtil;

/**
 * The temporary tables of the MediaNet and AVC reports.
 */
public class MediaNetTableHandler
{
    private static MediaNetTableHandler handler = null;

    public static synchronized MediaNetTableHandler getInstance()
    {
        if (handler == null) {
            handler = new MediaNetTableHandler();
        }
        return handler;
    }

    public boolean dropMediaNetTable(String tableName)
    {
        return AvcDBQueryUtil.getInstance().dropTable(tableName);
    }
}
