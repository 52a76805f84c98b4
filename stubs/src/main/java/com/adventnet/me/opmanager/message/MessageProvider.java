/*
 * Stand-in for the host's UI message bar: the messages shown, by action name, in memory.
 */
package com.adventnet.me.opmanager.message;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MessageProvider
{
    private static MessageProvider provider = null;
    private final Set<String> shown = ConcurrentHashMap.newKeySet();

    public static synchronized MessageProvider getInstance()
    {
        if (provider == null) {
            provider = new MessageProvider();
        }
        return provider;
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
