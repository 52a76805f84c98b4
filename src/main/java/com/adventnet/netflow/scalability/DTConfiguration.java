/*
 * Holds the task groups that DynamicTableProccessor reads, in document order, in a live Vector.
 */
package com.adventnet.netflow.scalability;

import java.util.Vector;

/**
 * The task groups of the dynamic table definition.
 */
public class DTConfiguration {
    private Vector taskGrp = new Vector();

    public Vector getTaskGrp() {
        return taskGrp;
    }
}
