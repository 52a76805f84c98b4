/*
 * Turns flow records into comma-separated rows appended to a caller-supplied CustomStrBuilder,
 * writing addresses and the next hop in numeric field form rather than as hex strings. The
 * fixed-layout methods emit 22 values: -1, the flow fields in a set order, and a closing -1. The
 * sFlow method can add two textual IPv6 address columns after those, depending on the router. The
 * getFlowRecord methods either delegate the whole row to the table's formatizer or write the uid
 * followed by one formatter value per remaining column. For the template-driven methods, the table
 * definition's column order sets the output order.
 */
package com.adventnet.netflow.flow.packets;

import com.adventnet.netflow.cloudflow.vpc.beans.CloudFlow;
import com.adventnet.netflow.flow.packets.ipfix.IPFIX_Flow;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.meta.NFColumnDef;
import com.adventnet.netflow.meta.NFDataFormatizer;
import com.adventnet.netflow.meta.NFTableDef;
import com.adventnet.netflow.sflow.SFlowSample;
import com.adventnet.netflow.utils.CustomStrBuilder;
import com.adventnet.netflow.utils.Util;

public class FlowStringMySql  extends FlowString{
	private static String dbType = "MYSQL";
	/**
	 * Emits 22 values, with no cloud, MAC or resolved-by columns after the final -1.
	 */
	public void getFlowString(V5_Flow flow, CustomStrBuilder sb){
		sb.append(-1);
		sb.append(",");
		// The raw address fields are appended as they are, so the value depends on their declared
		// type and on how CustomStrBuilder prints it.
		sb.append(flow.src_addr);
		sb.append(",");
		sb.append(flow.dst_addr);			
		sb.append(",");
		sb.append(flow.inIfID );
		sb.append(",");
		sb.append(flow.outIfID);
		sb.append(",");
		Long appId = flow.getFlowAppID();
		sb.append(appId);
		sb.append(",");
		sb.append(flow.protocol);
		sb.append(",");
		sb.append(flow.srcport );
		sb.append(",");		
		sb.append(flow.dstport );
		sb.append(",");
		sb.append(flow.dOctets);
		sb.append(",");
                
                sb.append(flow.getDateFormatString(flow.actualFlowStTime));
                sb.append(",");
                sb.append(flow.getDateFormatString(flow.actualFlowEdTime));
                sb.append(",");
                sb.append(flow.getDateFormatString(flow.flowTime));
                sb.append(",");
                sb.append(flow.dPkts);
		sb.append(",");
		sb.append(flow.srcASID);			
		sb.append(",");
		sb.append(flow.dstASID);
		sb.append(",");
		sb.append(flow.TOS);
		sb.append(",");
                sb.append(flow.tcpflag);
                sb.append(",");
                sb.append(flow.getSrcMask());
                sb.append(",");
                sb.append(flow.getDstMask());
                sb.append(",");
                sb.append(flow.next_hop);
                sb.append(",");
		sb.append(-1);
	}
	/**
	 * Emits the same 22 values as the V5 method. Addresses and the next hop are written as longs,
	 * and the three time columns each take the current clock rather than a time from the sample.
	 */
	public void getFlowString(SFlowSample flow, CustomStrBuilder sb){
		sb.append(-1);
		sb.append(",");
		sb.append(flow.getSrcAddr().getAddrLong());
		sb.append(",");
		sb.append(flow.getDstAddr().getAddrLong());			
		sb.append(",");
		sb.append(flow.inputPort);
		sb.append(",");
		sb.append(flow.outputPort);
		sb.append(",");
                Long appId = flow.getFlowAppID();
		sb.append(appId);
		sb.append(",");
		sb.append(flow.dcd_ipProtocol);
		sb.append(",");
		sb.append(flow.srcport );
		sb.append(",");		
		sb.append(flow.dstport );
                sb.append(",");                
		sb.append(flow.getFlowVolume());
		sb.append(",");
                sb.append(flow.getDateFormatString(System.currentTimeMillis()));
                sb.append(",");
                sb.append(flow.getDateFormatString( System.currentTimeMillis()));
                sb.append(",");
                sb.append(flow.getDateFormatString( System.currentTimeMillis()));
                sb.append(",");
                sb.append(flow.meanSkipCount);
		sb.append(",");
		sb.append(flow.src_as);			
		sb.append(",");
		sb.append(flow.dst_as);
		sb.append(",");
		sb.append(flow.tos);
		sb.append(",");
                sb.append(flow.tcpFlags);
                sb.append(",");
                sb.append(flow.srcMask);
                sb.append(",");
                sb.append(flow.dstMask);
                sb.append(",");
                sb.append(flow.getNHLong());
                sb.append(",");
		sb.append(-1);
		// IPv6-capable routers get the textual source and destination addresses appended
		if(NetFlowUtil.getInstance().isIPV6Routers(Util.str_addr(flow.getRouterIPLong()))){
			sb.append(",");
			if(flow.isSrcIPV6()){
				sb.append(flow.getSrcAddr().getInetAddrStr());
			}else{
				// A side that is not IPv6 gets the literal :: so that both columns are always
				// present and the column count stays fixed.
				sb.append("::");
			}
			sb.append(",");
			if(flow.isDstIPV6()){
				sb.append(flow.getDstAddr().getInetAddrStr());
			}else{
				sb.append("::");
			}
		}
	}
	/**
	 * Template-driven V9 row: the uid fills column 0, and each later column gets its formatter's
	 * value for the template fields it names. Any failure is printed and rethrown unchecked,
	 * leaving the partial row in the builder.
	 */
	public void getFlowRecord(V9_Flow flow, long uid, NFTableDef tbl, CustomStrBuilder customStrBuilder){
		if (tbl.getFormatizer() != null) {
			customStrBuilder.append(tbl.getFormatizer().getValue(uid,
					flow));
		} else {
		try{
			NFColumnDef[] cols = tbl.getTableColumns();
			NFDataFormatizer[] fmts = tbl.getColumnFormaters();			
			customStrBuilder.append(String.valueOf(uid));
			TemplateRecord tr = flow.getTemplate();
			NFColumnDef c = null;
			long []finfo = null;
			for( int i =1, j= cols.length; i< j; i++){
				c = cols[i];
				
				finfo = (c.getFieldList()!=null)?tr.getFieldsInfo( c.getFieldList() ):tr.getFieldInfo( c.getField() );
				customStrBuilder.append(",").append( fmts[ i ].getValue( finfo, c.getDefaultValue(), flow ) );
			}
		}catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
			
		}
	}
	public void getFlowRecord(IPFIX_Flow flow, long uid, NFTableDef tbl, CustomStrBuilder customStrBuilder){
		if (tbl.getFormatizer() != null) {
			customStrBuilder.append(tbl.getFormatizer().getValue(uid,
					flow));
		} else {
		try{
			NFColumnDef[] cols = tbl.getTableColumns();
			NFDataFormatizer[] fmts = tbl.getColumnFormaters();			
			customStrBuilder.append(String.valueOf(uid));
			TemplateRecord tr = flow.getTemplate();
			NFColumnDef c = null;
			long []finfo = null;
			for( int i =1, j= cols.length; i< j; i++){
				c = cols[i];
				
				finfo = (c.getFieldList()!=null)?tr.getFieldsInfo( c.getFieldList() ):tr.getFieldInfo( c.getField() );
				customStrBuilder.append(",").append( fmts[ i ].getValue( finfo, c.getDefaultValue(), flow ) );
			}
		}catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
			
		}
	}
	/**
	 * For WlcFlow every column after the first, including the last ones, is rendered by its
	 * formatter, and nothing is appended directly from the flow.
	 */
	public void getFlowRecord(WlcFlow flow, long uid, NFTableDef tbl, CustomStrBuilder customStrBuilder){
		if (tbl.getFormatizer() != null) {
			customStrBuilder.append(tbl.getFormatizer().getValue(uid,
					flow));
		} else {
			try{
				NFColumnDef[] cols = tbl.getTableColumns();
				NFDataFormatizer[] fmts = tbl.getColumnFormaters();			
				customStrBuilder.append(String.valueOf(uid));
				TemplateRecord tr = flow.getTemplate();
				NFColumnDef c = null;
				long []finfo = null;
				for( int i =1, j= cols.length; i< j; i++){
					c = cols[i];
					
					finfo = (c.getFieldList()!=null)?tr.getFieldsInfo( c.getFieldList() ):tr.getFieldInfo( c.getField() );
					customStrBuilder.append(",").append( fmts[ i ].getValue( finfo, c.getDefaultValue(), flow ) );
				}
			}catch(Exception ex){
				ex.printStackTrace();
				throw new RuntimeException(ex);
			}
			
		}
	}

    @Override
    public void getCloudFlowString(CloudFlow flow, CustomStrBuilder sb) {

    }
}
