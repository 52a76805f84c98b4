/*
 * A mutable holder for one object index, one config index and shaping parameters: rate, burst
 * sizes and adaptive rate as longs. The adaptive status and limit type arrive as numeric codes and
 * are stored as a boolean and a label.
 */
package com.adventnet.netflow.qos;

/**
 * <code>TSMap</code> is used to set value Limit Type, CfgRate, Burst Size,
 * Extended Burst Size, Adaptive Status, Adaptive Rate.
 * 
 */

public class TSMap{

    private long configIndex;
    private long objectIndex;    
    /**
     * The numeric fields default to 0 until set.
     */
    private long cfgRate;
    private long burstSize;
    private long extBurstSize;
    private boolean adaptiveEnabled;
    private long adaptiveRate;
    private String limitType;
    
    /**
     * The constructor takes objectIndex first and configIndex second.
     */
    public TSMap(long objectIndex,long configIndex) {
       this.objectIndex = objectIndex;
       this.configIndex = configIndex;
    }

    public long getObjectIndex() {
        return objectIndex;
    }    

    public void setConfigIndex(long configIndex) {
        this.configIndex = configIndex;
    }

    public long getConfigIndex() {
        return configIndex;
    }    

    public void setTSCfgRate(long tsCfgRate) {
        cfgRate = tsCfgRate;
    }

    public long getTSCfgRate() {
        return cfgRate;
    }    

    public void setTSCfgBurstSize(long burstSize) {
        this.burstSize = burstSize;
    }

    public long getTSCfgBurstSize() {
        return burstSize;
    }    

    public void setExtBurstSize(long extBurstSize) {
        this.extBurstSize = extBurstSize;
    }

    public long getExtBurstSize() {
        return extBurstSize;
    }    

    /**
     * Only the code 1 enables adaptive mode; 0 and every other value disable it.
     */
    public void setAdaptiveStatus(long status) {
        if(status == 1) {
           adaptiveEnabled = true;
        }else {
           adaptiveEnabled  = false;
        }
    }

    public boolean  isAdaptiveEnabled() {
         return adaptiveEnabled;
    }    

    public void setAdaptiveRate(long adaptiveRate) {
        this.adaptiveRate = adaptiveRate;
    }

    public long getAdaptiveRate () {
        return adaptiveRate;
    }    

    public void setLimitType(long limitType) {
        // The code 1 maps to "Average" and every other value to "Peak". Until this is called,
        // getLimitType returns null.
        if(limitType == 1) {
            this.limitType = new String("Average");
        }else {
            this.limitType = new String("Peak");
        }
            
    }

    public String getLimitType() {
        return limitType;
    }
}
