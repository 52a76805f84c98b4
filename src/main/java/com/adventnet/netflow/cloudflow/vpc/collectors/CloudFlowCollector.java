package com.adventnet.netflow.cloudflow.vpc.collectors;

import com.adventnet.netflow.cloudflow.vpc.beans.AwsCredentialsBean;
import com.adventnet.netflow.cloudflow.vpc.beans.NWInterfaceBean;
import com.adventnet.netflow.cloudflow.vpc.utils.CloudFlowUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The interfaces whose flow logs are polled, each with its polling time in minutes.
 */
public class CloudFlowCollector
{
    private static CloudFlowCollector collector = null;
    private final ConcurrentHashMap<Long, Long> threadQueue = new ConcurrentHashMap<Long, Long>();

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
    }

    /**
     * The queue again from the collected interfaces (state 0) and their credentials' polling
     * times.
     */
    public void loadInterfaceList()
    {
        threadQueue.clear();
        for (Object o : CloudFlowUtil.getInstance().getInterfaceList().values()) {
            NWInterfaceBean bean = (NWInterfaceBean) o;
            AwsCredentialsBean cred = (AwsCredentialsBean) CloudFlowUtil.getInstance().getAwsCredLists().get(bean.getCredID());
            if (bean.getState() != null && bean.getState() == 0 && cred != null) {
                addToThreadQueue(bean.getInterfaceID(), cred.getPollingTime());
            }
        }
    }
}
