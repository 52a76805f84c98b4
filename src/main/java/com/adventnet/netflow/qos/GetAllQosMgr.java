/*
 * Counts finished discoveries and wakes every thread waiting on this object after each one.
 */
package com.adventnet.netflow.qos;

/*
* Told by each GetAllQos it started when that discovery has ended
*/

public class GetAllQosMgr
{
    private long completedCount = 0;

    public synchronized void update()
    {
        completedCount++;
        notifyAll();
    }
}
