package com.adventnet.netflow.flow.packets;

import com.adventnet.netflow.cloudflow.vpc.beans.CloudFlow;
import com.adventnet.netflow.flow.packets.ipfix.IPFIX_Flow;
import com.adventnet.netflow.meta.NFColumnDef;
import com.adventnet.netflow.meta.NFDataFormatizer;
import com.adventnet.netflow.meta.NFTableDef;
import com.adventnet.netflow.sflow.SFlowSample;
import com.adventnet.netflow.utils.CustomStrBuilder;
import com.adventnet.netflow.utils.Util;

/**
 * Implementation for {@link FlowString}<br>
 * This will construct the input string according to Postgres DB Format
 *
 */
public class FlowStringPostgres extends FlowString
{
    private static String dbType = "PSQL";
    /**
     * This will the construct the DB input String for given V5 Flow
     * @param flow V5 Flow Object
     * @param sb String builder which will hold the DB input String
     */
    @Override
    public void getFlowString(V5_Flow flow, CustomStrBuilder sb)
    {
        // Fields are positional and comma-separated, so the order of these appends must match the
        // column order of the target table. The leading -1 fills the first column.
        sb.append(-1);
        sb.append(",");
        // Addresses go in as text from getInetAddrStr. The VW variant writes the numeric form
        // instead.
        sb.append(flow.getSrcAddr().getInetAddrStr());
        sb.append(",");
        sb.append(flow.getDstAddr().getInetAddrStr());
        sb.append(",");
        sb.append(flow.inIfID);
        sb.append(",");
        sb.append(flow.outIfID);
        sb.append(",");
        Long appId = flow.getFlowAppID();
        sb.append(appId);
        sb.append(",");
        sb.append(flow.protocol);
        sb.append(",");
        sb.append(flow.srcport);
        sb.append(",");
        sb.append(flow.dstport);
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
        sb.append(flow.getSrcASID());
        sb.append(",");
        sb.append(flow.getDstASID());
        sb.append(",");
        sb.append(flow.TOS);
        sb.append(",");
        sb.append(flow.tcpflag);
        sb.append(",");
        sb.append(flow.getSrcMask());
        sb.append(",");
        sb.append(flow.getDstMask());
        sb.append(",");
        sb.append(flow.getNextHopAddr().getInetAddrStr());
        sb.append(",");
        // The IPv6 column gets -1 because a V5 record is written with IPv4 addresses only.
        sb.append(-1); // For IPV6
        sb.append(",");
        sb.append(flow.getSrcCloud());
        sb.append(",");
        sb.append(flow.getDstCloud());
        sb.append(",");
        sb.append(flow.getSrcCloudCategory());
        sb.append(",");
        sb.append(flow.getDstCloudCategory());
        sb.append(",NA--,NA--"); //Geo and ReverseDNS
        sb.append(",");
        sb.append(flow.getsrcResolvedBy());
        sb.append(",");
        sb.append(flow.getDstResolvedBy());
    }

/**
 * This will the construct the DB input String for given sFlow Flow
 * @param flow sFlow Flow Object
 * @param sb String builder which will hold the DB input String
 */
    @Override
    public void getFlowString(SFlowSample flow, CustomStrBuilder sb)
    {
        // Same column layout as the V5 string, so the two kinds of flow can share one table.
        sb.append(-1);
        sb.append(",");
        sb.append(flow.getSrcAddr().getInetAddrStr());
        sb.append(",");
        sb.append(flow.getDstAddr().getInetAddrStr());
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
        sb.append(flow.srcport);
        sb.append(",");
        sb.append(flow.dstport);
        sb.append(",");
        sb.append(flow.getFlowVolume());
        sb.append(",");
        // The sample carries no start or end time here, so all three time columns take the current
        // clock. Each call reads the clock separately, so the values can differ by a millisecond.
        sb.append(flow.getDateFormatString(System.currentTimeMillis()));
        sb.append(",");
        sb.append(flow.getDateFormatString(System.currentTimeMillis()));
        sb.append(",");
        sb.append(flow.getDateFormatString(System.currentTimeMillis()));
        sb.append(",");
        // meanSkipCount fills the column that holds the packet count for V5 flows.
        sb.append(flow.meanSkipCount);
        sb.append(",");
        sb.append(flow.getSrcASID());
        sb.append(",");
        sb.append(flow.getDstASID());
        sb.append(",");
        sb.append(flow.tos);
        sb.append(",");
        sb.append(flow.tcpFlags);
        sb.append(",");
        sb.append(flow.srcMask);
        sb.append(",");
        sb.append(flow.dstMask);
        sb.append(",");
        // The next hop is held as a long and converted to dotted text. A null from getNHLong fails
        // here with a NullPointerException.
        sb.append(Util.str_addr(flow.getNHLong().longValue()));
        sb.append(",");
        sb.append(-1); // For IPV6
        sb.append(",");
        sb.append(flow.getSrcCloud());
        sb.append(",");
        sb.append(flow.getDstCloud());
        sb.append(",");
        sb.append(flow.getSrcCloudCategory());
        sb.append(",");
        sb.append(flow.getDstCloudCategory());
        sb.append(",");
        // MAC addresses sit in the two columns that V5 and cloud flows fill with the Geo and
        // ReverseDNS placeholders.
        sb.append(flow.getSrcMacAddress());
        sb.append(",");
        sb.append(flow.getDstMacAddress());
        sb.append(",");
        sb.append(flow.getsrcResolvedBy());
        sb.append(",");
        sb.append(flow.getDstResolvedBy());
    }

     /**
     * This will return the String in specified DB format for given V9 Flow
     * @param flow V9 Flow Object
     * @param uid Unique ID for the log
     * @param tbl Table definition for the log
     * @param customStrBuilder String builder which will hold the DB input String
     */
    @Override
    public void getFlowRecord(V9_Flow flow,long uid,NFTableDef tbl,CustomStrBuilder customStrBuilder)
    {
        // A table-wide formatizer, when present, builds the whole row. Otherwise each column is
        // formatted on its own.
        if( tbl.getFormatizer()!=null)
            customStrBuilder.append(tbl.getFormatizer().getValue(uid, flow));
        else
        {
            try
            {
                NFColumnDef[] cols = tbl.getTableColumns();
                NFDataFormatizer[] fmts  = tbl.getColumnFormaters();
                // uid is always column 0, which is why the loop below starts at index 1.
                customStrBuilder.append(String.valueOf(uid));

                TemplateRecord tr = flow.getTemplate();
                long[] finfo ;
                NFColumnDef c ;
                // cols and fmts are read as parallel arrays, so fmts needs at least cols.length
                // entries.
                for(int i = 1,j=cols.length; i < j; i++)
                {
                     c = cols[i];
                     // A column with a field list is built from several template fields. Otherwise
                     // it is built from its single field.
                     finfo = c.getFieldList()!=null?tr.getFieldsInfo(c.getFieldList()):tr.getFieldInfo(c.getField());
                     customStrBuilder.append(",").append(  fmts[i].getValue(finfo, c.getDefaultValue() ,flow) );
                }
            }
            catch (Exception ex)
            {
                // Any exception is printed and handed on, so the caller stores no partial row.
                ex.printStackTrace();
                throw new RuntimeException(ex);
            }

       }
    }
    /**
     * This will return the String in specified DB format for given IPFIX Flow
     * @param flow IPFIX Flow Object
     * @param uid Unique ID for the log
     * @param tbl Table definition for the log
     * @param custStrBuilder String builder which will hold the DB input String
     */
    @Override
    public void getFlowRecord(IPFIX_Flow flow,long uid,NFTableDef tbl,CustomStrBuilder custStrBuilder)
    {
       if(tbl.getFormatizer()!=null)
            custStrBuilder.append(tbl.getFormatizer().getValue(uid, flow));
        else
        {
            try
            {
                NFColumnDef[] cols = tbl.getTableColumns();
                NFDataFormatizer[] fmts  = tbl.getColumnFormaters();
                custStrBuilder.append(String.valueOf(uid));

                TemplateRecord tr = flow.getTemplate();
                long[] finfo ;
                NFColumnDef c ;
                for(int i = 1,j=cols.length; i < j; i++)
                {
                     c = cols[i];
                     finfo = c.getFieldList()!=null?tr.getFieldsInfo(c.getFieldList()):tr.getFieldInfo(c.getField());
                     custStrBuilder.append(",").append(  fmts[i].getValue(finfo, c.getDefaultValue() ,flow) );
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                throw new RuntimeException(ex);
            }

       }
    }
    /**
     * This will return the String in specified DB format for given Wlc Flow
     * @param flow WlcFlow Object
     * @param uid Unique ID for the log
     * @param tbl Table definition for the log
     * @param custStrBuilder String builder which will hold the DB input String
     */
    @Override
    public void getFlowRecord(WlcFlow flow,long uid,NFTableDef tbl,CustomStrBuilder custStrBuilder)
    {
        String flowrec = "";
        if(tbl.getFormatizer()!=null)
            custStrBuilder.append(tbl.getFormatizer().getValue(uid, flow));
        else
        {
            try
            {
                NFColumnDef[] cols = tbl.getTableColumns();
                NFDataFormatizer[] fmts  = tbl.getColumnFormaters();
                custStrBuilder.append(String.valueOf(uid));
                TemplateRecord tr = flow.getTemplate();
                long[] finfo ;
                NFColumnDef c ;
                String insertVal = "";
                // the last three columns are appended separately below
                for(int i = 1,j=cols.length-3; i < j; i++)
                {
                     c = cols[i];
                     finfo = c.getFieldList()!=null?tr.getFieldsInfo(c.getFieldList()):tr.getFieldInfo(c.getField());
                     custStrBuilder.append(",").append(  fmts[i].getValue(finfo, c.getDefaultValue() ,flow) );
                }
                // Router ID, flow time and AP MAC fill the last three columns. For a table with 10
                // columns, the loop formats columns 1 to 6 and these three lines write columns 7
                // to 9.
                custStrBuilder.append(",").append(flow.getRouterID());
                custStrBuilder.append(",").append(flow.getDateFormatString(flow.getFlowTime()));
                custStrBuilder.append(",").append(flow.getApmacId());


            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                throw new RuntimeException(ex);
            }
       }
    }

    /**
     * The cloud flow string follows the V5 layout up to Geo and ReverseDNS, then adds direction,
     * traffic type and log status before the two resolvedBy columns.
     */
    @Override
    public void getCloudFlowString(CloudFlow flow, CustomStrBuilder sb)
    {
        sb.append(-1);
        sb.append(",");
        sb.append(flow.getSrcAddr().getInetAddrStr());
        sb.append(",");
        sb.append(flow.getDstAddr().getInetAddrStr());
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
        // The next hop is appended as returned, with no getInetAddrStr conversion.
        sb.append(flow.getNextHopAddr());
        sb.append(",");
        sb.append(-1); // For IPV6
        sb.append(",");
        sb.append(flow.getSrcCloud());
        sb.append(",");
        sb.append(flow.getDstCloud());
        sb.append(",");
        sb.append(flow.getSrcCloudCategory());
        sb.append(",");
        sb.append(flow.getDstCloudCategory());
        sb.append(",NA--,NA--"); //Geo and ReverseDNS
        sb.append(",");
        // These three columns exist only in the cloud layout, so cloud rows are three fields wider
        // than V5 rows.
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
