/*
 * Decodes NetFlow version 5 export datagrams from one router at a time and turns each flow record
 * into traffic counters. process checks the header and the exact datagram length, reads the header
 * times and sampling field, then walks the fixed-size records: it resolves interfaces, drops
 * records by interface state and filters, and scales counts by the sampling rate. Each surviving
 * flow goes to flowSpliting, which spreads its bytes and packets over one-minute and ten-minute
 * buckets. It feeds them through addOneMinData and addTenMinData into LinkTops for interfaces, IP
 * groups and AS numbers, the raw-data writer, the NBA session and alert lookup. The instance is
 * reused: reinitPacket loads the next datagram before process, and the holder, conversation array
 * and ID sets carry over between flows.
 */
package com.adventnet.netflow.flow.packets;

import com.adventnet.nba.data.Record;
import com.adventnet.nba.engine.NbaEngine;
import com.adventnet.nba.engine.NbaSession;
import com.adventnet.nba.engine.Translator;
import com.adventnet.netflow.alerting.AlertFilterCatalog;
import com.adventnet.netflow.flow.util.AlertGroupManager;
import com.adventnet.netflow.flow.util.FlowHolder;
import com.adventnet.netflow.flow.util.LinkTops;
import com.adventnet.netflow.flow.util.NFDataWriter;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.flow.util.NetFlowWriter;
import com.adventnet.netflow.flow.util.RawDump;
import com.adventnet.netflow.flow.util.TRHandler;
import com.adventnet.netflow.ipgrp.IpGroupApi;
import com.adventnet.netflow.smedia.SocialMediaDataHandler;
import com.adventnet.netflow.utils.Util;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Logger;

public class V5_Packet extends AbstractFlowPacket {


    /**
     * One FlowHolder created lazily by getFlowHolder and refilled for every conversation insert;
     * it is then replaced by whatever the conversation lists hand back.
     */
    private FlowHolder removedFlow=null;
    /**
     * Scratch array passed to every conversation-list insert, sized to NetFlowUtil.getTopCount()
     * here and again in reSetConvArry.
     */
    private Object[] convArray=null;
    /**
     * process uses this decoder when the packet's export time is more than ten minutes away from
     * the local clock, and flowsInPacketActual otherwise.
     */
    private V5_Flow_Current flowsInPacketCurrent=new V5_Flow_Current();
    private V5_Flow_Actual flowsInPacketActual=new V5_Flow_Actual();
    /**
     * Header and record sizes are fixed at construction; process uses them to check the datagram
     * length and to step from one record to the next.
     */
    private final long v5_Header_Size;
    private final long v5_Flow_Size;
    /**
     * Header sampling interval, starting at 1; process sets it to 0 when the header's mode bits
     * are clear, which sends the per-record rate lookup to the per-interface map.
     */
    private long sampRt=1;

    /**
     * Fetched anew for the router on each process call; only writeToFile uses it, and only when
     * raw writing is enabled.
     */
    private NFDataWriter nfv5writer=null;
   private TRHandler trHandler;

    private String routerIP;
    private byte buf[];
    private long len;
    /**
     * Only reinitPacket sets this, so an instance made by the constructor alone writes no raw
     * data.
     */
    private boolean isRawEnabled=false;

    private static final Logger NFLOGGER = Logger.getLogger("com.adventnet.netflow.flow.v5packet");
    private static final NetFlowUtil NUTIL = NetFlowUtil.getInstance();

    /**
     * buf is kept by reference and read in place by process; len must be the number of valid bytes
     * in it.
     */
    public V5_Packet(String routerIP, byte[] buf, long len,TRHandler trHandler,long headerSize,long flowSize) {
        this.routerIP = routerIP;
        this.buf = buf;
        this.len = len;
        this.trHandler=trHandler;
        this.v5_Header_Size=headerSize;
        this.v5_Flow_Size=flowSize;
        convArray=new Object[(int)NetFlowUtil.getTopCount()];
       
    }

    /**
     * Points the instance at a new datagram; DatagramPacket.getData returns the packet's own
     * array, so the bytes are not copied and must not change before process runs.
     */
    public void reinitPacket(DatagramPacket p){
        this.routerIP = p.getAddress().getHostAddress();
        this.buf = p.getData();
        this.len = p.getLength();
        isRawEnabled=checkRawEnabled(routerIP);
    }

    /**
     * Packet and flow counters that process adds to and getProccessingDetails reports and zeroes.
     */
    public long flowCnt=0;
    public long templateCnt=0;
    public long totalCnt=0;
    public long packCnt=0;

    public long ctTime=System.currentTimeMillis();
    public void process() {
        try
        {
            // A datagram shorter than the header is reported under error code 1 and nothing is
            // read.
            if(len<v5_Header_Size) {
                NFLOGGER.severe(routerIP+" is sending packets with Incomplete header *");
                NetFlowUtil.getInstance().addToErrorBag(routerIP, 1);
                return;
            }
            // Record count from the two bytes at offset 2; the datagram must hold exactly this
            // many records, so with a 24-byte header and 48-byte records a count of 30 needs len
            // 1464. Padding, truncation or a count of 0 give error code 2.
            long count=Util.to_number(buf, 2, 2);
            if(count<=0||len!=v5_Header_Size+count*v5_Flow_Size){
                NFLOGGER.severe("Receiving corrupted packet "+ len+"/"+count+"/"+(v5_Header_Size+(count*(v5_Flow_Size)))+"  from "+routerIP);
                NetFlowUtil.getInstance().addToErrorBag(routerIP, 2);
                return;
            }

            nfv5writer=NetFlowWriter.getTableWriterInstance(routerIP);

            // Router uptime, export seconds and export nanoseconds, read from offsets 4, 8 and 12.
            long sysUpTime=Util.to_number(buf, 4, 4);
            long unix_secs=Util.to_number(buf, 8, 4);
            long unix_nsecs=Util.to_number(buf, 12, 4);

            // Flow sequence number
            long seqNo=Util.to_number(buf, 16, 4);

            try {
                // Two bytes at offset 22: the top two bits (mask 0xC000) are the sampling mode and
                // the low fourteen bits (mask 0x3FFF) the interval, so 0x4064 gives an interval of
                // 100. Clear mode bits give 0, and an exception leaves the previous value.
                long sRate = Util.to_number(buf, 22, 2);
                long chk = 0xC000;
                long rslt = sRate & chk;

                if (rslt != 0) {
                    long val = 0x3FFF;
                    sampRt = sRate & val;
                } else {
                    sampRt = 0;
                }
            } catch (Exception ex) {
            }

            // Records this packet's sampling value for the router whether it came from the header
            // or was forced to 0.
            NUTIL.populateV5SampMap(routerIP, sampRt);

            // Export time in milliseconds: 1000 seconds plus 500,000,000 nanoseconds gives
            // 1,000,500.
            long pktExportTime  = unix_secs*1000 + unix_nsecs/1000000;
            long time= System.currentTimeMillis();
           
            AbstractV5_Flow flowsInPacket =null;
            // A skew of more than 600,000 ms (ten minutes) from the local clock picks the
            // current-time decoder and marks the router as tainted; otherwise the router is
            // cleared.
            if(Math.abs(time-pktExportTime)>600000L){
               
                flowsInPacket = flowsInPacketCurrent;
                NetFlowWriter.setTainetedRouter(routerIP,Boolean.TRUE);
            }
            else{
                flowsInPacket=flowsInPacketActual;
                NetFlowWriter.setTainetedRouter(routerIP,Boolean.FALSE);
            }
            // Counts every record in the header, including those skipped later by state or
            // filters.
            flowCnt+=count;
            packCnt++;
            // The router's boot instant on the export clock; initFlow receives it with each
            // record's offset.
            long bootTime=pktExportTime - sysUpTime;

            // p is the byte offset of the record: it starts at the header size and advances by one
            // record size. Fields are read at p+12 and p+14 (interface indexes), p+16 (packets),
            // p+20 (octets) and p+40 and p+42 (AS numbers).
            for(int i=0,p=(int)v5_Header_Size;i<count;p=(int)(p+v5_Flow_Size), i++) {
                long input=Util.to_number(buf, p+12, 2);
                long output=Util.to_number(buf, p+14, 2);

                // value[0] and value[1] are the resolved source and destination interface IDs for
                // the two indexes; their states decide whether the record is kept.
                long[] value = NUTIL.getInterfaceID(routerIP,input, output,time,0);
                long srcIfst=NUTIL.getInterfaceState(value[0]);
                long dstIfst=NUTIL.getInterfaceState(value[1]);
                // The record is dropped only when both interfaces have a nonzero state; one
                // interface with state 0 is enough to keep it.
                if(srcIfst!=0&&dstIfst!=0){
                    continue;
                }

                long sRt=1;
                // A positive header interval applies to every record. Otherwise the rate is looked
                // up by source interface ID, and a missing entry means 1.
                if(sampRt<=0)
                  {
                     sRt=NetFlowUtil.ifIDVsSampRtMap.get(value[0])==null?1:NetFlowUtil.ifIDVsSampRtMap.get(value[0]);
                  }
                else
                  {
                    sRt=sampRt;
                  }

                long flowPackets=Util.to_number(buf,p+16, 4);
                long flowVolume=Util.to_number(buf, p+20, 4);

                long srcAS = Util.to_number(buf, p+40, 2);
                long dstAS = Util.to_number(buf, p+42, 2);
                // When AS tracking is on, the record's source and destination AS numbers are
                // written into this array; later stages read asIDs[0] and asIDs[1].
                long[] asIDs = DEFAULT_AS;
                if(NetFlowUtil.getASFlag()) {
                    asIDs[0] = srcAS;
                    asIDs[1] = dstAS;
                }

                // For a source interface listed in opSuppFilter, the interface IDs are resolved
                // again as though the output index were 0, and that result replaces value for the
                // rest of the record.
                if(NetFlowUtil.opSuppFlag){
                    if(NetFlowUtil.opSuppFilter.get(value[0])!=null) {
                        long changedOutIndex=0;
                        value=NUTIL.getInterfaceID(routerIP,input, changedOutIndex,time,0);
                    }
                }

                // The flow is built from the raw record first. Counts are then multiplied by the
                // rate, so 10 packets at rate 100 become 1000, and the scaled values are stored on
                // the flow.
                V5_Flow flow = flowsInPacket.initFlow(routerIP, buf, p, bootTime, value, asIDs);
                flowPackets = flowPackets*sRt;
                flowVolume  = flowVolume*sRt;
                flow.setSamplingRate(sRt);
                flow.updateFlowVal(flowVolume, flowPackets);
                // The ACL, GRE and ESP drops are checked only for records whose output index is 0
                // or when chkEspGreFilter is on. A listed input or output interface on either side
                // removes the record.
                if(output==0||NetFlowUtil.chkEspGreFilter){
                    Long inInf=value[0];
                    Long outInf=value[1];
                    if(NetFlowUtil.aclFlag){
                        if(NetFlowUtil.aclFilter.get(inInf)!=null||NetFlowUtil.aclFilter.get(outInf)!=null) {
                            continue;
                        }
                    }
                    // IP protocol 47 (GRE) is dropped on a greFilter match alone; protocol 50
                    // (ESP) also needs espFlag. Other protocols pass.
                    switch((int)flow.protocol){

                        case 47 :if(NetFlowUtil.greFilter.get(inInf)!=null||NetFlowUtil.greFilter.get(outInf)!=null){
                                flow=null;
                                continue;
                            }

                        break;
                        case 50 :   if( NetFlowUtil.espFlag==true && (NetFlowUtil.espFilter.get(inInf)!=null||NetFlowUtil.espFilter.get(outInf)!=null)){
                                        flow=null;
                                        continue;
                                    }
                        break;

                    }


                }
                flowSpliting(flow, value, flowVolume, flowPackets, srcIfst, dstIfst, asIDs, trHandler);
                flow=null;

                
            }

            NFLOGGER.finest("flowcount = "+count);
            // The flow time reported with the sequence number comes from the decoder's own flow
            // object after the loop, not from a particular record.
            if(count!=0)  NUTIL.incrementFlowsCount(routerIP, seqNo, count,flowsInPacket.getFlowObj().getFlowTime(),false);

        } catch(Exception e) {
            // Any failure in the packet is logged under error code -1; records already passed to
            // flowSpliting keep their counts.
            NFLOGGER.severe(" Exception while adding raw data to DB" + e.getMessage());
            NetFlowUtil.getInstance().addToErrorBag(routerIP, -1);
            e.printStackTrace();
        } 
    }



   /**
    * Splits a flow's scaled volume and packets over time buckets when the span from its start,
    * floored to the minute, to its end lies between one and ten minutes. Flows outside that span
    * are added whole at their flow time.
    */
   public void flowSpliting(V5_Flow flow,long[] value,long flowVolume,
                                        long flowPackets,long srcIfst,long dstIfst,
                                        long[] asIDs,TRHandler trHandler){
       long flowEnd=flow.getFlowTime();
       long flowStart=flow.getActualFlowStartTime();
       // Minute floor of the start: a start at 125,000 floors to 120,000, and an end at 250,000
       // gives endTimeDiff 130,000.
       long floorflowStart=(flowStart/60000)*60000;
       long endTimeDiff=flowEnd-floorflowStart;
       Long[][] totalIPList=getIPGroupDet(flow, value);
       LinkTops srcLinkTops=null;
       LinkTops dstLinkTops=null;
       boolean isNbaIntf = NetFlowUtil.getInstance().isNbaEnabledDevice(value);
      if(endTimeDiff>=60000 && endTimeDiff<=600000 ){
            // Rates are per millisecond, because the times are in ms. flowEnd is above flowStart
            // here: endTimeDiff is at least 60,000 while flowStart minus its floor is under
            // 60,000.
            double flowVolPerSec=(double)flowVolume/(double)(flowEnd-flowStart);
            double flowPktPerSec=(double)flowPackets/(double)(flowEnd-flowStart);
            long tenMinFlrSt=(flowStart/600000)*600000;
            long endTenMinFloor=(System.currentTimeMillis()/600000)*600000;
            // A flow whose ten-minute bucket is more than one bucket after the current one or more
            // than 19 minutes before it is moved to end now, keeping its length. With a current
            // bucket of 6,000,000, starts from 4,860,000 to 6,600,000 are kept.
            if(tenMinFlrSt>(endTenMinFloor+600000)||tenMinFlrSt<(endTenMinFloor-(19*60000))){
                flowStart=System.currentTimeMillis()-(flowEnd-flowStart);
                flowEnd=System.currentTimeMillis();
                floorflowStart=(flowStart/60000)*60000;
                tenMinFlrSt=(flowStart/600000)*600000;
                endTimeDiff=flowEnd-floorflowStart;
            }
            // Recomputed from flowEnd, which may have just been moved, so the two ten-minute
            // floors can be compared.
            endTenMinFloor=(flowEnd/600000)*600000;

            // Under 120,000 ms from the floored start means the flow covers exactly two minute
            // buckets. divVal is the time left in the first one: a start at 125,000 gives 55,000
            // ms.
            if(endTimeDiff<120000){//less than 2 min gap
                double divVal=60000-(flowStart-floorflowStart);
                long tempflowVol=(long)(flowVolPerSec*divVal);
                long tempflowPkt=(long)(flowPktPerSec*divVal);
                long fEndTime=flowStart+(long)divVal;
                // Both parts fall in the same ten-minute bucket, so the whole flow is added to
                // ten-minute data once, at flowEnd, and only the one-minute data is split.
                if(endTenMinFloor==tenMinFlrSt){
                    srcLinkTops=trHandler.getLinkTops(value[0],false,flow,false);
                    dstLinkTops=trHandler.getLinkTops(value[1],false,flow,false);
                    addTenMinData(flow,value,srcLinkTops,dstLinkTops,flowVolume,
                                      flowPackets,flowEnd,totalIPList, srcIfst);
                    flow.actualFlowStTime=flowStart;
                    flow.actualFlowEdTime=fEndTime;
                    // The first slice is stamped at its minute's floor plus 59,000. The second
                    // slice is the total minus the first, so the two slices add up exactly to the
                    // flow.
                    flow.updateFlow(tempflowVol, tempflowPkt,(floorflowStart+59000));
                    addOneMinData(flow,value, asIDs,srcLinkTops,dstLinkTops,
                                     tempflowVol,tempflowPkt,flowStart,totalIPList,isNbaIntf);
                    flowVolume-=tempflowVol;
                    flowPackets-=tempflowPkt;
                    flow.updateFlow(flowVolume,flowPackets,flowEnd);
                    flow.actualFlowStTime=fEndTime;
                    flow.actualFlowEdTime=flowEnd;
                    addOneMinData(flow,value, asIDs,srcLinkTops,dstLinkTops,
                                          flowVolume,flowPackets,flowEnd,totalIPList,isNbaIntf);
                }else{
                    // The parts fall in different ten-minute buckets, so each slice goes to both
                    // one-minute and ten-minute data. LinkTops are looked up again after
                    // updateFlow moves the flow to the second slice, because getLinkTops takes the
                    // flow.
                    flow.updateFlow(tempflowVol, tempflowPkt,(floorflowStart+59000));
                    flow.actualFlowStTime=flowStart;
                    flow.actualFlowEdTime=fEndTime;
                    srcLinkTops=trHandler.getLinkTops(value[0],false,flow,false);
                    dstLinkTops=trHandler.getLinkTops(value[1],false,flow,false);
                    addOneMinData(flow,value,asIDs,srcLinkTops, dstLinkTops,
                            tempflowVol,tempflowPkt,flowStart,totalIPList,isNbaIntf);
                    addTenMinData(flow, value, srcLinkTops, dstLinkTops,
                                tempflowVol, tempflowPkt, flowStart, totalIPList,srcIfst);

                    flowVolume-=tempflowVol;
                    flowPackets-=tempflowPkt;
                    flow.updateFlow(flowVolume,flowPackets,flowEnd);
                    flow.actualFlowStTime=fEndTime;
                    flow.actualFlowEdTime=flowEnd;
                    srcLinkTops=trHandler.getLinkTops(value[0],false,flow,false);
                    dstLinkTops=trHandler.getLinkTops(value[1],false,flow,false);
                    addOneMinData(flow,value, asIDs,srcLinkTops,dstLinkTops,
                                            flowVolume,flowPackets,flowEnd,totalIPList,isNbaIntf);
                    addTenMinData(flow, value, srcLinkTops, dstLinkTops,
                                            flowVolume, flowPackets, flowEnd, totalIPList,srcIfst);

               }//if else tenmin check
            }else{                ///more than 2 min gap

                // Longer flows become a partial first minute, whole minutes and a partial last
                // minute. Start 125,000 and end 250,000 give 55,000 ms, then the minute from
                // 180,000 to 240,000, then 10,000 ms, which adds up to the 125,000 ms length.
                long flrFlEnd=(flowEnd/60000)*60000;
                long lastFlowStTime=0;
                if(endTenMinFloor==tenMinFlrSt){
                    srcLinkTops=trHandler.getLinkTops(value[0],false,flow,false);
                    dstLinkTops=trHandler.getLinkTops(value[1],false,flow,false);
                    addTenMinData(flow,value,srcLinkTops,dstLinkTops,flowVolume,
                                      flowPackets,flowEnd,totalIPList, srcIfst);
                    double divVal=60000-(flowStart-floorflowStart);
                    // Each slice here is rounded on its own, so the slices can differ slightly in
                    // sum from the flow's total.
                    long tempflowVol=Math.round(flowVolPerSec*divVal);
                    long tempflowPkt=Math.round(flowPktPerSec*divVal);
                    long fEndTime=flowStart+(long)divVal;
                    flow.actualFlowStTime=flowStart;
                    flow.actualFlowEdTime=fEndTime;
                    flow.updateFlow(tempflowVol, tempflowPkt, (floorflowStart+59000));
                    addOneMinData(flow,value, asIDs,srcLinkTops,dstLinkTops,
                                                   tempflowVol,tempflowPkt,flowStart,totalIPList,isNbaIntf);

                    tempflowVol=Math.round(flowVolPerSec*60000);
                    tempflowPkt=Math.round(flowPktPerSec*60000);
                    // Runs at least once here, because endTimeDiff of at least 120,000 puts
                    // flrFlEnd at least two minutes past floorflowStart; so lastFlowStTime is set
                    // before the final slice.
                    for(long tempStartTime=floorflowStart+60000;tempStartTime<flrFlEnd;tempStartTime+=60000){
                        flow.updateFlow(tempflowVol, tempflowPkt, (tempStartTime+59000));
                        flow.actualFlowStTime=tempStartTime;
                        long temp=tempStartTime+60000;
                        flow.actualFlowEdTime=temp;
                        lastFlowStTime=temp;
                        addOneMinData(flow,value, asIDs,srcLinkTops,dstLinkTops,
                                          tempflowVol,tempflowPkt,tempStartTime,totalIPList,isNbaIntf);
                     }
                    divVal=flowEnd-flrFlEnd;
                    tempflowVol=Math.round(flowVolPerSec*divVal);
                    tempflowPkt=Math.round(flowPktPerSec*divVal);
                    flow.updateFlow(tempflowVol, tempflowPkt, flowEnd);
                    flow.actualFlowStTime=lastFlowStTime;
                    flow.actualFlowEdTime=flowEnd;
                     addOneMinData(flow,value, asIDs,srcLinkTops,dstLinkTops,
                                                     tempflowVol,tempflowPkt,flowEnd,totalIPList,isNbaIntf);
               }else {                  //endTenMinFloor != tenMinFlrSt

                    // Across a ten-minute boundary, slices up to endTenMinFloor are summed into
                    // tenMinOct and tenMinPkt for the first bucket, then the sums restart for the
                    // second. Start 570,000 and end 700,000 give 30,000 ms, then the minute from
                    // 600,000, then 40,000 ms.
                    double divVal=60000-(flowStart-floorflowStart);
                    long tempflowVol=Math.round(flowVolPerSec*divVal);
                    long tempflowPkt=Math.round(flowPktPerSec*divVal);
                    long fEndTime=flowStart+(long)divVal;
                    flow.actualFlowStTime=flowStart;
                    flow.actualFlowEdTime=fEndTime;
                    flow.updateFlow(tempflowVol, tempflowPkt, (floorflowStart+59000));
                    long tenMinOct=tempflowVol;
                    long tenMinPkt=tempflowPkt;
                    srcLinkTops=trHandler.getLinkTops(value[0],false,flow,false);
                    dstLinkTops=trHandler.getLinkTops(value[1],false,flow,false);
                    addOneMinData(flow,value, asIDs,srcLinkTops,dstLinkTops,
                                                   tempflowVol,tempflowPkt,flowStart,totalIPList,isNbaIntf);

                    tempflowVol=Math.round(flowVolPerSec*60000);
                    tempflowPkt=Math.round(flowPktPerSec*60000);
                    for(long tempStartTime=floorflowStart+60000;tempStartTime<endTenMinFloor;tempStartTime+=60000){
                        flow.updateFlow(tempflowVol, tempflowPkt, (tempStartTime+59000));
                        flow.actualFlowStTime=tempStartTime;
                        long temp=tempStartTime+60000;
                        flow.actualFlowEdTime=temp;
                        lastFlowStTime=temp;
                        tenMinOct+=tempflowVol;
                        tenMinPkt+=tempflowPkt;
                        addOneMinData(flow,value, asIDs,srcLinkTops,dstLinkTops,
                                          tempflowVol,tempflowPkt,tempStartTime,totalIPList,isNbaIntf);
                     }
                    // The first bucket's total is added to ten-minute data at floorflowStart. The
                    // flow is then moved to endTenMinFloor so that the LinkTops fetched next
                    // belong to the later bucket.
                    flow.updateFlow(tenMinOct, tenMinPkt, floorflowStart);
                    addTenMinData(flow, value, srcLinkTops, dstLinkTops,
                                         tenMinOct,tenMinPkt, floorflowStart,totalIPList,srcIfst);
                    tenMinOct=0;
                    tenMinPkt=0;
                    flow.updateFlowTime(endTenMinFloor);
                    srcLinkTops=trHandler.getLinkTops(value[0],false,flow,false);
                    dstLinkTops=trHandler.getLinkTops(value[1],false,flow,false);
                    for(long tempStartTime=endTenMinFloor;tempStartTime<flrFlEnd;tempStartTime+=60000){
                        flow.updateFlow(tempflowVol, tempflowPkt, (tempStartTime+59000));
                        flow.actualFlowStTime=tempStartTime;
                        long temp=tempStartTime+60000;
                        flow.actualFlowEdTime=temp;
                        lastFlowStTime=temp;
                        tenMinOct+=tempflowVol;
                        tenMinPkt+=tempflowPkt;
                        addOneMinData(flow,value, asIDs,srcLinkTops,dstLinkTops,
                                          tempflowVol,tempflowPkt,tempStartTime,totalIPList,isNbaIntf);
                     }
                    divVal=flowEnd-flrFlEnd;
                    tempflowVol=Math.round(flowVolPerSec*divVal);
                    tempflowPkt=Math.round(flowPktPerSec*divVal);
                    tenMinOct+=tempflowVol;
                    tenMinPkt+=tempflowPkt;
                    flow.updateFlow(tempflowVol, tempflowPkt, flowEnd);
                    flow.actualFlowStTime=lastFlowStTime;
                    flow.actualFlowEdTime=flowEnd;
                    addOneMinData(flow,value, asIDs,srcLinkTops,dstLinkTops,
                                                     tempflowVol,tempflowPkt,flowEnd,totalIPList,isNbaIntf);
                     // The second bucket's total, including the last partial minute, is added to
                     // ten-minute data at flowEnd.
                     flow.updateFlow(tenMinOct, tenMinPkt, flowEnd);
                     addTenMinData(flow, value, srcLinkTops, dstLinkTops,
                                         tenMinOct,tenMinPkt, flowEnd,totalIPList,srcIfst);
                }

            }
      }else {
            // Flows shorter than a minute past the floored start, or longer than ten minutes, are
            // added whole to both one-minute and ten-minute data at the flow's own time.
            srcLinkTops=trHandler.getLinkTops(value[0],false,flow,false);
            dstLinkTops=trHandler.getLinkTops(value[1],false,flow,false);
            addOneMinData(flow,value, asIDs,srcLinkTops,dstLinkTops,
                                          flowVolume,flowPackets,flow.getFlowTime(),totalIPList,isNbaIntf);
            addTenMinData(flow, value, srcLinkTops, dstLinkTops,
                                                      flowVolume,flowPackets, flow.getFlowTime(),totalIPList,srcIfst);
        }
   }
    /**
     * Formats the flow into the shared custStrBuilder and saves it through the router's writer,
     * only when raw writing is on. Returns false when an exception occurs.
     */
    private boolean writeToFile(V5_Flow flow){
        try{
            if(isRawEnabled){
                custStrBuilder.clear();
                NetFlowUtil.getInstance().getFSInstance().getFlowString(flow, custStrBuilder);
                custStrBuilder.setFlowTime(flow.getFlowTime());
                nfv5writer.save(custStrBuilder);
            }
            return true;
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns flowCnt, templateCnt, totalCnt and packCnt in that order and zeroes them, so each
     * call covers the time since the previous call.
     */
    public ArrayList getProccessingDetails(){
        ArrayList det=new ArrayList();
        det.add(flowCnt);
        det.add(templateCnt);
        det.add(totalCnt);
        det.add(packCnt);
        flowCnt=0;
        templateCnt=0;
        totalCnt=0;
        packCnt=0;
        return det;
    }

    /**
     * After the first call, each call returns the same object with new values, overwriting what an
     * earlier caller was given.
     */
    private FlowHolder getFlowHolder(long flowVolume,Object flow){
        if(removedFlow==null){
            removedFlow=new FlowHolder(flowVolume,flow);
        }else{
            removedFlow.setHolderVal(flowVolume, flow);
        }
        return removedFlow;
    }

    /**
     * Adds one time slice to the interface counters, IP-group counters and AS counters. It also
     * writes the raw record, feeds the NBA session and checks alerts. It runs once per slice, so
     * the static RawDump counters count a split flow once for each slice.
     */
    public void addOneMinData(V5_Flow flow, long[] value, long[] asIDs, LinkTops srcLinkTops, LinkTops dstLinkTops, long flowVolume, long flowPackets, long flowTime, Long[][] totalIPList,boolean isNbaIntf) {
        try{
            // The destination interface gets the destination counts and the source interface the
            // source counts.
            dstLinkTops.addToDstOctetCount(flowVolume, flowPackets, flowTime);
            srcLinkTops.addToSrcOctetCount(flowVolume, flowPackets, flowTime);
            RawDump.flow_count++;
            RawDump.flow_count1++;
            writeToFile(flow);
            NbaSession sess = NbaEngine.getInstance().getSession(NetFlowUtil.nbaSessionName);

            // The flow reaches the NBA engine only when a session with the configured name exists
            // and the interfaces are NBA-enabled; only the first translated record is sent.
            if(sess != null && isNbaIntf)
            {
                Record[] record = Translator.getInstance().translate(flow, null);
                if(record!=null && record.length>0){
                    sess.input(record[0]);
                }
            }
            if (totalIPList != null) {
                LinkTops srcGrpTops = null;
                LinkTops dstGrpTops = null;
                Long[] srcIPIds = totalIPList[0];
                Long[] dstIPIds = totalIPList[1];
                // Source IP groups are credited through addToDstOctetCount and destination groups
                // through addToSrcOctetCount, the mirror of the interface calls above.
                if (srcIPIds != null) {
                    for (int i = 0; i < srcIPIds.length; i++) {
                        Long srcGrpID = srcIPIds[i];
                        if (srcGrpID != null) {
                            srcGrpTops = trHandler.getLinkTops(srcGrpID, true,flow,false);
                            srcGrpTops.addToDstOctetCount(flowVolume, flowPackets, flowTime);
                        }
                    }

                }
                if (dstIPIds != null) {
                    for (int i = 0; i < dstIPIds.length; i++) {
                        Long grpID = dstIPIds[i];
                        if (grpID != null) {
                            dstGrpTops = trHandler.getLinkTops(grpID, true,flow,false);
                            dstGrpTops.addToSrcOctetCount(flowVolume, flowPackets, flowTime);
                        }
                    }
                }
                srcGrpTops = null;
                dstGrpTops = null;
                srcIPIds = null;
                dstIPIds = null;
            }
            
            // The alert lookup has its own try block, so a failure there is printed and AS
            // counting still runs.
            try{
            Long[] lookupID = AlertFilterCatalog.rses.lookupForAlert(flow.getSrcAddr(),
                            flow.getDstAddr(), false, flow.getSrcPort(), flow.getDstPort(),
                            flow.getInIf(), flow.getOutIf(), flow.getProto(), flow.getTOS(),flow.getFlowAppID());
            if(lookupID!=null){
                AlertGroupManager.getSingletonInstance().addFlowToAlert(value[0], value[1], flowVolume,
                                                            flow.getFlowTime(), flowPackets, lookupID, false);
            }
            }catch(Exception ex){
                ex.printStackTrace();
            }
            // AS LinkTops are found from the IDs mapped by getASID, with the last getLinkTops
            // argument true. A side is counted only when its raw AS number is above 0.
            if (NetFlowUtil.getASFlag()) {
                long[] asid = NUTIL.getASID(routerIP, value[0], asIDs[0], asIDs[1]);
                if (asIDs[0] > 0) {
                    LinkTops srcASTops = trHandler.getLinkTops(asid[0], false,flow,true);
                    srcASTops.addToDstOctetCount(flowVolume, flowPackets, flowTime);
                }
                if (asIDs[1] > 0) {
                    LinkTops dstASTops = trHandler.getLinkTops(asid[1], false,flow,true);
                    dstASTops.addToSrcOctetCount(flowVolume, flowPackets, flowTime);
                }
            }
        } catch(Exception e) {
            NFLOGGER.severe("Exception in addOneMinData "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Adds one slice to the users' traffic, the application hashes and the in/out conversation
     * lists of the interfaces and IP groups.
     */
    private void addTenMinData(V5_Flow flow, long[] value, LinkTops srcLinkTops, LinkTops dstLinkTops, long flowVolume,
                         long flowPackets, long flowTime, Long[][] totalIPList,long srcIfst) {
        try {
            // Social media data and application volumes go to the interfaces: the source
            // interface's in-hash and the destination interface's out-hash.
            SocialMediaDataHandler.getInstance().addSocialMediaData(flow, flowVolume);
            Long appID = flow.getFlowAppID();
            srcLinkTops.addToAppInHash(appID, flowVolume);
            dstLinkTops.addToAppOutHash(appID, flowVolume);
            // When the source interface state is 0, the holder goes into that interface's
            // in-conversation list. Otherwise the fresh holder itself goes straight to the out
            // step.
            removedFlow=getFlowHolder(flowVolume, flow);
           if(srcIfst==0) {  removedFlow= srcLinkTops.addToInConvList(removedFlow,convArray);}
            // Whatever holder is left over, unless it is null or an empty holder, is offered to
            // the out-conversation list of the interface it names, if that interface's state is 0.
            if(removedFlow!=null&&!removedFlow.isNullObj()) {
                Long dstid=removedFlow.getOutInf();
                if(NetFlowUtil.getInstance().getInterfaceState(dstid)==0){
                    LinkTops x = trHandler.getLinkTops(dstid, false,flow,false);
                    removedFlow=x.addToOutConvList(removedFlow,convArray);
                }
            }
            if (totalIPList != null) {
                LinkTops srcGrpTops = null;
                LinkTops dstGrpTops = null;
                Long[] srcIPIds = totalIPList[0];
                Long[] dstIPIds = totalIPList[1];
                // Source IP groups take the application out-hash and out-conversation list;
                // destination groups take the in side. Each insert gets the reused holder filled
                // with the current flow again.
                if (srcIPIds != null) {
                    for (int i = 0; i < srcIPIds.length; i++) {
                        Long srcGrpID = srcIPIds[i];
                        if (srcGrpID != null) {
                            srcGrpTops = trHandler.getLinkTops(srcGrpID, true,flow,false);
                            srcGrpTops.addToAppOutHash(appID, flowVolume);
                            removedFlow= srcGrpTops.addToOutConvList(getFlowHolder(flowVolume, flow),convArray);
                        }
                    }
                }
                if (dstIPIds != null) {
                    for (int i = 0; i < dstIPIds.length; i++) {
                        Long grpID = dstIPIds[i];
                        if (grpID != null) {
                            dstGrpTops = trHandler.getLinkTops(grpID, true,flow,false);
                            dstGrpTops.addToAppInHash(appID, flowVolume);
                            removedFlow= dstGrpTops.addToInConvList(getFlowHolder(flowVolume, flow),convArray);
                        }
                    }
                }
            }

        }catch(Exception e){
            NFLOGGER.severe("Exception in addTenMinData "+e.getMessage());
            e.printStackTrace();
        }

    }


    private BigInteger ipv6a = null;

    /**
     * Returns the source and destination IP-group IDs for the flow, or null when neither side has
     * any. Position 0 is for the source and 1 for the destination, and an empty side is null.
     */
    private Long[][] getIPGroupDet(V5_Flow flow,long[] value) {
        // The three shared sets are cleared first, so results never mix with the previous flow's
        // results.
        clearAllMem();
        IpGroupApi ipGapi = IpGroupApi.getInstance();
        // Both lookups use the same application, interfaces and TOS and differ only in the
        // address. They pass ipv6a, which stays null in this class.
        Long[] src_ipgIdList = ipGapi.lookup(flow.getSrcAddrlong(),
                flow.getFlowAppID(),
                flow.getInInterfaceID(),
                flow.getOutInterfaceID(),
                flow.getTOS(), ipv6a);
        Long[] dst_ipgIdList = ipGapi.lookup(flow.getDstAddrlong(),
                flow.getFlowAppID(),
                flow.getInInterfaceID(),
                flow.getOutInterfaceID(),
                flow.getTOS(), ipv6a);
           // Fills srcL and dstL from the two lookups, leaving out IDs gathered in removeIds; the
           // early return skips getBetWeen when both are empty.
           NetFlowUtil.dropExcludedFlows(src_ipgIdList, dst_ipgIdList, removeIds, srcL, dstL);
        if(srcL.isEmpty() && dstL.isEmpty()) {
            return null;
        }
        // Called with both addresses and both ID sets, which it may change before they are copied
        // out.
        ipGapi.getBetWeen(flow.getSrcAddrlong(),
                flow.getDstAddrlong(), flow.getSrcAddr().address, flow.getDstAddr().address, Boolean.FALSE,
                srcL, dstL);
        Long[][] toRet = new Long[2][];
        // Copying into new arrays keeps the result unchanged when clearAllMem runs for the next
        // flow.
        toRet[0] = srcL.isEmpty() ? null : srcL.toArray(new Long[srcL.size()]);
        toRet[1] = dstL.isEmpty() ? null : dstL.toArray(new Long[dstL.size()]);
        return toRet;
    }
    /**
     * Per-instance sets that getIPGroupDet reuses for every flow.
     */
    private HashSet<Long> removeIds = new HashSet();
    private HashSet<Long> srcL = new HashSet();
    private HashSet<Long> dstL = new HashSet();

    private void clearAllMem() {
        removeIds.clear();
        srcL.clear();
        dstL.clear();
    }

    /**
     * Rebuilds the conversation scratch array at the current top count.
     */
    public void reSetConvArry() {

        convArray=new Object[(int)NetFlowUtil.getTopCount()];
    }
}
