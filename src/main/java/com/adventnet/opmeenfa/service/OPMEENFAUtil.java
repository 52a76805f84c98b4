/*
 * A lazily built singleton whose check re-reads nfa.probe on every call, so a change at run time
 * shows at once, and any value but true means not a probe.
 */
package com.adventnet.opmeenfa.service;

/**
 * Whether this install is a probe reporting to a central server: only when the system property
 * nfa.probe is true.
 */
public class OPMEENFAUtil
{
    private static OPMEENFAUtil util = null;

    public static synchronized OPMEENFAUtil getInstance()
    {
        if (util == null) {
            util = new OPMEENFAUtil();
        }
        return util;
    }

    public boolean isOPMEEProbe()
    {
        return Boolean.getBoolean("nfa.probe");
    }
}
