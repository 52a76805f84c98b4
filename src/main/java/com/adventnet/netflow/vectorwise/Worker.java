/*
 * Thread that reads a child process's standard output and then its error stream through
 * VWEngine.printProcess, then stores the exit code for getExitValue.
 */
package com.adventnet.netflow.vectorwise;

/**
 * Support for monitoring the internally run processes
 */
class Worker extends Thread {

    private final Process process;
    /**
     * Stays null until the process ends, and also when reading or waiting throws.
     */
    private Long exit = null;
    private static VWEngineLogger vwLogger = VWEngineLogger.getInstance();

    Worker(final Process process) {
        this.process = process;
    }

    public Long getExitValue() {
			return exit;
    }

    @Override
    public void run() {
			try {
				//printProcess loads the inputStream
				VWEngine.printProcess(process.getInputStream());
				VWEngine.printProcess(process.getErrorStream());
				exit = Long.valueOf(process.waitFor());
			} catch (Exception ignore) {
				vwLogger.write("RawDump Interruped :" + ignore.getMessage());
			}
    }
}
