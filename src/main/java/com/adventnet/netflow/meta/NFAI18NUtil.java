/*
 * A lazily made singleton that loads its bundle once, when it is constructed, so a later change to
 * NetFlowUtil.Localevalue does not affect it. getNbaString formats through getString, so a missing
 * key is used as the pattern itself.
 */
package com.adventnet.netflow.meta;

import com.adventnet.netflow.flow.util.NetFlowUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The product's messages (resources/ApplicationResources), in the locale NetFlowUtil.Localevalue
 * names; a key not there is its own message.
 */
public class NFAI18NUtil
{
    private static NFAI18NUtil i18nUtil = null;
    private final ResourceBundle bundle = ResourceBundle.getBundle("resources/ApplicationResources", new Locale(NetFlowUtil.Localevalue));

    public static synchronized NFAI18NUtil getInstance()
    {
        if (i18nUtil == null) {
            i18nUtil = new NFAI18NUtil();
        }
        return i18nUtil;
    }

    public String getString(String key)
    {
        // A missing key gives the key back, instead of the MissingResourceException that
        // ResourceBundle.getString would throw.
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }

    /**
     * The message with its {0}, {1} ... filled from args.
     */
    public String getNbaString(String key, Object[] args)
    {
        // MessageFormat treats single quotes as escapes, so a quote in a message must be doubled
        // to appear.
        return MessageFormat.format(getString(key), args);
    }
}
