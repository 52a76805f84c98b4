package com.adventnet.netflow.help;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The help alerts shown to the user for database tool failures, by alert name, with the message
 * that raised each.
 */
public class HelpUtil
{
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
    private static HelpUtil helpUtil = null;
    private final Map<String, String> alerts = new ConcurrentHashMap<String, String>();

    public static synchronized HelpUtil getInstance()
    {
        if (helpUtil == null) {
            helpUtil = new HelpUtil();
        }
        return helpUtil;
    }

    public void addErrorMessageToBcp(String msg)
    {
        nfLogger.severe("bcp failed: " + msg);
        alerts.put("NFA_Bcp_Down", String.valueOf(msg));
    }

    /**
     * bcp output that is neither its English success text nor its English error text: anything
     * printed is taken as a failure in another language.
     */
    public void checkErrorMessageInNonEnglish(String msg)
    {
        if (msg != null && msg.trim().length() > 0) {
            addErrorMessageToBcp(msg);
        }
    }

    public void addErrorMessageToHighPerf(String msg)
    {
        nfLogger.severe("High performance store connection failed: " + msg);
        alerts.put(msg != null && msg.contains("invalid username/password") ? "VWPasswordError" : "VWConnectionError", String.valueOf(msg));
    }

    public void clearAlerts(String[] names)
    {
        for (String name : names) {
            alerts.remove(name);
        }
    }
}
