/*
 * Keeps three static lookup maps filled through WAASQueryUtil: NetFlow devices, WAE device beans
 * keyed by both name and IP, and a NetFlow-to-WAE map. The first getInstance call creates the
 * instance and fills the maps in that order; later calls return the same instance.
 * addNewDeviceInMem and populateNetFlowWAASMap extend the maps afterwards, and the getters hand
 * out the live maps rather than copies.
 */
package com.adventnet.netflow.waas.util;

import com.adventnet.netflow.waas.beans.WAASDeviceBean;

import java.util.ArrayList;
import java.util.HashMap;

public class WAASNetFlowSyncUtil {
	private static WAASNetFlowSyncUtil waasNFASync = null;
	/**
	 * Each WAE bean is stored twice, once under its name and once under its IP. The map therefore
	 * has two entries per device when name and IP differ.
	 */
	public static HashMap waeMemHash = new HashMap();
	
	private static HashMap nfaDevicesMem = new HashMap();
	
	private static HashMap netflowWAEMemHash = new HashMap();

	public static WAASNetFlowSyncUtil getInstance(){
		if(waasNFASync == null){
			waasNFASync = new WAASNetFlowSyncUtil();
			populateNFADevicesMem();
			populateWAEMapInitial();
			populateNetFlowWAEMemory(); 
		}
		return waasNFASync;
	}
	public static void populateNFADevicesMem(){
		try{
			// Replaces the whole map with the query result for -1. By contrast, addNewDeviceInMem
			// merges in only the result for one router ID. If the query throws, the previous map
			// is kept.
			nfaDevicesMem = WAASQueryUtil.getInstance().populateNetFlowDevices(-1);
		}catch(Exception ee){
			ee.printStackTrace();
		}
	}
	
	public void addNewDeviceInMem(long routerID){
		try{
			HashMap resultMap = WAASQueryUtil.getInstance().populateNetFlowDevices(routerID);
			// putAll adds new keys and overwrites existing keys with the fresh query result.
			nfaDevicesMem.putAll(resultMap);
		}catch(Exception ee){
			ee.printStackTrace();
		}
	}
	
	public HashMap getNFAdevicesMem(){
		return nfaDevicesMem;
	}
	
	public static void populateNetFlowWAASMap(WAASDeviceBean dBean){
		  try{
			  String deviceIP = dBean.getIpaddress();
			  String deviceName = dBean.getName();
			  // Both keys are stored so that isWAASDevice can match a device by either its name or
			  // its IP.
			  waeMemHash.put(deviceName, dBean);
			  waeMemHash.put(deviceIP, dBean);
		  }catch(Exception ee){
			  ee.printStackTrace();
		  }
	}
	
	public static void populateWAEMapInitial(){
		try{
			// Zero row count, zero page and an empty search string, with role WAE. Every returned
			// bean is passed to populateNetFlowWAASMap.
			ArrayList waasDeviceList = WAASQueryUtil.getInstance().getDeviceDetails(0, 0, "","WAE");
			
			for(int i=0;i<waasDeviceList.size();i++){
				WAASDeviceBean dBean = (WAASDeviceBean) waasDeviceList.get(i);
				populateNetFlowWAASMap(dBean);
			}
		}catch(Exception ee){
			ee.printStackTrace();
		}
	}

	public boolean isWAASDevice(String deviceName, String deviceIP){
		// Returns true if either the name or the IP is a key in the WAE map.
		if((!waeMemHash.containsKey(deviceName) ) && (!waeMemHash.containsKey(deviceIP))){
			return false;
		}else{
			return true;
		}
	}
	
	
	public HashMap getWAASMemHash(){
		return waeMemHash;
	}
	
	public static void populateNetFlowWAEMemory(){
		netflowWAEMemHash = WAASQueryUtil.getInstance().populateNetFlowWAEMemory();
	}
	
	public HashMap getNetFlowWAEMemory(){
		return netflowWAEMemHash;
	}  
	
}
