package com.adventnet.netflow.flow.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The links (interfaces and groups) that have had flows since the start and so get one-minute
 * data files; the value tells a group from an interface.
 */
public class FlowLogger
{
    private static final ConcurrentHashMap<Long, Boolean> fileMap = new ConcurrentHashMap<Long, Boolean>();

    public static void updateFileMap(Long linkID, boolean isGrp)
    {
        fileMap.putIfAbsent(linkID, isGrp);
    }
}
