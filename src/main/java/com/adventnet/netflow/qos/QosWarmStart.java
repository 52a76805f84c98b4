/*
 * Runs discovery for one router at a time, waiting on its GetAllQos until the completed field is
 * no longer 1 or five minutes pass.
 */
package com.adventnet.netflow.qos;

import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.Router;

import java.util.logging.Logger;

/**
 * At a start, discovers anew the QoS policies of each known router that has SNMP settings, one
 * after another.
 */
public class QosWarmStart implements Runnable
{
	private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");

	public void run()
	{
		GetAllQosMgr mgr = new GetAllQosMgr();
		for (Router router : NetFlowUtil.getInstance().getRouterHash().values()) {
			if (router.community == null) {
				continue;
			}
			GetAllQos qos = new GetAllQos(router, mgr, false);
			long end = System.currentTimeMillis() + 300000L;
			synchronized (qos) {
				qos.collectData();
				try {
					while (qos.completed == 1 && System.currentTimeMillis() < end) {
						// Each one-second wait rechecks the state and the deadline, so a missed
						// notify costs at most a second.
						qos.wait(1000);
					}
				} catch (InterruptedException e) {
					// An interrupt ends the run, and the later routers are not discovered.
					return;
				}
			}
			nfLogger.info("QoS warm start: router " + router.ipAddress + " done, status " + qos.completed);
		}
	}
}
