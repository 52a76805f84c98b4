/*
 * A lazily built singleton that answers role and edition questions. The reporting role comes from
 * the nfa.server.role system property, and the collector role is always false. The enterprise
 * edition therefore holds exactly when that property names the reporting role. The Essential
 * edition is read from the licence type string, and pushToCS only logs the event type, source and
 * message.
 */
package com.adventnet.nfaee.util;

import java.util.logging.Logger;

/**
 * The edition and the distributed role of this server. By default a standalone collector: not
 * a collector of a central server.
 */
public class NFAEEUtil
{
	private static NFAEEUtil nfaeeUtil = null;

	public static synchronized NFAEEUtil getInstance()
	{
		if (nfaeeUtil == null) {
			nfaeeUtil = new NFAEEUtil();
		}
		return nfaeeUtil;
	}

	/**
	 * Whether this server collects for a central server.
	 */
	public boolean isCollectorServer()
	{
		return false;
	}
	private static Logger nfLogger = Logger.getLogger("com.adventnet.nfaee");

	/**
	 * Sends an event to the central server; only a collector server has one, and none is part of
	 * this build, so the event is logged.
	 */
	public void pushToCS(String source, int severity, String category, String title, String message, String eventType, String displayName, String group, long time, boolean clear)
	{
		nfLogger.info("event for the central server: " + eventType + " on " + source + ": " + message);
	}

    public boolean isReportingServer()
    {
        // The comparison ignores case and is null-safe: an unset property gives false, while
        // REPORTING or Reporting gives true.
        return "reporting".equalsIgnoreCase(System.getProperty("nfa.server.role"));
    }

    /**
     * Whether a reporting server also collects flows itself; only a reporting server may, and this
     * build gives none that right.
     */
    public boolean allowForInternalColl()
    {
        return false;
    }

    /**
     * The distributed edition: a central reporting server or one of its collectors.
     */
    public boolean isEnterpriseEdition()
    {
        return isReportingServer() || isCollectorServer();
    }

    /**
     * The edition the licence names Essential.
     */
    public boolean isEssentialEdition()
    {
        // Calling equals on the literal keeps a null licence type from throwing, and the match is
        // case-sensitive.
        return "Essential".equals(com.adventnet.me.opmanager.server.util.LicenseUtil.getInstance().getLicenseTypeString());
    }
}
