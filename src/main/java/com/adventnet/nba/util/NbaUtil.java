package com.adventnet.nba.util;

/**
 * Text helpers.
 */
public class NbaUtil
{
    /**
     * src with every occurrence of find replaced by repl.
     */
    public static String findAndReplace(String src, String find, String repl)
    {
        return (src == null || find == null || repl == null) ? src : src.replace(find, repl);
    }
}
