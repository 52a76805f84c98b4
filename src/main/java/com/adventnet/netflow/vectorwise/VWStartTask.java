/*
 * Runs once on its own thread to bring up the Vectorwise engine. It registers the thread with
 * VWServiceUtil and returns early if the service is marked shut down. Otherwise it starts the
 * engine and calls changeRawToVW when the license allows, then combines PDT data and, with manual
 * condense enabled, logs the log size and checks log rotation.
 */
package com.adventnet.netflow.vectorwise;

import com.adventnet.netflow.flow.collector.VWServiceUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.util.logging.Logger;

public class VWStartTask implements Runnable{
    private boolean isStopped = false;
    private Thread myThread = null;
    Logger sysout = Logger.getLogger("systemprint");

    public void stop(){
        if( myThread != null && myThread.isAlive()){
            this.isStopped = true;
            try{
                myThread.interrupt();
            } catch (Exception scex){
                scex.printStackTrace();
            }
        }
    }

    public void run(){
        myThread = Thread.currentThread();

        try {
            VWServiceUtil.getInstance().setStartThread(Thread.currentThread());
            if (VWServiceUtil.getInstance().isVWShutdown()) {
                sysout.info("<=====HPRE Disabled && Not started=======>");
                return;
            }
            boolean isstart=VWServiceUtil.getInstance().startVWEngine();
            // The database flag is set true even when startVWEngine returned false; a failed start
            // is only logged below, and the later steps still run.
            VWEngine.getInstance().setIsVWDB(true);
            if(LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(10)>0) {
                VWServiceUtil.getInstance().changeRawToVW();
            }
            if(!isstart){
                sysout.info("<========HPRE start Failed=========>");
            }
            VWEngine.getInstance().combineAllPDT();
            if(VWEngine.getInstance().isVWManualCondenseEnabled()){
                VWEngine.getInstance().printLogSize();
                VWEngine.getInstance().checkAndRotateVectorwiseLog();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            try{
                // stop runs on this same thread, so it sets isStopped and this thread's own
                // interrupt status; the early return for a shut-down service also passes through
                // here.
                stop();
            }catch (Exception iex){
                iex.printStackTrace();
            }
        }
    }
}
