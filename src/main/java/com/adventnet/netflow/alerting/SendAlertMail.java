/*
 * Lazy singleton with a private constructor, so getInstance is the only way to get it; it holds no
 * state.
 */
package com.adventnet.netflow.alerting;

/**
 * Sends the alert mails. The start only creates it; mail delivery is the host's mail service,
 * which is not rebuilt here.
 */
public class SendAlertMail {

    private static SendAlertMail sam = null;

    private SendAlertMail() {
    }

    public static synchronized SendAlertMail getInstance() {
        if (sam == null) {
            sam = new SendAlertMail();
        }
        return sam;
    }
}
