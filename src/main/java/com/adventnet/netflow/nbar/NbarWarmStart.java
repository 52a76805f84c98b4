/*
 * poll only asks the cache manager's singleton to run loadNBARDevAPPID, and all the work happens
 * there.
 */
package com.adventnet.netflow.nbar;

import com.adventnet.netflow.flow.util.NetFlowCacheMgr;

/**
 * At a warm start, the NBAR application ids given to the applications devices report go on from
 * the largest id already known.
 */
public class NbarWarmStart
{
	public static void poll()
	{
		NetFlowCacheMgr.getSingletonInstance().loadNBARDevAPPID();
	}
}
