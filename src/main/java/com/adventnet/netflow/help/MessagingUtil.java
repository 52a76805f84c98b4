/*
 * A lazily made singleton. Its one static check shows or hides the NFA_Config_Central message by
 * asking NFAEEUtil whether this server is a collector, so calling it again after a role change
 * updates the message.
 */
package com.adventnet.netflow.help;

import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.nfaee.util.NFAEEUtil;

/**
 * Messages of the service to the user about its configuration.
 */
public class MessagingUtil
{
	private static MessagingUtil messagingUtil = null;

	public static synchronized MessagingUtil getInstance()
	{
		if (messagingUtil == null) {
			messagingUtil = new MessagingUtil();
		}
		return messagingUtil;
	}

	/**
	 * A collector is configured from its central server: the message that says so shows on a
	 * collector only.
	 */
	public static void checkMsgConfigCentral()
	{
		if (NFAEEUtil.getInstance().isCollectorServer()) {
			MessageProvider.getInstance().showMessageForAction("NFA_Config_Central");
		} else {
			MessageProvider.getInstance().hideMessageForAction("NFA_Config_Central");
		}
	}
}
