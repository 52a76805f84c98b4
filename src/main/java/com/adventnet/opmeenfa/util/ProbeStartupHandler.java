package com.adventnet.opmeenfa.util;

import com.adventnet.netflow.flow.util.NetFlowUtil;

import java.io.File;
import java.util.logging.Logger;

/**
 * Start steps of a probe.
 */
public class ProbeStartupHandler
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.opmeenfa");
	private static ProbeStartupHandler handler = null;

	public static synchronized ProbeStartupHandler getInstance()
	{
		if (handler == null) {
			handler = new ProbeStartupHandler();
		}
		return handler;
	}

	/**
	 * The one-minute schedule folder of the data folder takes the probe's name (OneMinSch to
	 * OneMinSch_Probe) once; the flag that asked for it is then cleared.
	 */
	public void checkAndDoOPMEEProbeOneMinSchDirectoryRename()
	{
		File dir = new File(System.getProperty("server.home") + File.separator + "NFAFiles" + File.separator + "OneMinSch");
		if (dir.exists()) {
			nfLogger.info("one-minute schedule folder renamed: " + dir.renameTo(new File(dir.getPath() + "_Probe")));
		}
		NetFlowUtil.getInstance().updateSystemProp("OPMEE_PROBE_NFA_ONEMIN_SCH_FILE_RENAME_NEEDED", "false");
	}
}
