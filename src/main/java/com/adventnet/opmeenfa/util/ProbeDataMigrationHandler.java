/*
 * A singleton holding a shutdown flag that stop code sets through setShutdownFlag. The field is
 * volatile, so a write from one thread is seen by other threads without locking.
 */
package com.adventnet.opmeenfa.util;

/**
 * The migration of a probe's data; told at stop to end.
 */
public class ProbeDataMigrationHandler
{
	private static ProbeDataMigrationHandler handler = null;
	private volatile boolean shutdownFlag = false;

	public static synchronized ProbeDataMigrationHandler getInstance()
	{
		if (handler == null) {
			handler = new ProbeDataMigrationHandler();
		}
		return handler;
	}

	public void setShutdownFlag(boolean shutdownFlag)
	{
		this.shutdownFlag = shutdownFlag;
	}
}
