/*
 * A lazily made singleton that turns failures into user messages, keyed by action name through
 * MessageProvider, and logs them to the com.adventnet.netflow logger. The bcp methods share
 * addErrorMessageToBcp. checkNFAPort and clearAlerts hide messages, so a condition that has
 * cleared takes its message away.
 */
package com.adventnet.netflow.help;

import com.adventnet.me.opmanager.message.MessageProvider;
import java.util.logging.Logger;


/**
 * Problems of the service shown to the user.
 */
public class HelpUtil
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");

	private static HelpUtil helpUtil = null;

	public static synchronized HelpUtil getInstance()
	{
		if (helpUtil == null) {
			helpUtil = new HelpUtil();
		}
		return helpUtil;
	}

	/**
	 * A bulk load failed: logs the message and shows the "NFA_Bcp_Down" message.
	 */
	public void addErrorMessageToBcp(String message)
	{
		nfLogger.warning("Bulk load failed: " + message);
		MessageProvider.getInstance().showMessageForAction("NFA_Bcp_Down");
	}

	/**
	 * bcp output without "rows copied" or "Error": unless empty, a failure reported in another
	 * language.
	 */
	public void checkErrorMessageInNonEnglish(String output)
	{
		// Null or blank output counts as success and shows nothing.
		if (output != null && output.trim().length() > 0) {
			addErrorMessageToBcp(output);
		}
	}

    public void addErrorMessageToHighPerf(String msg)
    {
        nfLogger.severe("High performance store connection failed: " + msg);
        // The password message is chosen only when the text holds "invalid username/password"; a
        // null message falls through to the generic connection message.
        MessageProvider.getInstance().showMessageForAction(msg != null && msg.contains("invalid username/password") ? "VWPasswordError" : "VWConnectionError");
    }

    public void clearAlerts(String[] actions)
    {
        // A null array throws NullPointerException.
        for (String action : actions) {
            MessageProvider.getInstance().hideMessageForAction(action);
        }
    }

    /**
     * Shows the "NFA_Port_Occupied" message when another program holds one of the listener's UDP
     * ports, and hides it when all are free.
     */
    public void checkNFAPort()
    {
        com.adventnet.netflow.dbutils.PortCheckerUtil checker = new com.adventnet.netflow.dbutils.PortCheckerUtil();
        // The port list is comma separated, and spaces around each entry are trimmed; a
        // non-numeric entry throws NumberFormatException.
        for (String port : com.adventnet.netflow.dbutils.PortCheckerUtil.getNetFlowPort().split(",")) {
            if (!checker.checkPortAvailability(Long.parseLong(port.trim()), false)) {
                nfLogger.warning("The NetFlow listener port " + port + " is in use by another program");
                MessageProvider.getInstance().showMessageForAction("NFA_Port_Occupied");
                // Stops at the first busy port, so later ports are neither checked nor logged.
                return;
            }
        }
        // Reached only when every port is free.
        MessageProvider.getInstance().hideMessageForAction("NFA_Port_Occupied");
    }
}
