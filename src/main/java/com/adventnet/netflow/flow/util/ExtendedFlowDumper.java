/*
 * The ten-minute dump that first runs FlowDumper's pass over each data space. For each data space,
 * setCreateBuffer opens a fresh data object and a conversation text file. handleConv drains
 * conversation lists into that file as CSV lines. clearBuffer stores the data object, then either
 * queues the file with AggLoader or deletes it. Those calls must come in that order for each data
 * space, because the writer, file name and count are instance fields shared between them. Per-user
 * social media traffic is dumped after the whole pass.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.netflow.smedia.SocialMediaDataHandler;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ten-minute dump the service schedules: FlowDumper, storing what it makes of each data space
 * (the interface and application rows in one data object, the top conversations through a file
 * into Conversation10Min_<data space>), then the per-user traffic of the older interval.
 */
public class ExtendedFlowDumper extends FlowDumper {

	private static final Logger FLOWDUMPLOGGER = Logger.getLogger("com.adventnet.netflow.FlowDumper");
	private static final String CONV_COLUMNS = "ID,SRC_ADDR_ID,DST_ADDR_ID,APP_ID,PORT,TOS,OCTETS,INTERFACE_ID,DIRECTION,COLLECTION_TIME";
	private String dsName = null;
	private long dumpTime = 0;
	private PrintWriter convWriter = null;
	private long convCount = 0;

	@Override
	public void run() {
		// Twenty minutes back, floored to a ten-minute boundary, taken before the pass so that a
		// long pass does not move it; e.g. a start at 10:27:30 gives 10:07:30, floored to
		// 10:00:00.
		long firstTime = (System.currentTimeMillis() - 1200000L) / 600000L * 600000L;
		super.run();
		SocialMediaDataHandler.getInstance().dumpSocialMedia(firstTime, servName);
	}

	@Override
	public void setCreateBuffer(String dsName) {
		super.setCreateBuffer(dsName);
		this.dsName = dsName;
		// Reset per data space, so clearBuffer decides whether to queue or delete on this data
		// space's rows only.
		convCount = 0;
		try {
			dataObject = NetFlowPersistenceRemote.getPersistence().constructDataObject();
			// The current millisecond keeps repeated dumps of the same data space from reusing a
			// file name.
			convTenMinFname = servName + NetFlowTables.NETFLOW_CONV_10M_TABLE + "_" + dsName + "_" + System.currentTimeMillis() + ".txt";
			convWriter = new PrintWriter(new BufferedWriter(new FileWriter(convTenMinFname)));
		} catch (Exception e) {
			FLOWDUMPLOGGER.log(Level.SEVERE, "Unable to open the buffers of data space " + dsName, e);
		}
	}

	@Override
	public void setdumpTime(long time) {
		// Kept for the collection time that handleConv writes on each conversation line.
		dumpTime = time;
	}

	/**
	 * Writes the conversations (isSrc 0 in, 1 out) of the interface, draining the list.
	 */
	@Override
	public long handleConv(LinkedList dumpList, long isSrc, Long groupID, Long ifID) throws Exception {
		long rowCount = 0;
		// The list is emptied even when nothing can be written, so the same holders are not
		// offered again.
		while (dumpList.size() > 0) {
			FlowHolder holder = (FlowHolder) dumpList.removeLast();
			if (holder.isNullObj() || convWriter == null) {
				continue;
			}
			// The interface id and direction travel as one pre-joined field, e.g. interface 12
			// outgoing gives "12,1".
			String row = new ConvFlowHolder(holder).getConvString(dumpTime, groupID, dsName, ifID + "," + isSrc);
			// A holder for which getConvString gives null is skipped and not counted.
			if (row != null) {
				convWriter.print(row + "\n");
				rowCount++;
			}
		}
		convCount += rowCount;
		return rowCount;
	}

	/**
	 * Stores the data space's rows and queues its conversations for loading.
	 */
	@Override
	public void clearBuffer() {
		try {
			if (dataObject != null) {
				NetFlowPersistenceRemote.getPersistence().add(dataObject);
			}
		} catch (Exception e) {
			FLOWDUMPLOGGER.log(Level.SEVERE, "Unable to store the ten-minute rows of data space " + dsName, e);
		}
		// Cleared even when storing failed, so those rows are dropped rather than retried with the
		// next data space.
		dataObject = null;
		if (convWriter != null) {
			convWriter.close();
			// A file with no rows is deleted instead of being queued. CONV_COLUMNS names the field
			// order of each line for the loader.
			if (convCount > 0) {
				AggLoader.getInstance().addAggFileQueue(NetFlowTables.NETFLOW_CONV_10M_TABLE + "_" + dsName, convTenMinFname, CONV_COLUMNS);
			} else {
				AggLoader.getInstance().deleteFile(convTenMinFname);
			}
			convWriter = null;
		}
		// Called after this class has closed its own buffers.
		super.clearBuffer();
	}
}
