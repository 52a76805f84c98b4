/*
 * Builds comma-separated database input rows for several flow types by appending to a
 * caller-supplied CustomStrBuilder, which each method only appends to. V5 and sFlow rows are fixed
 * value sequences, and their addresses are written as raw fields or numeric longs rather than the
 * dotted text that FlowStringPostgres writes. V9, IPFIX and WLC rows come either from the table's
 * own formatizer or from a walk over the table's column definitions. In that walk, each field is
 * looked up in the flow's template and rendered by the formatter at the same index.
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

/**
 * This class is used to generate a DB input String for various FlowTypes.
 *
 */
public class FlowStringVW extends FlowString
{

    @Override
    public void getFlowString(V5_Flow flow, CustomStrBuilder sb)
    {
      // The row opens with a fixed -1, and each later value is preceded by a comma, so the order
      // of appends must match the target table's column order exactly.
      sb.append(-1);
        sb.append(",");
        // Source, destination and next-hop addresses are appended straight from the flow's fields,
        // not converted to address text.
        sb.append(flow.src_addr);
        sb.append(",");
        sb.append(flow.dst_addr);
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
        // The three time columns hold the actual start, the actual end and the flow time, each
        // rendered by the flow's own date formatting.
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

    @Override
    public void getFlowString(SFlowSample flow, CustomStrBuilder sb)
    {
        sb.append(-1);
        sb.append(",");
        // sFlow addresses are written as their numeric long form from getAddrLong.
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
        sb.append(flow.srcport);
        sb.append(",");
        sb.append(flow.dstport);
        sb.append(",");
        sb.append(flow.getFlowVolume());
        sb.append(",");
        // No sample times are used here: each of the three time columns reads the clock
        // separately, so the values can differ by a few milliseconds within one row.
        sb.append(flow.getDateFormatString(System.currentTimeMillis()));
        sb.append(",");
        sb.append(flow.getDateFormatString(System.currentTimeMillis()));
        sb.append(",");
        sb.append(flow.getDateFormatString(System.currentTimeMillis()));
        sb.append(",");
        // meanSkipCount fills the position that V5 rows fill with the packet count.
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
        // The next hop is written as a plain long, unlike the V5 row, which appends the next_hop
        // field.
        sb.append(flow.getNHLong().longValue());
        sb.append(",");
        sb.append(-1); // For IPV6
        // Only when the exporting router's address, turned into text by Util.str_addr, is known as
        // an IPv6 router are two extra columns added, so row width depends on the router. For
        // example, an IPv4 source with an IPv6 destination gives ",::,<destination text>".
        if (NetFlowUtil.getInstance().isIPV6Routers(Util.str_addr(flow.getRouterIPLong())))
        {
            sb.append(",");
            if (flow.isSrcIPV6())
            {
                sb.append(flow.getSrcAddr().getInetAddrStr());
            }
            else
            {
                sb.append("::");
            }
            sb.append(",");
            if (flow.isDstIPV6())
            {
                sb.append(flow.getDstAddr().getInetAddrStr());
            }
            else
            {
                sb.append("::");
            }
        }
        sb.append(",");
        sb.append(flow.getSrcCloud());
        sb.append(",");
        sb.append(flow.getDstCloud());
        sb.append(",");
        sb.append(flow.getSrcCloudCategory());
        sb.append(",");
        sb.append(flow.getDstCloudCategory());
        sb.append(",");
        // sFlow rows carry source and destination MAC addresses in the positions where V5 rows
        // write the NA-- Geo and ReverseDNS values.
        sb.append(flow.getSrcMacAddress());
        sb.append(",");
        sb.append(flow.getDstMacAddress());
        sb.append(",");
        sb.append(flow.getsrcResolvedBy());
        sb.append(",");
        sb.append(flow.getDstResolvedBy());
    }

    @Override
    public void getFlowRecord(V9_Flow flow,long uid,NFTableDef tbl,CustomStrBuilder customStrBuilder)
    {
        // A table-level formatizer, when present, builds the whole row from uid and flow, and the
        // per-column walk is skipped.
        if( tbl.getFormatizer()!=null)
            customStrBuilder.append(tbl.getFormatizer().getValue(uid, flow));
        else
        {
            try
            {
                NFColumnDef[] cols = tbl.getTableColumns();
                NFDataFormatizer[] fmts  = tbl.getColumnFormaters();
                // The uid fills column 0, so the loop starts at index 1, and fmts must line up
                // index by index with cols.
                customStrBuilder.append(String.valueOf(uid));

                TemplateRecord tr = flow.getTemplate();
                long[] finfo ;
                NFColumnDef c ;
                for(int i = 1,j=cols.length; i < j; i++)
                {
                     c = cols[i];
                     // A column with a field list resolves several template fields at once;
                     // otherwise its single field is looked up.
                     finfo = c.getFieldList()!=null?tr.getFieldsInfo(c.getFieldList()):tr.getFieldInfo(c.getField());
                     customStrBuilder.append(",").append(  fmts[i].getValue(finfo, c.getDefaultValue() ,flow) );
                }
            }
            catch (Exception ex)
            {
                // Exceptions are printed and handed on, so the caller stores no partial row.
                ex.printStackTrace();
                // Wrapping in RuntimeException lets checked exceptions escape a method whose
                // signature declares none.
                throw new RuntimeException(ex);
            }
        }
    }
    @Override
    public void getFlowRecord(IPFIX_Flow flow,long uid,NFTableDef tbl,CustomStrBuilder customStrBuilder)
    {

     if(tbl.getFormatizer()!=null)
            customStrBuilder.append(tbl.getFormatizer().getValue(uid, flow));
        else
        {
            try
            {
                // The column walk matches the V9 case, with field lookups going to the IPFIX
                // flow's template.
                NFColumnDef[] cols = tbl.getTableColumns();
                NFDataFormatizer[] fmts  = tbl.getColumnFormaters();
                customStrBuilder.append(String.valueOf(uid));

                TemplateRecord tr = flow.getTemplate();
                long[] finfo ;
                NFColumnDef c ;
                for(int i = 1,j=cols.length; i < j; i++)
                {
                     c = cols[i];
                     finfo = c.getFieldList()!=null?tr.getFieldsInfo(c.getFieldList()):tr.getFieldInfo(c.getField());
                     customStrBuilder.append(",").append(  fmts[i].getValue(finfo, c.getDefaultValue() ,flow) );
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // Any failure is printed and rethrown unchecked, so the caller receives it instead
                // of a short row.
                throw new RuntimeException(ex);
            }

       }
    }
    @Override
     public void getFlowRecord(WlcFlow flow,long uid,NFTableDef tbl,CustomStrBuilder customStrBuilder)
    {
          // WLC rows also defer to the table formatizer when one is set.
          if(tbl.getFormatizer()!=null)
            customStrBuilder.append(tbl.getFormatizer().getValue(uid, flow));
        else
        {
            try
            {
                NFColumnDef[] cols = tbl.getTableColumns();
                NFDataFormatizer[] fmts  = tbl.getColumnFormaters();
                customStrBuilder.append(String.valueOf(uid));

                TemplateRecord tr = flow.getTemplate();
                long[] finfo ;
                NFColumnDef c ;
                // the last three columns are appended separately below
                for(int i = 1,j=cols.length-3; i < j; i++)
                {
                     c = cols[i];
                     finfo = c.getFieldList()!=null?tr.getFieldsInfo(c.getFieldList()):tr.getFieldInfo(c.getField());
                     customStrBuilder.append(",").append(  fmts[i].getValue(finfo, c.getDefaultValue() ,flow) );
                }
                 // With ten columns, the loop fills indices 1 to 6 and these three appends fill 7
                 // to 9, so the row still holds ten values counting the uid. The table must
                 // therefore end with router ID, flow time and AP MAC, in that order.
                 customStrBuilder.append(",").append(flow.getRouterID());
                 // The flow time goes through the flow's date formatting, like the time columns of
                 // the fixed rows.
                 customStrBuilder.append(",").append(flow.getDateFormatString(flow.getFlowTime()));
                 customStrBuilder.append(",").append(flow.getApmacId());
         }
            catch (Exception ex)
            {
                // Exceptions are printed and handed on, so the caller stores no partial row.
                ex.printStackTrace();
                throw new RuntimeException(ex);
            }

       }
    }

    @Override
    public void getCloudFlowString(CloudFlow flow, CustomStrBuilder sb) {
    }
}
