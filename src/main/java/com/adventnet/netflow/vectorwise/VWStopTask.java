/*
 * Runs once on its own thread to take the Vectorwise engine down, in the reverse order of the
 * start task. It registers the thread with VWServiceUtil and calls changeRawToDefault when the
 * license allows. It then clears VWEngine's database flag and stops the engine.
 */
package com.adventnet.netflow.vectorwise;

import com.adventnet.netflow.flow.collector.VWServiceUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

public class VWStopTask implements Runnable {
    private boolean isStopped = false;
    private Thread myThread = null;

    public void stop() {
        if (myThread != null && myThread.isAlive()) {
            this.isStopped = true;
            try {
                myThread.interrupt();
            } catch (Exception scex) {}
        }
    }

    public void run(){
        myThread = Thread.currentThread();
        try{
            VWServiceUtil.getInstance().setStopThread(Thread.currentThread());
            if(LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(10)>0) {
                VWServiceUtil.getInstance().changeRawToDefault();
            }

            VWEngine.getInstance().setIsVWDB(false);
            VWServiceUtil.getInstance().stopVWEngine();
        }catch (Exception ex){
            ex.printStackTrace();
        }finally{
            try{
                // As in the start task, stop interrupts the running thread itself, and any
                // exception it throws is dropped.
                stop();
            }catch (Exception iex){}
        }
    }
}
