/* Stand-in for the host's user messages: which action messages are shown. */
package com.adventnet.me.opmanager.message;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MessageProvider
{
	private static MessageProvider messageProvider = null;
	private final Set<String> shown = ConcurrentHashMap.newKeySet();

	public static synchronized MessageProvider getInstance()
	{
		if (messageProvider == null) {
			messageProvider = new MessageProvider();
		}
		return messageProvider;
	}

	public boolean getStatusForAction(String action)
	{
		return shown.contains(action);
	}

	public void showMessageForAction(String action)
	{
		shown.add(action);
	}

	public void hideMessageForAction(String action)
	{
		shown.remove(action);
	}
}
