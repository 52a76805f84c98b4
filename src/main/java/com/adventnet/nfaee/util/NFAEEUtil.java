package com.adventnet.nfaee.util;

/**
 * The distributed role of this install: a standalone collector unless the system property
 * nfa.server.role says "reporting".
 */
public class NFAEEUtil
{
    private static NFAEEUtil util = null;

    public static synchronized NFAEEUtil getInstance()
    {
        if (util == null) {
            util = new NFAEEUtil();
        }
        return util;
    }

    public boolean isReportingServer()
    {
        return "reporting".equalsIgnoreCase(System.getProperty("nfa.server.role"));
    }
}
