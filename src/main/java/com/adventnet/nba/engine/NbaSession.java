/*
 * Holds an ordered queue of records under the session's lock; input appends and trims, getRecords
 * copies the queue out.
 */
package com.adventnet.nba.engine;

import com.adventnet.nba.data.Record;

import java.util.ArrayDeque;

/**
 * A named session of the engine. While the engine runs it keeps the records it is given, the
 * latest NbaEngine.ndMaxRows of them; while the engine is blocked or down it drops them.
 */
public class NbaSession {

    private String name = null;
    private ArrayDeque<Record> records = new ArrayDeque<Record>();

    NbaSession(String name) {
        this.name = name;
    }

    public synchronized void input(Record record) {
        // The state is asked for each record, so blocking the engine stops intake at once.
        if (NbaEngine.getInstance().getState() != NbaEngine.RUNNING) {
            return;
        }
        records.addLast(record);
        // With 10000, the 10001st record pushes out the oldest.
        if (records.size() > NbaEngine.ndMaxRows) {
            records.removeFirst();
        }
    }

    /**
     * The records kept, the oldest first.
     */
    public synchronized Record[] getRecords() {
        return records.toArray(new Record[0]);
    }
}
