/* Stand-in for the host's database settings parser: the url and username keys of the file. */
package com.adventnet.opm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class DBParamsParser
{
    private final Properties props = new Properties();

    private DBParamsParser(File conf) throws Exception
    {
        try (InputStream in = new FileInputStream(conf)) {
            props.load(in);
        }
    }

    public static DBParamsParser getInstance(File conf) throws Exception
    {
        return new DBParamsParser(conf);
    }

    public String getUserName()
    {
        return props.getProperty("username");
    }

    public String getURL()
    {
        return props.getProperty("url");
    }
}
