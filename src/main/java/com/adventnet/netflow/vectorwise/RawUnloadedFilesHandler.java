/*
 * Keeps one process-wide handler that, when the NFA.moveRawUnloadedFiles system property is true,
 * moves files passed to moveFile into NFA_Raw_UnloadedFiles under server.home. The constructor
 * creates that directory, seeds fileCount from the entries already in it and reads the limit, so
 * the count carries over restarts. moveFile checks the flag, the limit and the source before
 * renaming.
 */
package com.adventnet.netflow.vectorwise;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Moves raw files that were not loaded into a separate directory (NFA_Raw_UnloadedFiles) instead of losing them,
 * up to a configurable maximum number of files.
 */
public class RawUnloadedFilesHandler {
    private static RawUnloadedFilesHandler unloadedFilesHandler = null;
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");

    //Configurables
    private String unloadedDirStr = null; //where the unloaded raw files are moved to
    private File unloadedDir = null;
    private long fileCount = 0; //how many files in the directory so far
    private long maxFileCount = 0; //max allowed count of files
    private long defaultMaxFileCount = 10; // if max file count not passed via sysProp, default is 10
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    private boolean moveRawUnloadedFiles = false;

    /**
     * The second null check inside the lock stops two threads that both saw null from building two
     * instances.
     */
    public static RawUnloadedFilesHandler getInstance() {
        if(unloadedFilesHandler != null) {
            return unloadedFilesHandler;
        }
        synchronized (RawUnloadedFilesHandler.class) {
            if(unloadedFilesHandler == null) {
                unloadedFilesHandler = new RawUnloadedFilesHandler();
            }
        }
        return unloadedFilesHandler;
    }


    private RawUnloadedFilesHandler() {
        moveRawUnloadedFiles = Boolean.parseBoolean(System.getProperty("NFA.moveRawUnloadedFiles")); // by default its false
        unloadedDirStr = System.getProperty("server.home") + File.separator + "NFAFiles"+File.separator+"NFA_Raw_UnloadedFiles" +File.separator;

        unloadedDir = new File(unloadedDirStr);
        if(!unloadedDir.exists()) {
            unloadedDir.mkdirs();
        }
        // listFiles gives null if the directory cannot be read, which leaves fileCount at 0;
        // subdirectories count as entries too.
        File loadedFilesArr[] = unloadedDir.listFiles();
        if(loadedFilesArr != null) {
            fileCount = loadedFilesArr.length;
        }
        maxFileCount = getMaxFileCountSysProp();
        nfLogger.log(Level.INFO, "RawUnloadedFilesHandler moveRawUnloadedFiles-{0} directroy-{1}, fileCount-{2}, MaxFileCount-{3}",
                    new Object[]{moveRawUnloadedFiles, unloadedDirStr, fileCount, maxFileCount});
    }

    /**
     * isNumeric accepts only digits, so a value such as -5 or 2.5 falls back to 10; a digit string
     * too large for a long makes parseLong throw, and the catch also returns 10.
     */
    private long getMaxFileCountSysProp() {
        try {
            String cntStr = System.getProperty("NFARawUnloadedMaxFileCnt");
            if(cntStr == null || ! StringUtils.isNumeric(cntStr)) {
                return defaultMaxFileCount;
            }
            return Long.parseLong(cntStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultMaxFileCount;
    }


    public boolean moveFile(File srcFile) {
        if(!moveRawUnloadedFiles) {
            return false; // flag not set
        }
        // The test is strictly greater-than: with the limit 10 and 10 files present, one more file
        // is still moved, after which moves are refused.
        if(fileCount > maxFileCount) {
            nfLogger.log(Level.FINER, "RawUnloadedFilesHandler - fileCount {0} exceeded maxFileCount {1}, skipping file move {2}",
                    new Object[]{fileCount, maxFileCount, srcFile.getAbsolutePath()});
            return false;
        }
        if(!srcFile.exists() || !srcFile.isFile()) {
            nfLogger.log(Level.INFO, "RawUnloadedFilesHandler - source file {0} doesn't exist, can't move", srcFile.getAbsolutePath());
            return false;
        }
        //srcFile --> from old dir
        //dstFile --> to new dir (NFA_Raw_UnloadedFiles)
        try {
            // Prefixing the current time as yyyyMMddHHmmss keeps the same source name, moved in
            // different seconds, from colliding.
            File dstFile = new File(unloadedDir, sdf.format(new Date(System.currentTimeMillis())) + "_" + srcFile.getName());
            nfLogger.log(Level.INFO, "RawUnloadedFilesHandler - Going to rename file {0} to {1}", new Object[]{srcFile.getAbsolutePath(), dstFile.getAbsolutePath()}
            );
            // renameTo signals failure only through its return value, so fileCount grows only when
            // the file really moved.
            boolean renamed = srcFile.renameTo(dstFile);
            if(renamed) {
                fileCount++; //increment count
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
