package com.adventnet.netflow.flow.util;

import com.adventnet.netflow.flow.packets.Flow;

import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds LinkTops per ten-minute interval, with one map per interval keyed by link ID.
 */
public class TRHandler
{

	private static TRHandler handler = null;
	private static ConcurrentHashMap topHash = null;
	private static long counter = 0;

	 
	/**
	 * Create the singleton Instance of {@link TRHandler} and {@link ConcurrentHashMap}.
	 * @return the singleton handler
	 */
	public static synchronized TRHandler getHandlerInstance() {
		// topHash is created along with the handler. getTopHash and cleanHash work on it, so
		// getHandlerInstance must run first.
		if(handler == null) {
			handler = new TRHandler();
			topHash = new ConcurrentHashMap();
		}
		return handler;
	}
	
	private final Lock mapLock = new ReentrantLock();
	private final Lock linkTopsLock = new ReentrantLock();
	/**
	 * Returns the LinkTops instance of {@link LinkTops}.
	 * @param linkID
	 * @param isGrp
	 * @param fl
	 * @param isAs
	 * @return lt
	 */
	public LinkTops getLinkTops(Long linkID, boolean isGrp, Flow fl, boolean isAs)
	{
		return getLinkTops(linkID,isGrp,fl,isAs,false);
	}
	
	/**
	 * Returns the LinkTops instance of {@link LinkTops}.
	 * @param linkID
	 * @param isGrp
	 * @param fl
	 * @param isAs
	 * @param isWLC
	 * @return lt
	 */
	public LinkTops getLinkTops(Long linkID,boolean isGrp, Flow fl,boolean isAs, boolean isWLC)
	{
		LinkTops lt = null;
		
		ConcurrentHashMap linkTopHash = null;
		
		// Floors to a ten-minute boundary in ms, e.g. 12:34:56 becomes 12:30:00.
		long tenMinIntrvl = (fl.getFlowTime()/600000L)*600000L;
		linkTopHash = (ConcurrentHashMap) topHash.get(tenMinIntrvl);
		if (linkTopHash == null)
		{
			try {
				mapLock.lock();
				// Read again under the lock so that two threads never create separate maps for one
				// interval.
				linkTopHash = (ConcurrentHashMap) topHash.get(tenMinIntrvl);
				if (linkTopHash == null)
				{
					linkTopHash = new ConcurrentHashMap();
					long sysTime = (System.currentTimeMillis()/600000L)*600000L;
					// accept intervals from 19 minutes before up to 10 minutes after the current interval
					if(tenMinIntrvl <= sysTime+600000L && tenMinIntrvl >= sysTime-1140000L)
					{
						topHash.put(tenMinIntrvl, linkTopHash);
					} 
					else {
						/*
						 * Flow entry may have come with an out-of-range timestamp, so the current time is used instead
						 */
						fl.updateFlowTime(System.currentTimeMillis());
						tenMinIntrvl = (fl.getFlowTime()/600000L)*600000L;//Calculate tenMinIntrvl as Flow time is changed
						linkTopHash = (ConcurrentHashMap) topHash.get(tenMinIntrvl);
						if(linkTopHash==null)
						{
							linkTopHash = new ConcurrentHashMap();
							topHash.put(tenMinIntrvl, linkTopHash);
						}
						
					}
					
				}
				
			} finally {
				mapLock.unlock();
			}
			
		}
		
		lt = (LinkTops) linkTopHash.get(linkID);
		if(lt == null){
			linkTopsLock.lock();
			try{
				lt = (LinkTops) linkTopHash.get(linkID);
				// If cleanHash removed the interval after the lookup above, the entry goes into the
				// map now registered for it, so the entries already dumped are not written again.
				if(lt == null && topHash.get(tenMinIntrvl) != linkTopHash)
				{
					mapLock.lock();
					try {
						linkTopHash = (ConcurrentHashMap) topHash.computeIfAbsent(tenMinIntrvl, k -> new ConcurrentHashMap());
					} finally {
						mapLock.unlock();
					}
					lt = (LinkTops) linkTopHash.get(linkID);
				}
				if(lt == null)
				{
					lt = new LinkTops(tenMinIntrvl,isWLC);
					lt.setIsGrp(isGrp);
					lt.setIsAs(isAs);
					if(isAs){
						// Only AS entries get a router ID.
						lt.setRouterId(NetFlowCacheMgr.getSingletonInstance().getRouterID(linkID));
					}
					linkTopHash.put(linkID,lt);
					if(!isAs)
					{
						FlowLogger.updateFileMap(linkID,isGrp);
					}
					counter ++;
						
				}
			
			}finally {
				linkTopsLock.unlock();
			}
		}
		
		return lt;
	}

	/**
	 * Clean Hash entries after the interval
	 *
	 */
	public void cleanHash(long flowtime)
	{
		System.out.println("Clean time="+new Timestamp(flowtime));
		// flowtime must be the exact boundary key, or nothing is removed. The counter is reset
		// either way.
		if(topHash.containsKey(flowtime))
		{
			topHash.remove(flowtime);
			System.out.println("topHash entry removed at "+new Date(flowtime)+" Top hash size="+topHash.size());
		}
		counter=0;
	}
	
	/**
	 * Returns the top hash values.
	 * @param flowdumptime
	 * @return the entries of the given interval, or null if there are none
	 */
	public ConcurrentHashMap getTopHash(long flowdumptime)
	{
		if(topHash.containsKey(flowdumptime))
		{
			return (ConcurrentHashMap)topHash.get(flowdumptime);
		}
		return null;
	}

	/**
	 * Returns the all topHash values.
	 * @return the whole top hash
	 */
	public ConcurrentHashMap getTopHash()
	{
		// Returns the live map, so changes made through it affect every user.
		return topHash;
	}


}
