/*
 * Holds one port/protocol criterion: a protocol id with a start and end port, plus a criteria id
 * that only the one-argument constructor sets and no method reads.
 */
package com.adventnet.netflow.alerting;

public class AlertPortProtocolCriteria {
    private long criteriaID;
    private long protocolID;
    private long startPort;
    private long endPort;

    public AlertPortProtocolCriteria() {
    }

    public AlertPortProtocolCriteria(long criteriaID){
        this.criteriaID = criteriaID;  
    }

    /**
     * Sets only the protocol and ports, leaving criteriaID at 0; the one-argument constructor in
     * turn leaves these three at 0.
     */
    public AlertPortProtocolCriteria(long protID, long sPort, long ePort){
        this.protocolID = protID;
        this.startPort = sPort;
        this.endPort = ePort;
    }

    public void setProtocolID(long protID){
        this.protocolID = protID;
    }

    public long getProtocolID(){
        return protocolID;
    }

    public void setStartPort(long sPort){
        this.startPort = sPort;
    }

    public long getStartPort(){
        return startPort;
    }

    public void setEndPort(long ePort){
        this.endPort = ePort;
    }

    public long getEndPort(){
        return endPort;  
    }

    public String toString(){
        return ("sport is "+startPort+" and endPort is "+endPort+" and proto is "+protocolID);
    }

}
