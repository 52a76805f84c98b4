package com.adventnet.netflow.vectorwise;

import java.util.logging.Logger;

/**
 * The log of the VW engine's start, stop, switch and load steps.
 */
public class VWEngineLogger
{
    private static VWEngineLogger vwLogger = null;
    private final Logger logger = Logger.getLogger("com.adventnet.netflow.VWEngine");

    public static synchronized VWEngineLogger getInstance()
    {
        if (vwLogger == null) {
            vwLogger = new VWEngineLogger();
        }
        return vwLogger;
    }

    public void write(String msg)
    {
        logger.info(msg);
    }
}
