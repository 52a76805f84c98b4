/*
 * A lazily made singleton whose only check reads the DM_DEBUG property on every call. Any case of
 * "true" enables it, and any other value disables it.
 */
package com.adventnet.netflow.la.util.dm;

import com.adventnet.netflow.flow.util.NetFlowUtil;

/**
 * Whether data management logs its state as it runs: the System_Properties parameter DM_DEBUG.
 */
public class DMDebugger
{
	private static DMDebugger dmDebugger = null;

	public static synchronized DMDebugger getInstance()
	{
		if (dmDebugger == null) {
			dmDebugger = new DMDebugger();
		}
		return dmDebugger;
	}

	public boolean isDebuggerEnabled()
	{
		return "true".equalsIgnoreCase(NetFlowUtil.getInstance().getSystemProp("DM_DEBUG"));
	}
}
