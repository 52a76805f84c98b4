package com.adventnet.netflow.medianet;

/**
 * The MediaNet report SQL: one instance, in the dialect of the store in use, picked again after
 * reinitMediaNetInstanceForVW.
 */
public class MediaNetQueryGenerator
{
    private static MediaNetQueryGenerator singletonInst = null;

    public static synchronized MediaNetQueryGenerator getInstance()
    {
        if (singletonInst == null) {
            singletonInst = new MediaNetQueryGenerator();
        }
        return singletonInst;
    }

    protected MediaNetQueryGenerator()
    {
    }

    public void reinitMediaNetInstanceForVW()
    {
        singletonInst = null;
    }
}
