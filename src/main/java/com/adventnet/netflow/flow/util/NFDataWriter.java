/*
 * Defines the contract between the packet handlers, which call save once per flow row, and the
 * periodic dumper, which calls updateDB to create tables and pass the finished temp files to the
 * RawDataLoader that getRawDataLoader returns.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.netflow.meta.NFTableDef;
import com.adventnet.netflow.utils.RawStrBuilder;

/**
 * A writer of raw rows: the packet handlers save each flow's row to it; a meta table's writer
 * (the registry of its routers' writers) creates their tables and loads their files.
 */
public interface NFDataWriter
{
    void save(RawStrBuilder row);

    /**
     * The table the rows go to.
     */
    NFTableDef getNFTableDef();

    /**
     * Creates the tables due and hands the temp files written to the loader.
     */
    void updateDB();

    /**
     * Removes the temp files this writer has produced.
     */
    void deleteTempFiles();

    RawDataLoader getRawDataLoader();
}
