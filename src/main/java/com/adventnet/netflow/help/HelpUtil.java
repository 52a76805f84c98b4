package com.adventnet.netflow.help;

import com.adventnet.me.opmanager.message.MessageProvider;

import java.util.logging.Logger;

/**
 * The help messages shown to the user when a database tool fails: NFA_Bcp_Down for the SQL
 * Server bulk copy, VWConnectionError and VWPasswordError for the VW store.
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

    public void addErrorMessageToBcp(String msg)
    {
        nfLogger.severe("bcp failed: " + msg);
        MessageProvider.getInstance().showMessageForAction("NFA_Bcp_Down");
    }

    /**
     * bcp output that is neither its English success text nor its English error text: anything
     * printed is taken as a failure reported in another language.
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
        MessageProvider.getInstance().showMessageForAction(msg != null && msg.contains("invalid username/password") ? "VWPasswordError" : "VWConnectionError");
    }

    public void clearAlerts(String[] actions)
    {
        for (String action : actions) {
            MessageProvider.getInstance().hideMessageForAction(action);
        }
    }
}
