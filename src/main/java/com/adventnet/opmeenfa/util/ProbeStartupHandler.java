/*
 * A singleton whose one start step writes false to the
 * OPMEE_PROBE_NFA_ONEMIN_SCH_FILE_RENAME_NEEDED system property through NetFlowUtil, whatever its
 * value was, so repeated calls change nothing.
 */
package com.adventnet.opmeenfa.util;

import com.adventnet.netflow.flow.util.NetFlowUtil;

/**
 * Start steps of a probe.
 */
public class ProbeStartupHandler
{
	private static ProbeStartupHandler handler = null;

	public static synchronized ProbeStartupHandler getInstance()
	{
		if (handler == null) {
			handler = new ProbeStartupHandler();
		}
		return handler;
	}

	/**
	 * The one-minute data are kept in tables here (SrcIf1Min, DstIf1Min), in no schedule folder a
	 * probe would rename: the flag that asked for the rename is cleared.
	 */
	public void checkAndDoOPMEEProbeOneMinSchDirectoryRename()
	{
		NetFlowUtil.getInstance().updateSystemProp("OPMEE_PROBE_NFA_ONEMIN_SCH_FILE_RENAME_NEEDED", "false");
	}
}
