/*
 * Stand-in for the host's startup log: each module's start and stop messages, with the time a
 * step took, go to the console and to the log.
 */
package com.adventnet.start.checks;

import java.util.logging.Logger;

public class StartupLogUtil
{
	private static StartupLogUtil startupLog = null;
	private static Logger logger = Logger.getLogger("com.adventnet.start");

	public static synchronized StartupLogUtil getInstance()
	{
		if (startupLog == null) {
			startupLog = new StartupLogUtil();
		}
		return startupLog;
	}

	public void logMessage(String module, String message)
	{
		String line = module + " " + message;
		logger.info(line);
		System.out.println(line);
	}

	public void logMessage(String module, String message, long timeTaken)
	{
		logMessage(module, message + " in " + timeTaken + " ms");
	}
}
