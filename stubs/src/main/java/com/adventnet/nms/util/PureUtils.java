/* Stand-in for the host's install root: server.home, ending with a separator. */
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils
{
    public static String rootDir = System.getProperty("server.home", ".") + File.separator;
}
