package com.adventnet.nba.meta;

/**
 * A catalog of the NBA engine. Each one is a singleton reached through a static getInstance(),
 * which the engine and the flow code call by reflection with the class name.
 */
public interface Catalog {

    /**
     * Loads the catalog's entries afresh.
     */
    public void reinit();
}
