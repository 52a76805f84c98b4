/*
 * Singleton with two file-name helpers: the agent id at the front of a data file's name, and the
 * text after its last dot.
 */
package com.adventnet.dpi.util;

import java.io.File;

/**
 * Helpers for the DPI agents' data files, named <agent id>_<anything>.<extension>.
 */
public class DPIUtil
{
    private static DPIUtil dpiUtil = null;

    public static synchronized DPIUtil getInstance()
    {
        if (dpiUtil == null) {
            dpiUtil = new DPIUtil();
        }
        return dpiUtil;
    }

    /**
     * The agent id a data file was written for; -1 when the name has none.
     */
    public long parseFileName(String path)
    {
        String name = new File(path).getName();
        try {
            // The name is cut at every underscore and dot and the first piece parsed: 12_flows.dat
            // gives 12, report.csv gives -1.
            return Long.parseLong(name.split("[_.]")[0]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getFileExtension(String name)
    {
        int dot = name.lastIndexOf('.');
        // a.b.csv gives csv; a name without a dot gives empty text.
        return dot == -1 ? "" : name.substring(dot + 1);
    }
}
