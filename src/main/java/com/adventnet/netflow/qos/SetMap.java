/*
 * A mutable holder for one object index, one config index and six long values covering DSCP, IP
 * precedence, QoS group, CoS, MPLS and discard class. Each value is set and read on its own.
 */
package com.adventnet.netflow.qos;

/**
 * <code>SetMap</code> is used to set value DSCP, IPPrecedence, Qos 
 * Group, Cos, MPLS, Discard Value.
 * 
 */

public class SetMap{

    /**
     * Only configIndex has a setter; objectIndex is fixed at construction.
     */
    private long configIndex;
    private long objectIndex;    
    /**
     * Each value defaults to 0, so a value never set reads back as 0.
     */
    private long dscpValue = 0; 
    private long ipPrecedenceValue = 0;    
    private long qosGroupValue = 0;
    private long cosValue = 0;
    private long mplsValue = 0;
    private long discardClassValue = 0;

    /**
     * The constructor takes objectIndex first and configIndex second, the reverse of the field
     * order.
     */
    public SetMap(long objectIndex,long configIndex) {
        this.configIndex = configIndex;
        this.objectIndex = objectIndex;
    }

    public void setConfigIndex(long configIndex) {
        this.configIndex = configIndex;
    }

    public long getConfigIndex() {
        return configIndex;
    }    

    public long getObjectIndex() {
        return objectIndex;
    }    

    public void setDscpValue(long value) {
        dscpValue = value;
    }    

    public long getDscpValue() {
        return dscpValue;
    }    

    public void setIpPrecedenceValue(long value) {
        ipPrecedenceValue = value;
    }    

    public long getIpPrecedenceValue() {
        return ipPrecedenceValue;
    }    

    public void setQosGrpValue(long value) {
        qosGroupValue = value;
    }    

    public long getQosGrpValue() {
        return qosGroupValue;
    }    

    public void setCosValue(long value) {
        cosValue = value;
    }    

    public long getCosValue() {
        return cosValue;
    }    

    public void setMplsValue(long value) {
        mplsValue = value;
    }    

    public long getMplsValue() {
        return mplsValue;
    }    

    public void setDiscardClassValue(long value) {
        discardClassValue = value;
    }    

    public long getDiscardClassValue() {
        return discardClassValue;
    }    

}
