/*
 * Singleton holding the engine state, the loaded catalogs and the named sessions. build() then
 * start() must run before sessions keep records; block, Unblock, stop and shutdown move the state,
 * and stop or shutdown also drop every session. Catalogs are loaded by class name through
 * build(String[]), apart from the state.
 */
package com.adventnet.nba.engine;

import com.adventnet.nba.meta.Catalog;

import java.util.Hashtable;
import java.util.logging.Logger;

/**
 * The behaviour-analysis engine: the catalogs it has built, its sessions by name and its state
 * (0 not built, 1 built, 2 running, 3 blocked, 4 stopped).
 */
public class NbaEngine {

    public static final long NOT_BUILT = 0L;
    public static final long BUILT = 1L;
    public static final long RUNNING = 2L;
    public static final long BLOCKED = 3L;
    public static final long STOPPED = 4L;

    /**
     * The most records a session keeps.
     */
    public static int ndMaxRows = 10000;

    private static NbaEngine engine = null;

    private long state = NOT_BUILT;
    /**
     * Keyed by catalog class name; loading a name again replaces its entry.
     */
    private Hashtable<String, Catalog> catalogs = new Hashtable<String, Catalog>();
    private Hashtable<String, NbaSession> sessions = new Hashtable<String, NbaSession>();
    Logger logger = Logger.getLogger("systemprint");

    public static synchronized NbaEngine getInstance() {
        if (engine == null) {
            engine = new NbaEngine();
        }
        return engine;
    }

    public synchronized void build() {
        state = BUILT;
    }

    /**
     * Loads each named catalog this program has, by its class's static getInstance(), and
     * reinitialises it. Names of catalogs it does not have are logged and passed over.
     */
    public void build(String[] catalogNames) {
        for (String name : catalogNames) {
            try {
                // FieldCatalog and ParameterCatalog already reinit when their instance is first
                // made, so a first load reads them twice.
                Catalog ctlg = (Catalog) Class.forName(name).getMethod("getInstance").invoke(null);
                ctlg.reinit();
                catalogs.put(name, ctlg);
            } catch (ClassNotFoundException cnf) {
                logger.fine("NBA catalog not present: " + name);
            } catch (Exception ex) {
                // Any other failure, such as a missing getInstance or a failing reinit, leaves
                // that name out and goes on with the rest.
                ex.printStackTrace();
            }
        }
    }

    public void unbuild(String[] catalogNames) {
        for (String name : catalogNames) {
            catalogs.remove(name);
        }
    }

    public synchronized void start() {
        // Starting is allowed from BUILT, BLOCKED and STOPPED alike.
        if (state == NOT_BUILT) {
            throw new IllegalStateException("NBA engine is not built");
        }
        state = RUNNING;
    }

    public synchronized void stop() {
        // Sessions are dropped, so names used earlier give null from getSession.
        sessions.clear();
        state = STOPPED;
    }

    /**
     * After a shutdown the engine must be built again before it starts.
     */
    public synchronized void shutdown() {
        sessions.clear();
        state = NOT_BUILT;
    }

    public synchronized void block() {
        if (state != RUNNING) {
            throw new IllegalStateException("NBA engine is not running");
        }
        state = BLOCKED;
    }

    public synchronized void Unblock() {
        if (state != BLOCKED) {
            throw new IllegalStateException("NBA engine is not blocked");
        }
        state = RUNNING;
    }

    public synchronized long getState() {
        return state;
    }

    /**
     * Creates the session of that name, in place of any earlier one.
     */
    public Object generate(String sessionName) {
        NbaSession sess = new NbaSession(sessionName);
        // Records the earlier session held are no longer reachable through getSession.
        sessions.put(sessionName, sess);
        return sess;
    }

    public NbaSession getSession(String sessionName) {
        // Hashtable rejects null keys, hence the check.
        return (sessionName == null) ? null : sessions.get(sessionName);
    }
}
