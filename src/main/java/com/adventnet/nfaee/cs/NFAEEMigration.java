/*
 * A lazily built singleton that reads the nfa.internal.collector system property on every call,
 * and whose router method returns the caller's own map, not a copy, as the routers collected for.
 */
package com.adventnet.nfaee.cs;

/**
 * Whether a reporting server also collects flows itself (an internal collector): only when the
 * system property nfa.internal.collector is true.
 */
public class NFAEEMigration
{
    private static NFAEEMigration migration = null;

    public static synchronized NFAEEMigration getInstance()
    {
        if (migration == null) {
            migration = new NFAEEMigration();
        }
        return migration;
    }

    public boolean isInternalColl()
    {
        // Boolean.getBoolean is true only when the property equals true, ignoring case; an absent
        // or other value gives false.
        return Boolean.getBoolean("nfa.internal.collector");
    }

    /**
     * The routers this server collects for as an internal collector: all it has.
     */
    public java.util.concurrent.ConcurrentHashMap<String, com.adventnet.netflow.flow.util.Router> getInterCollRouterHash(java.util.concurrent.ConcurrentHashMap<String, com.adventnet.netflow.flow.util.Router> routers)
    {
        return routers;
    }
}
