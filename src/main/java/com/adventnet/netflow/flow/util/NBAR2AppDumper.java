/*
 * Gives the cache dumper's scheduled and final dump one job: NetFlowCacheMgr's singleton writes
 * its NBAR2 application data to XML. getInstance lazily makes the one shared dumper.
 */
package com.adventnet.netflow.flow.util;

/**
 * The thread that writes the NBAR2 application caches back to their XML file every ten minutes,
 * and once more when it is stopped.
 */
public class NBAR2AppDumper extends CacheDumper
{
    private static NBAR2AppDumper nbar2AppDumper = null;

    public static synchronized NBAR2AppDumper getInstance()
    {
        if (nbar2AppDumper == null) {
            nbar2AppDumper = new NBAR2AppDumper();
        }
        return nbar2AppDumper;
    }

    protected void dump()
    {
        NetFlowCacheMgr.getSingletonInstance().dumpNBAR2ApptoXML();
    }
}
