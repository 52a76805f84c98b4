/*
 * Wraps a FlowHolder as a conversation key whose identity is source address, destination address,
 * app ID and TOS. The hash is computed once when the holder is set and is used by both equals and
 * hashCode, so instances can serve as hash-map keys. Octet additions pass through to the wrapped
 * holder, and getConvString formats the conversation as a comma-separated record for its 10-minute
 * bucket.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.netflow.flow.struct.Address;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;

import java.sql.Timestamp;

public class ConvFlowHolder {
    
    private FlowHolder fHolder=null;
    /**
     * Cached hash, -1 for a null object; it is recomputed only in setConvFlowHolder, so later
     * changes to the wrapped holder's address, app or TOS do not update it.
     */
    private long hCode=-1L;

    public ConvFlowHolder(FlowHolder flH) {
        setConvFlowHolder(flH);
    }
    public void setConvFlowHolder(FlowHolder flH) {
        fHolder=flH;
        setHashCode();
    }
    protected Address getSrcAddr()
    {
        return fHolder.getSrcAddr();
    }
    protected Address getDstAddr()
    {
        return fHolder.getDstAddr();
    }
    protected long getAppID()
    {
        return fHolder.getAppID();
    }
    protected long getTos()
    {
        return fHolder.getTos();
    }
    /**
     * A missing holder counts as a null object, just like a holder that reports itself as one.
     */
    protected boolean isNullObj()
    {
    return fHolder==null?true:fHolder.isNullObj();
    }
    protected long getPort()
    {
        return fHolder.getPort();
    }
    
    protected void addOctet(long oct)
    {
        if(fHolder!=null)
        fHolder.addOctet(oct);
    }
    protected long getOctet()
    {
        return fHolder!=null?fHolder.getOctet():0;
    }
    private void setHashCode()
    {
        if(!isNullObj()) { 
            // XOR is symmetric, so swapping source and destination yields the same hash; equals
            // still tells the two directions apart. The port is not part of the key.
            long ipx = getSrcAddr().getAddrBigInt().hashCode() ^ getDstAddr().getAddrBigInt().hashCode();
            long ipxcode2 = ipx ^ getAppID();
            hCode = ipxcode2 ^ getTos();
        }else
            hCode = -1L;
        }
    /**
     * The cached hashes are compared first as a cheap reject. Two null objects are equal, and an
     * exception while comparing fields, such as when only one side has a holder, yields false.
     */
    public boolean equals(Object obj) {
        ConvFlowHolder fh = (ConvFlowHolder) obj;
        if(fh.hashCode()!=hashCode())
            return false;
        if(fh.isNullObj()&&isNullObj())
            return true;
        try {
            if((fh.getSrcAddr().address.equals(getSrcAddr().address)) &&
                (fh.getDstAddr().address.equals(getDstAddr().address)) &&
                (fh.getAppID() == getAppID()) && (fh.getTos() == getTos())) {
                return true;
            }
            else {
                return false;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

		private static final StringBuilder TOP_CONV_RECORD = new StringBuilder();
  public String getConvString(long time, Long groupID, String dsName, String rID) {
    try {
       
        TOP_CONV_RECORD.delete(0, TOP_CONV_RECORD.length());
        // Rounds down to a 600,000 ms (10-minute) boundary; for example, time 1,234,567 has
        // remainder 34,567 and gives 1,200,000.
        long minus = time % 600000L;
        long tempTime = (time - minus);
        long seqID = (Long) SequenceGeneratorRepository.getOrCreate("TopConveresation10Min.ID_" + dsName, "BIGINT").nextValue(); //NO I18N
        TOP_CONV_RECORD.append(seqID).append(","); //NO I18N
        // The address column format depends on NetFlowUtil.dbType: 0 uses the inet string, 2 uses
        // the long value with IPv6 written as 0, and any other value uses the hex string.
        if (NetFlowUtil.dbType == 0) {
            TOP_CONV_RECORD.append(getSrcAddr().getInetAddrStr()).append(",");//NO I18N
            TOP_CONV_RECORD.append(getDstAddr().getInetAddrStr()).append(",");//NO I18N
        } else if (NetFlowUtil.dbType == 2) {
            TOP_CONV_RECORD.append(getSrcAddr().isIPV6() ? 0 : getSrcAddr().getAddrLong()).append(",");//NO I18N
            TOP_CONV_RECORD.append(getDstAddr().isIPV6() ? 0 : getDstAddr().getAddrLong()).append(",");//NO I18N
        } else {
            TOP_CONV_RECORD.append(getSrcAddr().getHexString()).append(","); //NO I18N
            TOP_CONV_RECORD.append(getDstAddr().getHexString()).append(","); //NO I18N
        }
        TOP_CONV_RECORD.append(getAppID()).append(","); //NO I18N
        TOP_CONV_RECORD.append(getPort()).append(","); //NO I18N
        TOP_CONV_RECORD.append(getTos()).append(","); //NO I18N
        TOP_CONV_RECORD.append(getOctet()).append(","); //NO I18N
        // Field order is sequence ID, source, destination, app, port, TOS, octets, rID, then the
        // bucket time; any exception makes the method return null.
        TOP_CONV_RECORD.append(rID).append(","); //NO I18N
        TOP_CONV_RECORD.append(fHolder.getDateFormatString(new Timestamp(tempTime)));
        return TOP_CONV_RECORD.toString();
        } catch (Exception e) {
			
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Truncates the cached long hash to int.
     */
    public int hashCode() {

        return (int)hCode;
    }
}
