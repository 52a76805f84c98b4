/*
 * A startup hook for the distributed edition. initialize returns at once unless NFAEEUtil reports
 * the enterprise edition, and then logs whether this server is the reporting server or a
 * collector. registerHttps separately logs the port held in NFAEEConstants. Neither method changes
 * any state, so they can be called in any order.
 */
package com.adventnet.nfaee.service;

import com.adventnet.nfaee.util.NFAEEConstants;
import com.adventnet.nfaee.util.NFAEEUtil;

import java.util.logging.Logger;

/**
 * The start of the distributed edition's part: a collector registers the HTTPS port it sends its
 * data to its central server on. A standalone server has nothing to set up.
 */
public class NFAEEInitialize
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.nfaee");
	private static NFAEEInitialize nfaeeInit = null;

	public static synchronized NFAEEInitialize getInstance()
	{
		if (nfaeeInit == null) {
			nfaeeInit = new NFAEEInitialize();
		}
		return nfaeeInit;
	}

	public void registerHttps()
	{
		nfLogger.info("collector: data goes to the central server over HTTPS port " + NFAEEConstants.httpsPort);
	}

	public void initialize(Boolean coldStart) throws Exception
	{
		if (!NFAEEUtil.getInstance().isEnterpriseEdition()) {
			return;
		}
		nfLogger.info("distributed edition: " + (NFAEEUtil.getInstance().isReportingServer() ? "reporting server" : "collector") + ", cold start " + coldStart);
	}
}
