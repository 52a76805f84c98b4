/*
 * Opens a service port in the host firewall by running netsh as child processes through one shared
 * instance. Each call deletes the rule of the given name and then adds it again, so repeated calls
 * leave one rule rather than duplicates. Launch failures of netsh propagate as exceptions to the
 * caller.
 */
package com.adventnet.netflow.utils;

import java.util.logging.Logger;

/**
 * Rules of the operating system's firewall for the ports the service listens on. Only the Windows
 * firewall is handled (netsh): the rule of that name is made anew with the allowing action; on
 * other systems the firewall is left as it is.
 */
public class PortCheckApiHandler
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
	private static PortCheckApiHandler handler = null;

	public static synchronized PortCheckApiHandler getInstance()
	{
		if (handler == null) {
			handler = new PortCheckApiHandler();
		}
		return handler;
	}

	/**
	 * blockAction and allowAction name the firewall's two actions; the rule takes allowAction.
	 */
	public void addFireWallPort(String ruleName, String port, String displayName, String protocol, String blockAction, String allowAction, String direction) throws Exception
	{
		// A missing os.name counts as not Windows, and the prefix check ignores case.
		if (!System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
			nfLogger.info("Firewall left as it is for " + displayName + " (" + protocol + " " + port + "): not Windows");
			return;
		}
		// Any direction other than IN, in any case, becomes an outbound rule.
		String dir = "IN".equalsIgnoreCase(direction) ? "in" : "out";
		// The delete's exit code is ignored, so a rule that does not exist yet does not stop the
		// add that follows.
		new ProcessBuilder("netsh", "advfirewall", "firewall", "delete", "rule", "name=" + ruleName).start().waitFor();
		// Each value is passed as its own argument rather than through a shell, and waitFor blocks
		// until netsh ends; only exit code 0 is logged as added.
		int rc = new ProcessBuilder("netsh", "advfirewall", "firewall", "add", "rule", "name=" + ruleName, "dir=" + dir, "action=" + allowAction.toLowerCase(), "protocol=" + protocol, "localport=" + port).start().waitFor();
		nfLogger.info("Firewall rule " + ruleName + " for " + displayName + " (" + protocol + " " + port + "): " + (rc == 0 ? "added" : "failed, " + rc));
	}
}
