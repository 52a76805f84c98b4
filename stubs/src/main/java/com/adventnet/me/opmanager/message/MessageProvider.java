/* Stand-in for the host's UI messages: the actions whose message is hidden. */
package com.adventnet.me.opmanager.message;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MessageProvider
{
	private static MessageProvider messageProvider = null;
	private final Set<String> hiddenActions = Collections.synchronizedSet(new HashSet<String>());

	public static synchronized MessageProvider getInstance()
	{
		if (messageProvider == null) {
			messageProvider = new MessageProvider();
		}
		return messageProvider;
	}

	public void hideMessageForAction(String action)
	{
		hiddenActions.add(action);
	}
	private final Set<String> shown = ConcurrentHashMap.newKeySet();

	public boolean getStatusForAction(String action)
	{
		return shown.contains(action);
	}

	public void showMessageForAction(String action)
	{
		shown.add(action);
	}
}
