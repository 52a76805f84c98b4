/*
 * Attaches a rotating file handler to the logger named after this class the first time getInstance
 * is called, and stops that logger's records from also reaching its parent handlers.
 */
package com.adventnet.netflow.migration;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The data-migration tool's log: the records of the logger named after this class go to
 * logs/DataMigration.log under server.home (the working folder when it is unset), not to the
 * console, which shows the tool's own messages.
 */
public class StatusLogger
{
    private static StatusLogger statusLogger = null;

    private StatusLogger()
    {
        Logger logger = Logger.getLogger(StatusLogger.class.getName());
        File logDir = new File(System.getProperty("server.home", "."), "logs");
        logDir.mkdirs();
        try {
            // %g is the generation number, so two files of up to 10,000,000 bytes each rotate, and
            // append mode keeps the lines of earlier runs.
            FileHandler handler = new FileHandler(new File(logDir, "DataMigration%g.log").getPath(), 10000000, 2, true);
            handler.setFormatter(new SimpleFormatter());
            logger.addHandler(handler);
            logger.setUseParentHandlers(false);
        } catch (Exception e) {
            // If the handler cannot be opened, parent handlers stay on, so the records still go to
            // them.
            logger.log(Level.WARNING, "Unable to open the migration log under " + logDir, e);
        }
    }

    public static synchronized StatusLogger getInstance()
    {
        if (statusLogger == null) {
            statusLogger = new StatusLogger();
        }
        return statusLogger;
    }
}
