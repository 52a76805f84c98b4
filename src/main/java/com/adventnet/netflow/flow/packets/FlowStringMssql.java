/*
 * Turns flow records from several collector formats into comma-separated rows and appends them to
 * a caller-supplied CustomStrBuilder, adding no leading separator or row terminator. The
 * getFlowString and getCloudFlowString methods write a fixed column order by hand, with addresses
 * and the next hop as hex strings and -1 in the first column and in the column after the next hop.
 * The getFlowRecord methods are driven by the table definition instead. Either a table-level
 * formatizer builds the whole row, or the uid is followed by one value per remaining column, taken
 * from that column's formatter and the flow's template. The order of the appends must match the
 * column order that the consumer of the row expects.
 */
package com.adventnet.netflow.flow.packets;

import com.adventnet.netflow.cloudflow.vpc.beans.CloudFlow;
import com.adventnet.netflow.flow.packets.ipfix.IPFIX_Flow;
import com.adventnet.netflow.meta.NFColumnDef;
import com.adventnet.netflow.meta.NFDataFormatizer;
import com.adventnet.netflow.meta.NFTableDef;
import com.adventnet.netflow.sflow.SFlowSample;
import com.adventnet.netflow.utils.CustomStrBuilder;
import com.adventnet.netflow.utils.Util;

public class FlowStringMssql extends FlowString{

	
	/**
	 * Writes 30 values for a V5 flow: the hex addresses, interfaces, application id, protocol and
	 * ports, then bytes, three formatted times, packets, AS numbers, TOS, TCP flags, masks, the
	 * hex next hop, -1, the cloud and cloud-category pairs, two placeholder columns and the
	 * resolved-by pair.
	 */
	public void getFlowString(V5_Flow flow, CustomStrBuilder sb){
		sb.append(-1);
		sb.append(",");
		sb.append(flow.getSrcAddr().getHexString());
		sb.append(",");
		sb.append(flow.getDstAddr().getHexString());			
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
                
                // The three times are written in this order: actual start, actual end, then flow
                // time, each passed through the flow's own date formatter.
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
                sb.append(flow.getNextHopAddr().getHexString());
                sb.append(",");
		// The column after the next hop always gets -1, the same as the first column.
		sb.append(-1);
                sb.append(",");
                sb.append(flow.getSrcCloud());
                sb.append(",");
                sb.append(flow.getDstCloud());
                sb.append(",");
                sb.append(flow.getSrcCloudCategory());
                sb.append(",");
                sb.append(flow.getDstCloudCategory());
                sb.append(",");
                // Each placeholder column is built from two appends with no comma between them, so
                // it holds NA-- as one value, in the positions where the sFlow variant writes MAC
                // addresses.
                sb.append("NA");
                sb.append("--");
                sb.append(",");
                sb.append("NA");
                sb.append("--");
                sb.append(",");
                sb.append(flow.getsrcResolvedBy());
                sb.append(",");
                sb.append(flow.getDstResolvedBy());
	}
	/**
	 * Writes the same 30-column layout as the V5 method, but fills it from an sFlow sample:
	 * meanSkipCount takes the packet-count slot and the MAC addresses take the placeholder slots.
	 */
	public void getFlowString(SFlowSample flow, CustomStrBuilder sb){
		sb.append(-1);
		sb.append(",");
		sb.append(flow.getSrcHexStr());
		sb.append(",");
		sb.append(flow.getDstHexStr());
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
                // All three time columns come from the clock at serialization time, not from the
                // sample. Each comes from a separate currentTimeMillis call, so the three values
                // can differ slightly.
                sb.append(flow.getDateFormatString(System.currentTimeMillis()));
                sb.append(",");
                sb.append(flow.getDateFormatString( System.currentTimeMillis()));
                sb.append(",");
                sb.append(flow.getDateFormatString( System.currentTimeMillis()));
                sb.append(",");
                sb.append(flow.meanSkipCount);
		sb.append(",");
		sb.append(flow.srcASID);			
		sb.append(",");
		sb.append(flow.dstASID);
		sb.append(",");
		sb.append(flow.tos);
		sb.append(",");
                sb.append(flow.tcpFlags);
                sb.append(",");
                sb.append(flow.srcMask);
                sb.append(",");
                sb.append(flow.dstMask);
                sb.append(",");
                // The next hop is held as a long, so it is converted to 4 bytes and then to hex to
                // match the hex form of the other address columns.
                sb.append(Util.toHexString(Util.toBytes(flow.getNHLong(), 4)));
                sb.append(",");
		sb.append(-1);
                sb.append(",");
                sb.append(flow.getSrcCloud());
                sb.append(",");
                sb.append(flow.getDstCloud());
                sb.append(",");
                sb.append(flow.getSrcCloudCategory());
                sb.append(",");
                sb.append(flow.getDstCloudCategory());
                sb.append(",");
                sb.append(flow.getSrcMacAddress());
                sb.append(",");
                sb.append(flow.getDstMacAddress());
        sb.append(",");
        sb.append(flow.getsrcResolvedBy());
        sb.append(",");
        sb.append(flow.getDstResolvedBy());
	}
	/**
	 * Builds a V9 row from the table definition. If the table has a formatizer, that single call
	 * produces the whole row from the uid and the flow. Otherwise the uid fills column 0 and each
	 * later column is rendered by the formatter at the same index, so getColumnFormaters must be
	 * at least as long as getTableColumns.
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
			// Starts at 1 because the uid already fills column 0. For example, with 5 columns the
			// row is the uid plus columns 1 to 4, which is 5 comma-separated values.
			for( int i =1, j= cols.length; i< j; i++){
				c = cols[i];
				
				// A column that has a field list reads several template fields through
				// getFieldsInfo. Otherwise it reads its single field, and the resulting array goes
				// to the formatter together with the column's default value.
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
	 * Works like the V9 method, but reads the template and field values from an IPFIX flow.
	 */
	public void getFlowRecord(IPFIX_Flow flow, long uid, NFTableDef tbl, CustomStrBuilder customStrBuilder){
		if (tbl.getFormatizer() != null) {
			customStrBuilder.append(tbl.getFormatizer().getValue(uid,
					flow));
		} else {
		try{
			NFColumnDef[] cols = tbl.getTableColumns();
			NFDataFormatizer[] fmts = tbl.getColumnFormaters();			
			customStrBuilder.append(uid);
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
	 * Works like the V9 method, except that the formatters stop three columns short of the end and
	 * the flow supplies the last three values directly.
	 */
	public void getFlowRecord(WlcFlow flow, long uid, NFTableDef tbl, CustomStrBuilder customStrBuilder){
		if (tbl.getFormatizer() != null) {
			customStrBuilder.append(tbl.getFormatizer().getValue(uid,
					flow));
		} else {
		try{
			NFColumnDef[] cols = tbl.getTableColumns();
			NFDataFormatizer[] fmts = tbl.getColumnFormaters();			
			customStrBuilder.append(uid);
			TemplateRecord tr = flow.getTemplate();
			NFColumnDef c = null;
			long []finfo = null;
			// the last three columns are filled from the flow itself below
			for( int i =1, j= cols.length - 3; i< j; i++){
				// With 12 columns, j is 9, so the formatters fill columns 1 to 8. The uid plus
				// those 8 values plus the three appended below make 12 values.
				c = cols[i];
				
				finfo = (c.getFieldList()!=null)?tr.getFieldsInfo( c.getFieldList() ):tr.getFieldInfo( c.getField() );
				customStrBuilder.append(",").append( fmts[ i ].getValue( finfo, c.getDefaultValue(), flow ) );
			}
                        // The trailing values are, in order, the router id, the formatted flow
                        // time, and the getApmacId value, which is held in a variable named ssid.
                        String routerid = flow.getRouterID();
                        customStrBuilder.append(",").append(routerid);
                        String time = flow.getDateFormatString(flow.getFlowTime());
                        customStrBuilder.append(",").append(time);
                        String ssid = flow.getApmacId();
                        customStrBuilder.append(",").append(ssid);
                    
		}catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
			
		}
	}
	
	/**
	 * Writes 33 values for a cloud flow. The first 28 follow the V5 layout, including both NA--
	 * placeholders, and then flow direction, traffic type and log status come before the
	 * resolved-by pair.
	 */
	public void getCloudFlowString(CloudFlow flow, CustomStrBuilder sb) {
        sb.append(-1);
        sb.append(",");
        sb.append(flow.getSrcAddr().getHexString());
        sb.append(",");
        sb.append(flow.getDstAddr().getHexString());
        sb.append(",");
        sb.append(flow.getInIf());
        sb.append(",");
        sb.append(flow.getOutIf());
        sb.append(",");
        Long appId = flow.getFlowAppID();
        sb.append(appId);
        sb.append(",");
        sb.append(flow.getProto());
        sb.append(",");
        sb.append(flow.getSrcPort());
        sb.append(",");
        sb.append(flow.getDstPort());
        sb.append(",");
        sb.append(flow.getFlowBytes());
        sb.append(",");
	sb.append(flow.getDateFormatString(flow.getStartTime()));
        sb.append(",");
        sb.append(flow.getDateFormatString(flow.getEndTime()));
        sb.append(",");
        sb.append(flow.getDateFormatString(flow.getFlowTime()));
        sb.append(",");
        sb.append(flow.getPackets());
        sb.append(",");
        sb.append(flow.getSrcASID());
        sb.append(",");
        sb.append(flow.getDstASID());
        sb.append(",");
        sb.append(flow.getTOS());
        sb.append(",");
        sb.append(flow.getTcpFlags());
        sb.append(",");
        sb.append(flow.getSrcMask());
        sb.append(",");
        sb.append(flow.getDstMask());
        sb.append(",");
        sb.append(flow.getNextHopAddr().getHexString());
        sb.append(",");
        sb.append(-1);
        sb.append(",");
        sb.append(flow.getSrcCloud());
        sb.append(",");
        sb.append(flow.getDstCloud());
        sb.append(",");
        sb.append(flow.getSrcCloudCategory());
        sb.append(",");
        sb.append(flow.getDstCloudCategory());
        sb.append(",");
        sb.append("NA");
        sb.append("--");
        sb.append(",");
        sb.append("NA");
        sb.append("--");
        sb.append(",");
        sb.append(flow.getFlowDirection());
        sb.append(",");
        sb.append(flow.getTrafficType());
        sb.append(",");
        sb.append(flow.getLogStatus());
        sb.append(",");
        sb.append(flow.getsrcResolvedBy());
        sb.append(",");
        sb.append(flow.getDstResolvedBy());
    }
	
}
