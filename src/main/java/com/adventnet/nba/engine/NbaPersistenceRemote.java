/*
 * Gives the engine and its catalogs the same Persistence the rest of the program gets from
 * DataAccess.
 */
package com.adventnet.nba.engine;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Persistence;

/**
 * The persistence service the NBA engine and its catalogs read their rows through.
 */
public class NbaPersistenceRemote {

    public static Persistence getPersistence() {
        return DataAccess.getPersistence();
    }
}
