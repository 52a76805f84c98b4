/*
 * Holds the table names used by the NetFlow code as string constants, plus six mutable names for
 * the NFA lookup tables. The final constants never change. The six static fields start equal to
 * their matching NFA constants, and initCstoreTableNames switches them to a form with a "_Cstore"
 * suffix, so code that reads those fields gets whichever set is current at the time of the read.
 */
package com.adventnet.netflow.flow.util;

public final class NetFlowTables {

	/**
	 * Values do not always repeat the constant name: RAW is "NetFlowRaw" and
	 * NETFLOW_SRC_TRAFFIC_TABLE is "SrcIf10Min", so search by value when tracing a table back to
	 * the code that uses it.
	 */
	public final static String NETFLOW_ROUTER = "NetFlow_Router";
	public final static String ROUTER_SNMP_MAP = "Router_Snmp_Map";
	public final static String SNMP_CONNECTION = "Snmp_Connection";
	public final static String RAW="NetFlowRaw";
	public final static String AUTONOMOUS_SYSTEM = "AutonomousSystems";
	public final static String NETFLOW_AS_TABLE = "NetFlow_AS";
	public final static String NETFLOW_AS_MAP_TABLE = "NetFlow_AS_Map";
	public final static String NETFLOW_CONV_10M_TABLE="Conversation10Min";
	public final static String NETFLOW_APP_IN_TABLE="ApplicationIn10Min";
	public final static String NETFLOW_APP_OUT_TABLE="ApplicationOut10Min";
	public final static String NETFLOW_SRC_TRAFFIC_TABLE="SrcIf10Min";
	public final static String NETFLOW_DST_TRAFFIC_TABLE="DstIf10Min";
	public final static String NETFLOW_SRC_1M_TABLE="SrcIf1Min";
	public final static String NETFLOW_DST_1M_TABLE="DstIf1Min";
	public final static String NETFLOW_SRC_PKT_1M_TABLE="SrcIfPkt1Min";
	public final static String NETFLOW_DST_PKT_1M_TABLE="DstIfPkt1Min";
	public final static String NETFLOW_TOPAPP_TABLE="TopApplication";
	public final static String NETFLOW_TOPQOS_TABLE="TopQos";
	public final static String NETFLOW_TOPCONV_TABLE = "TopConversation10Min";
	
	//For AVC
	public final static String NETFLOW_AVCAPP_IN_TABLE="AvcApplicationIn10Min";// NO I18N
	public final static String NETFLOW_AVCAPP_OUT_TABLE="AvcApplicationOut10Min";// NO I18N
	
	//For WLC
	public final static String NETFLOW_WLCAPP_IN_TABLE="WlcApplicationIn10Min";// NO I18N
	public final static String NETFLOW_WLCAPP_OUT_TABLE="WlcApplicationOut10Min";// NO I18N
	public final static String NETFLOW_WLCCONV_IN10M_TABLE="WlcConversationIn10Min";// NO I18N
	public final static String NETFLOW_WLCCONV_OUT10M_TABLE="WlcConversationOut10Min";// NO I18N
	/**
	 * Unlike the other WLC constants, these two use upper-case "WLC" in both the constant name and
	 * the value.
	 */
	public final static String WLCNETFLOW_SRC_TRAFFIC_TABLE="WLCSrcIf10Min";// NO I18N
	public final static String WLCNETFLOW_DST_TRAFFIC_TABLE="WLCDstIf10Min";// NO I18N
	public final static String NETFLOW_WLCTOPAPPIN_TABLE="TopWlcApplicationIn";// NO I18N
	public final static String NETFLOW_WLCTOPAPPOUT_TABLE="TopWlcApplicationOut";// NO I18N
	public final static String NETFLOW_WLCTOPCONVIN_TABLE="TopWlcConversationIn";// NO I18N
	public final static String NETFLOW_WLCTOPCONVOUT_TABLE="TopWlcConversationOut";// NO I18N
	public final static String NETFLOW_WLCSSID_IN_TABLE="WlcSSIDIn10Min";// NO I18N
	public final static String NETFLOW_WLCSSID_OUT_TABLE="WlcSSIDOut10Min";// NO I18N

	//NFA tables
	public final static String NFA_PROTOCOL_MAP_TABLE="ProtocolMap";// NO I18N
	/**
	 * These constants are the defaults that the mutable fields below start from, and they keep
	 * these values after initCstoreTableNames runs.
	 */
	public final static String NFA_APPLICATION_NAMES_TABLE="ApplicationNames";// NO I18N
	public final static String NFA_APP_GROUP_INFO_TABLE="AppGroupInfo";// NO I18N
	public final static String NFA_APP_GROUP_MAP_TABLE="AppGroupMap";// NO I18N
	public final static String NFA_DSCP_GROUP_INFO_TABLE="DscpGroupInfo";// NO I18N
	public final static String NFA_DSCP_GROUP_MAP_TABLE="DscpGroupMap";// NO I18N
	
	//CS Tables
	
	public static String protoMapTable=NetFlowTables.NFA_PROTOCOL_MAP_TABLE;
	/**
	 * These fields are non-final so that initCstoreTableNames can reassign them, and a caller that
	 * copies one into its own field before that call keeps the base name.
	 */
	public static String applnNamesTable=NetFlowTables.NFA_APPLICATION_NAMES_TABLE;
	public static String appGrpMapTable=NetFlowTables.NFA_APP_GROUP_MAP_TABLE;
	public static String appGrpInfoTable=NetFlowTables.NFA_APP_GROUP_INFO_TABLE;
	public static String dscpGrpMapTable=NetFlowTables.NFA_DSCP_GROUP_MAP_TABLE;
	public static String dscpGrpInfoTable=NetFlowTables.NFA_DSCP_GROUP_INFO_TABLE;
	
	/**
	 * Each name is rebuilt from the final constant rather than from the field's current value, so
	 * calling this more than once still gives a single "_Cstore" suffix.
	 */
	public static void initCstoreTableNames(){
		// For example, protoMapTable goes from "ProtocolMap" to "ProtocolMap_Cstore".
		protoMapTable=NetFlowTables.NFA_PROTOCOL_MAP_TABLE+"_Cstore";// NO I18N
		applnNamesTable=NetFlowTables.NFA_APPLICATION_NAMES_TABLE+"_Cstore";// NO I18N
		appGrpMapTable=NetFlowTables.NFA_APP_GROUP_MAP_TABLE+"_Cstore";// NO I18N
		appGrpInfoTable=NetFlowTables.NFA_APP_GROUP_INFO_TABLE+"_Cstore";// NO I18N
		dscpGrpMapTable=NetFlowTables.NFA_DSCP_GROUP_MAP_TABLE+"_Cstore";// NO I18N
		dscpGrpInfoTable=NetFlowTables.NFA_DSCP_GROUP_INFO_TABLE+"_Cstore";// NO I18N
	}
}
