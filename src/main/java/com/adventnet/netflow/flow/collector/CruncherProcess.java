/*
 * Runs the given data-management Runnable once on the calling thread and logs how long it took.
 * The singleton keeps the Runnable it was first created with.
 */
package com.adventnet.netflow.flow.collector;

import java.util.logging.Logger;

/**
 * At a start, runs the data-management processor once, so the raw data that expired while the
 * service was down goes before the first scheduled run.
 */
public class CruncherProcess implements Runnable
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
	private static CruncherProcess cruncher = null;
	private final Runnable dmProcessor;

	private CruncherProcess(Runnable dmProcessor)
	{
		this.dmProcessor = dmProcessor;
	}

	/**
	 * Later calls return the first instance and ignore their argument.
	 */
	public static synchronized CruncherProcess getSingletonInstance(Runnable dmProcessor)
	{
		if (cruncher == null) {
			cruncher = new CruncherProcess(dmProcessor);
		}
		return cruncher;
	}

	public void run()
	{
		long start = System.currentTimeMillis();
		dmProcessor.run();
		nfLogger.info("Warm cruncher done in " + (System.currentTimeMillis() - start) + " ms");
	}
}
