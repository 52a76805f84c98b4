/*
 * A singleton for probe start and stop. initialize logs the start only when OPMEENFAUtil says this
 * install is a probe, while stopAllProcess logs the stop whatever the role.
 */
package com.adventnet.opmeenfa.service;

import java.util.logging.Logger;

/**
 * The start and stop of a probe's part (a probe reports to a central server); nothing on a server
 * that is not a probe.
 */
public class OPMEENFAInitialize
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.opmeenfa");
	private static OPMEENFAInitialize init = null;

	public static synchronized OPMEENFAInitialize getInstance()
	{
		if (init == null) {
			init = new OPMEENFAInitialize();
		}
		return init;
	}

	/**
	 * coldStart is only logged, so a null value prints as null and does not throw.
	 */
	public void initialize(Boolean coldStart) throws Exception
	{
		if (OPMEENFAUtil.getInstance().isOPMEEProbe()) {
			nfLogger.info("probe started, cold start " + coldStart);
		}
	}

	public void stopAllProcess()
	{
		nfLogger.info("probe stopped");
	}
}
