/*
 * At stop, each entry in the data folder under the shared path or home directory is logged by
 * name. Nothing is moved, sent or recorded.
 */
package com.adventnet.nfaee.service;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;

import java.io.File;
import java.util.logging.Logger;

/**
 * A collector's data files for its central server: at stop, those still in the data folder are
 * listed to go with the next send.
 */
public class SendFiles
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.nfaee");
	private static SendFiles sendFiles = null;

	public static synchronized SendFiles getInstance()
	{
		if (sendFiles == null) {
			sendFiles = new SendFiles();
		}
		return sendFiles;
	}

	public void addDataFilesToTable()
	{
		File[] files = new File(ITOMFosUtil.getInstance().getSharedPathOrHomeDir() + "data").listFiles();
		// listFiles returns null when the folder is missing or unreadable, and the null check in
		// the loop condition then makes the loop log nothing.
		for (int i = 0; files != null && i < files.length; i++) {
			nfLogger.info("data file left for the central server: " + files[i].getName());
		}
	}
}
