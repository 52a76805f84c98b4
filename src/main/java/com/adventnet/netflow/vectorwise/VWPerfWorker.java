package com.adventnet.netflow.vectorwise;

import java.util.logging.Logger;

class VWPerfWorker extends Thread {
    private final Process process;
    /**
     * Remains null if the process has not finished or an exception cut the wait short.
     */
    private Long exit = null;
    private static final Logger VWPERFLOGGER = Logger.getLogger("com.adventnet.netflow.VectorwisePerf");

    VWPerfWorker(Process process) {
        this.process = process;
    }

    public Long getExitValue() {
        return this.exit;
    }

    @Override
    public void run() {
        try {
            // Both streams are drained by threads that vwperfPrintProcess starts; the worker waits
            // only for the exit code.
            VWEngine.vwperfPrintProcess(process.getInputStream());
            VWEngine.vwperfPrintProcess(process.getErrorStream());
            this.exit = (long)process.waitFor();
        } catch (Exception ignore) {
            VWPERFLOGGER.info("VWPerf Interruped :"+ignore.getMessage());
        }
    }
}
