/*
 * Carries a flow from Translator to NbaSession.input; the caller's map is stored itself, not
 * copied, so later changes to it show through get.
 */
package com.adventnet.nba.data;

import java.util.HashMap;

/**
 * One flow as the engine's Translator hands it to a session: the flow's values of each field of
 * the FieldCatalog, by field id (both ends for ports, addresses and interfaces), its bytes and its
 * time.
 */
public class Record {

    private HashMap<Long, Object[]> values = null;
    private long bytes = 0L;
    private long time = 0L;

    public Record(HashMap<Long, Object[]> values, long bytes, long time) {
        this.values = values;
        this.bytes = bytes;
        this.time = time;
    }

    /**
     * Null for a field the record holds no value of.
     */
    public Object[] get(Long fieldId) {
        // Two-end fields give source then destination, or input then output interface.
        return values.get(fieldId);
    }

    public long getBytes() {
        return bytes;
    }

    public long getTime() {
        return time;
    }
}
