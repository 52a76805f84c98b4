/*
 * Stand-in for the host's utilities: the interfaces list is read from
 * ${server.home}/conf/interfaces.conf (empty when there is none).
 */
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class NmsUtil
{
    public static Properties loadInterfacesList()
    {
        Properties props = new Properties();
        File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "interfaces.conf");
        if (conf.exists()) {
            try (InputStream in = new FileInputStream(conf)) {
                props.load(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return props;
    }

    /**
     * The host's edition: by default a standalone flow collector, none of the host's other
     * editions.
     */
    public static boolean isNetFlow = true;
    public static boolean isOPM = false;
    public static boolean isOPMPLUS = false;
    public static boolean isOPMProbe = false;

    /**
     * The host's role in a distributed setup; 0, a standalone server (1 is a server that collects
     * no flows itself).
     */
    public static int getServerRole()
    {
        return 0;
    }
}
