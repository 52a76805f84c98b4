package com.adventnet.netflow.avc.art;

/**
 * The application response time report SQL: one instance, in the dialect of the store in use,
 * picked again after reinitInstance.
 */
public class ArtQueryGenerator
{
    private static ArtQueryGenerator singletonInst = null;

    public static synchronized ArtQueryGenerator getInstance()
    {
        if (singletonInst == null) {
            singletonInst = new ArtQueryGenerator();
        }
        return singletonInst;
    }

    protected ArtQueryGenerator()
    {
    }

    public void reinitInstance()
    {
        singletonInst = null;
    }
}
