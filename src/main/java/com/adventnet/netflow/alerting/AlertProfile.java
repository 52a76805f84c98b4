/*
 * Carries an alert profile's settings between callers: name, description, state, device type,
 * traffic type and parameter, business-hour window, time zone, report flag, owner and the lists of
 * devices, thresholds, protocols, applications, DSCP values and IPs. The constructor fills
 * everything through the setters except profileID, which stays 0 until setProfileID, and
 * isWeekEnd. Every list is an untyped ArrayList held by reference, so changes the caller makes to
 * a list after passing it show through the getters, and a null list stays null.
 */
package com.adventnet.netflow.alerting;

import java.util.ArrayList;

public class AlertProfile{
    private long profileID = 0;
    private String profileName = "";
    private String profileDesc = "";
    /**
     * Since the only constructor sets every field except profileID and isWeekEnd, the defaults
     * written here for the other fields are always replaced by its arguments.
     */
    private long profileState = 0;private long deviceTypeID = 10;
    private long trafficType;
    private long trafficParam;
    /**
     * Element types are not declared; whatever the caller put in these lists comes back unchanged
     * from the getters.
     */
    private ArrayList deviceIDList;
    private ArrayList thresholdList;
    private ArrayList protList;
    private ArrayList dscpList; 
    private ArrayList ipList;
    private ArrayList appList;
    private long needReport = 1L;
    private long userID = -1L;
    /**
     * The business-hour bounds and timeZone are stored as given; nothing here checks that the
     * start precedes the end or that the zone is a known one.
     */
    private long businesStHr = 0L;
    private long businesEtHr = 0L;
    private String timeZone;
    private boolean isBusinessAlert = false;
    private boolean isWeekEnd = false; 
 
    


    /**
     * Argument order differs from field order: appList comes before dscpList, and reportCriteria,
     * stored as needReport, sits between dscpList and ipList, so positional callers must follow
     * this signature exactly.
     */
    public AlertProfile(String profileName,
        String profileDesc, long profileState, long deviceTypeID,
        long trafType, long trafParam, ArrayList deviceIDList, ArrayList thresList,
        ArrayList protList,ArrayList appList,ArrayList dscpList, long reportCriteria, ArrayList ipList, long businesStHr,
           long businesEtHr, String timeZone, boolean isBusinessAlert, long userID)
            
    {
        setProfileName(profileName);
        setProfileDesc(profileDesc);
        setProfileState(profileState);
        setDeviceType(deviceTypeID);
        setTrafficType(trafType);
        setTrafficParam(trafParam);
        addDeviceList(deviceIDList);
        addThresholdList(thresList);
        setProtList(protList);
        
        setAppList(appList);
        setDscpList(dscpList); 
        setNeedReport(reportCriteria);
        setIpList(ipList);
        setUserID(userID);
        setBusinesStHr(businesStHr);
        setBusinesEtHr(businesEtHr);
        setTimeZone(timeZone);
        setBusinessAlert(isBusinessAlert);
        // There is no weekend parameter; this call passes the field's own current value, false, so
        // isWeekEnd changes only through setWeekEnd.
        setWeekEnd(isWeekEnd);

    }
    
    public void setTimeZone(String timeZone){
        this.timeZone = timeZone;
    }
    
    public String getTimeZone(){
        return timeZone;
    }
    
    public void setBusinesStHr(long businesStHr){
        this.businesStHr = businesStHr;
    }
    
    public long getBusinesStHr(){
        return businesStHr;
    }
    
    public void setBusinesEtHr(long businesEtHr){
        this.businesEtHr = businesEtHr;
    }
    
    public long getBusinesEtHr(){
        return businesEtHr;
    }
    
    public void setBusinessAlert(boolean isBusinessAlert){
        this.isBusinessAlert = isBusinessAlert;
    }
    
    public boolean getBusinessAlert(){
        return isBusinessAlert;
    }
    
    public void setWeekEnd(boolean isWeekEnd){
        this.isWeekEnd = isWeekEnd;
    }
    
    public boolean getWeekEnd(){
        return isWeekEnd;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public long getNeedReport() {
        return needReport;
    }

    public void setNeedReport(long needReport) {
        this.needReport = needReport;
    }

    public void setProfileID(long id) {
        this.profileID = id;
    }

    public long getProfileID() {
        return profileID;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileDesc(String profileDesc) {
        this.profileDesc = profileDesc;
    }

    public String getProfileDesc() {
        return profileDesc;
    }

    public void setProfileState(long profileState) {
        this.profileState = profileState;
    }

    public long getProfileState() {
        return profileState;
    }

    public void setTrafficType(long trafType) {
        this.trafficType = trafType;
    }

    public long getTrafficType() {
        return trafficType;
    }

    public void setTrafficParam(long trafParam) {
        this.trafficParam = trafParam;
    }

    public long getTrafficParam() {
        return trafficParam;
    }

    public void setDeviceType(long deviceTypeID) {
        this.deviceTypeID = deviceTypeID;
    }          

    public long getDeviceType() {
        return deviceTypeID;
    }

    /**
     * Replaces the stored list with the given reference; it appends nothing, and addThresholdList
     * below behaves the same way.
     */
    public void addDeviceList(ArrayList deviceIDList) {
        this.deviceIDList = deviceIDList;
    }
    

    public ArrayList getDeviceList() {
        return deviceIDList;
    }

    public void addThresholdList(ArrayList threshList) {
        this.thresholdList = threshList;
    }

    public ArrayList getThresholdList() {
        return thresholdList;
    }        

    public ArrayList getAppList() {
        return appList;
    }

    public void setAppList(ArrayList appList) {
        this.appList = appList;
    }

    public ArrayList getDscpList() {
        return dscpList;
    }

    public void setDscpList(ArrayList dscpList) {
        this.dscpList = dscpList;
    }

    public ArrayList getIpList() {
        return ipList;
    }

    public void setIpList(ArrayList ipList) {
        this.ipList = ipList;
    }

    public ArrayList getProtList() {
        return protList;
    }

    public void setProtList(ArrayList protList) {
        this.protList = protList;
    }
    
    
}
