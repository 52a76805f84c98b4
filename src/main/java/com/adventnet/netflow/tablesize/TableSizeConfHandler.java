/*
 * Registers a TaskEngine_Task row named NFATableSizeCheck, with this class as its handler, through
 * the product persistence layer; getInstance gives one shared handler on which addSchedulers is
 * called.
 */
package com.adventnet.netflow.tablesize;

import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The check of the database's table sizes, recorded once, at the first start, among the host's
 * scheduled tasks (TaskEngine_Task).
 */
public class TableSizeConfHandler
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
	private static TableSizeConfHandler handler = null;

	public static synchronized TableSizeConfHandler getInstance()
	{
		if (handler == null) {
			handler = new TableSizeConfHandler();
		}
		return handler;
	}

	public void addSchedulers()
	{
		try {
			// Each call builds and writes a new data object holding only this task row; any
			// failure is logged and nothing is retried.
			DataObject dataObj = NetFlowPersistenceRemote.getPersistence().constructDataObject();
			Row task = new Row("TaskEngine_Task");
			task.set("TASK_NAME", "NFATableSizeCheck");
			task.set("CLASS_NAME", TableSizeConfHandler.class.getName());
			dataObj.addRow(task);
			NetFlowPersistenceRemote.getPersistence().update(dataObj);
		} catch (Exception e) {
			nfLogger.log(Level.SEVERE, "Unable to add the table size scheduler", e);
		}
	}
}
