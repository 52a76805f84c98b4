/*
 * Holds one meta table's settings, which NFTableQueryInfo sets through the package fields. It
 * lazily makes one writer and one dumper for the meta table. The writer is told its meta table
 * when it is created, so each meta table's raw rows go through its own writer.
 */
package com.adventnet.netflow.meta;

import com.adventnet.netflow.flow.util.NFDumperTask;
import com.adventnet.netflow.flow.util.NFRawDataWriter;

/**
 * A meta table: the table in the database that lists the split tables of its flow tables (one row
 * a table: START_INDEX, END_INDEX, LOOKUP_TABLENAME, DEVICE_ID), with the writer that fills them,
 * its dumper and its loader thread count.
 */
public class NFMetaTable
{
    private final String name;
    private final String metaTableName;
    /**
     * The errLogFile default here differs from the one NFTableQueryInfo applies when reading,
     * which is the name plus "_LoadError.txt".
     */
    long maxCount = 10000000;
    long threadCount = 1;
    boolean countFlows = false;
    boolean split = true;
    String errLogFile = "RawLoadError.txt";
    private NFRawDataWriter writer = null;
    private NFDumperTask dumper = null;

    public NFMetaTable(String name, String metaTableName)
    {
        this.name = name;
        this.metaTableName = metaTableName;
    }

    public String getName()
    {
        return name;
    }

    public String getMetaTableName()
    {
        return metaTableName;
    }

    public String getMetaColumns()
    {
        // A fixed list, the same for every meta table.
        return "START_INDEX,END_INDEX,LOOKUP_TABLENAME,DEVICE_ID";
    }

    /**
     * The row count a table is split at.
     */
    public long getMaxCount()
    {
        return maxCount;
    }

    public long getThreadCount()
    {
        return threadCount;
    }

    /**
     * True for the meta table of the raw flows, whose rows count as the flows received.
     */
    public boolean isCountFlows()
    {
        return countFlows;
    }

    public boolean isSplit()
    {
        return split;
    }

    public String getErrLogFile()
    {
        return errLogFile;
    }

    /**
     * Synchronized so concurrent callers share one writer, which is bound to this meta table
     * before it is returned.
     */
    public synchronized NFRawDataWriter getWriter()
    {
        if (writer == null) {
            writer = new NFRawDataWriter();
            writer.setNFMetaTable(this);
        }
        return writer;
    }

    /**
     * Unlike the writer, the dumper is not given its meta table here.
     */
    public synchronized NFDumperTask getDataDumper()
    {
        if (dumper == null) {
            dumper = new NFDumperTask();
        }
        return dumper;
    }
}
