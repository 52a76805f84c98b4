/*
 * Holds one group's name, set at construction from within the package, and its templates, which
 * DynamicTableProccessor appends to the live Vector in document order.
 */
package com.adventnet.netflow.scalability;

import java.util.Vector;

/**
 * A named group of template tables, created together for each new instance (data space).
 */
public class DTtaskGroup {
    private String task_name = null;
    private Vector templateVec = new Vector();

    DTtaskGroup(String task_name) {
        this.task_name = task_name;
    }

    public String getTask_name() {
        return task_name;
    }

    public Vector getTemplateVec() {
        return templateVec;
    }
}
