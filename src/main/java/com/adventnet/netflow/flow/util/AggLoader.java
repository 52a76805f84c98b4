/*
 * One loader thread drains a blocking queue of {table, file, columns} entries. Each file is loaded
 * through DBDumpUtil.loadPSqlTable when NetFlowUtil.dbType is 0 and through a BCP process
 * otherwise, and the file is then deleted whether or not the load worked. Producers may call
 * addAggFileQueue from any thread, but nothing is loaded until startAggLoader runs. At shutdown
 * writeFileDetails saves the queue, and at start addOldFiles restores it. addOldFiles must run
 * before deleteAggUnreferencedFile, or the cleanup deletes the listed files and the list itself.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.netflow.utils.DBDumpUtil;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads the aggregate files (comma separated rows) queued to it into their tables, one at a time
 * on its own thread, and deletes each file after its load. The files wait in
 * <shared path>TmpAggData/; the ones still queued at shutdown are listed in AggFileDetails.txt
 * there and queued again at the next start.
 */
public class AggLoader implements Runnable
{
	private static final Logger AGGLOGGER = Logger.getLogger("com.adventnet.netflow.AggLoader");
	private static AggLoader aggLoader = null;
	/**
	 * The folder name is appended straight to the shared path, with no separator between them.
	 */
	private final String aggDir = ITOMFosUtil.getInstance().getSharedPathOrHomeDir() + "TmpAggData" + File.separator;
	private final File detailsFile = new File(aggDir + "AggFileDetails.txt");
	/**
	 * Each entry: table, file, column list.
	 */
	private final LinkedBlockingQueue<String[]> aggFileQueue = new LinkedBlockingQueue<String[]>();
	private Thread loaderThread = null;

	public static synchronized AggLoader getInstance()
	{
		if (aggLoader == null) {
			aggLoader = new AggLoader();
		}
		return aggLoader;
	}

	public void createAggDataDirectory()
	{
		new File(aggDir).mkdirs();
	}

	/**
	 * Queues the file for a load into the table; the column list, such as " (ID,USERID) ", names
	 * the table's columns the fields of a row go to.
	 */
	public void addAggFileQueue(String table, String filePath, String columnList)
	{
		// offer never fails on this unbounded queue, so nothing is dropped; nothing stops the same
		// file from being queued twice.
		aggFileQueue.offer(new String[] {table, filePath, columnList});
	}

	public void deleteFile(String filePath)
	{
		new File(filePath).delete();
	}

	public synchronized void startAggLoader()
	{
		// The null check means repeated calls start only one thread; as a daemon, the thread never
		// keeps the JVM alive.
		if (loaderThread == null) {
			loaderThread = new Thread(this, "AggLoader");
			loaderThread.setDaemon(true);
			loaderThread.start();
		}
	}

	public void run()
	{
		while (true) {
			try {
				// take blocks while the queue is empty. An interrupt while waiting ends the
				// thread, and because loaderThread stays set, startAggLoader will not start
				// another one.
				loadFile(aggFileQueue.take());
			} catch (InterruptedException ie) {
				return;
			}
		}
	}

	private void loadFile(String[] entry)
	{
		// Strips one outer pair of parentheses and the spaces around them, e.g. " (ID,USERID) "
		// becomes "ID,USERID".
		String columns = entry[2] == null ? null : entry[2].trim().replaceAll("^\\(|\\)$", "").trim();
		try {
			if (NetFlowUtil.dbType == 0) {
				try (Connection con = RelationalAPI.getInstance().getConnection()) {
					DBDumpUtil.getInstance().loadPSqlTable(entry[1], entry[0], ",", con, columns, null);
				}
			} else {
				// The column list is not passed on this branch; load errors go to AggLoadError.txt
				// in the logs folder, and waitFor keeps loads strictly one at a time.
				Process bcp = MssqlBcpWriter.getInstance().getProcessBuilderForBCP(entry[1], entry[0], ",", null, null, FileConstants.LOGS_DIR + "AggLoadError.txt", false, false).start();
				MssqlBcpWriter.getInstance().printProcess(bcp);
				bcp.waitFor();
			}
		} catch (Exception e) {
			AGGLOGGER.log(Level.SEVERE, "Unable to load " + entry[1] + " into " + entry[0], e);
		}
		// Runs even after a failed load, so a failing file is dropped rather than retried.
		deleteFile(entry[1]);
	}

	/**
	 * Lists the files still queued, for the next start.
	 */
	public void writeFileDetails()
	{
		// Iterating a LinkedBlockingQueue is weakly consistent, so entries taken meanwhile may or
		// may not be listed, and the entry being loaded at that moment is not listed at all. A
		// null column list is written as the text "null", which addOldFiles maps back to null.
		try (PrintWriter out = new PrintWriter(detailsFile)) {
			for (String[] entry : aggFileQueue) {
				out.println(entry[0] + "|" + entry[1] + "|" + entry[2]);
			}
		} catch (Exception e) {
			AGGLOGGER.log(Level.SEVERE, "Unable to write " + detailsFile, e);
		}
	}

	/**
	 * Queues again the files the last shutdown left, those that are still there.
	 */
	public void addOldFiles()
	{
		if (!detailsFile.exists()) {
			return;
		}
		try {
			for (String line : Files.readAllLines(detailsFile.toPath())) {
				// The limit of 3 keeps any '|' in the column list inside the third part; lines
				// with fewer parts, or whose file is gone, are skipped.
				String[] entry = line.split("\\|", 3);
				if (entry.length == 3 && new File(entry[1]).exists()) {
					addAggFileQueue(entry[0], entry[1], "null".equals(entry[2]) ? null : entry[2]);
				}
			}
		} catch (Exception e) {
			AGGLOGGER.log(Level.SEVERE, "Unable to read " + detailsFile, e);
		}
		// The list is deleted even after a read error, so a bad list is not read again at the next
		// start.
		detailsFile.delete();
	}

	/**
	 * Deletes the files of the folder that no queued load refers to.
	 */
	public void deleteAggUnreferencedFile()
	{
		HashSet<String> queued = new HashSet<String>();
		for (String[] entry : aggFileQueue) {
			// Absolute paths are compared on both sides, so a relative queued path still matches
			// the listed file.
			queued.add(new File(entry[1]).getAbsolutePath());
		}
		File[] files = new File(aggDir).listFiles();
		// listFiles gives null when the folder is missing, and subfolders are kept;
		// AggFileDetails.txt is a file here too, so this deletes it as well.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && !queued.contains(files[i].getAbsolutePath())) {
				files[i].delete();
			}
		}
	}
}
