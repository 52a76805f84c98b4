/*
 * Tracks interfaces waiting to be polled in threadQueue, keyed by interface with the configured
 * polling time in minutes. Each addition calls handOver, which gives the interface to the poller
 * for its interval. Before run creates the pollers there is no poller to hand to, so entries only
 * wait. run creates both pollers, reloads the queue so every collected interface is handed over,
 * and then starts them as daemon threads. handedOver records which poller each interface went to,
 * so repeated loads do not hand the same interface again.
 */
package com.adventnet.netflow.cloudflow.vpc.collectors;

import com.adventnet.netflow.cloudflow.vpc.beans.AwsCredentialsBean;
import com.adventnet.netflow.cloudflow.vpc.beans.NWInterfaceBean;
import com.adventnet.netflow.cloudflow.vpc.utils.CloudFlowUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The interfaces whose flow logs are polled, each with its polling time in minutes, and the two
 * pollers, one polling every minute and one every ten minutes, that run() starts.
 */
public class CloudFlowCollector
{
    private static CloudFlowCollector collector = null;
    /**
     * The values are minutes as configured on the credential. Only the value 1 selects the
     * one-minute poller.
     */
    private final ConcurrentHashMap<Long, Long> threadQueue = new ConcurrentHashMap<Long, Long>();
    /**
     * Polling time in milliseconds to its poller, once started.
     */
    private final ConcurrentHashMap<Long, CloudFlowThread> pollers = new ConcurrentHashMap<Long, CloudFlowThread>();
    /**
     * Interface to the polling time in milliseconds of the poller it was handed to.
     */
    private final ConcurrentHashMap<Long, Long> handedOver = new ConcurrentHashMap<Long, Long>();

    public static synchronized CloudFlowCollector getInstance()
    {
        if (collector == null) {
            collector = new CloudFlowCollector();
        }
        return collector;
    }

    public void addToThreadQueue(Long interfaceID, long pollingTime)
    {
        threadQueue.put(interfaceID, pollingTime);
        handOver();
    }

    /**
     * The queue again from the collected interfaces (state 0) and their credentials' polling
     * times.
     */
    public void loadInterfaceList()
    {
        // Clearing first drops interfaces that are no longer collected from the queue. handedOver
        // is not cleared, so interfaces already given to a poller are not given again.
        threadQueue.clear();
        for (Object o : CloudFlowUtil.getInstance().getInterfaceList().values()) {
            NWInterfaceBean bean = (NWInterfaceBean) o;
            AwsCredentialsBean cred = (AwsCredentialsBean) CloudFlowUtil.getInstance().getAwsCredLists().get(bean.getCredID());
            // The null check comes before the unboxing comparison, so an interface with no state
            // is skipped rather than throwing. The same applies to one whose credential is
            // missing.
            if (bean.getState() != null && bean.getState() == 0 && cred != null) {
                addToThreadQueue(bean.getInterfaceID(), cred.getPollingTime());
            }
        }
    }

    /**
     * Starts the pollers with the collected interfaces, and returns.
     */
    public synchronized void run()
    {
        // A second call returns here, so no extra pollers or threads are created.
        if (!pollers.isEmpty()) {
            return;
        }
        // The pollers are registered before loadInterfaceList, so each handOver it triggers finds
        // them. Threads start only once every interface has been handed over.
        pollers.put(60000L, new CloudFlowThread(60000L));
        pollers.put(600000L, new CloudFlowThread(600000L));
        loadInterfaceList();
        for (Map.Entry<Long, CloudFlowThread> poller : pollers.entrySet()) {
            Thread thread = new Thread(poller.getValue(), "CloudFlowThread-" + poller.getKey());
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Gives each queued interface to the poller of its polling time (1 minute, else 10 minutes),
     * once the pollers run.
     */
    private synchronized void handOver()
    {
        for (Map.Entry<Long, Long> e : threadQueue.entrySet()) {
            // Any time other than 1 minute goes to the ten-minute poller. For example, 5 maps to
            // 600000.
            Long pollingTime = e.getValue() == 1 ? 60000L : 600000L;
            CloudFlowThread poller = pollers.get(pollingTime);
            // Skips interfaces already given to this poller. An interface whose polling time
            // changes is handed to the other poller.
            if (poller != null && !pollingTime.equals(handedOver.get(e.getKey()))) {
                poller.setInterfaceId(e.getKey(), 0L);
                handedOver.put(e.getKey(), pollingTime);
            }
        }
    }
}
