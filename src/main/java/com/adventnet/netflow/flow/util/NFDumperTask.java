package com.adventnet.netflow.flow.util;

/**
 * The dumper of one meta table. Task 0 marks the meta table of the raw flows.
 */
public class NFDumperTask
{
    public static final long THREE_MIN = 180000L;

    private long task = -1;

    public long getTask()
    {
        return task;
    }
}
