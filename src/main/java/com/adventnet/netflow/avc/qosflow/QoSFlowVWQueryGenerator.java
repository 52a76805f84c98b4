/*
 * Builds SQL text for QoS flow reports on the VW store. The temporary QoS object here is a view,
 * so the drop query removes a view. Each report method joins or filters QoS rows by interface,
 * policy, class and collection time. getLimitSuffix supplies the same OFFSET/FETCH paging tail to
 * every ranked query. qosStatQuery differs from the rest: it returns query fragments for the
 * caller to assemble, not a full statement.
 */
package com.adventnet.netflow.avc.qosflow;

import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.medianet.MediaNetQueryGenerator;
import com.adventnet.netflow.medianet.MediaServerUtil;

import java.util.logging.Logger;

public class QoSFlowVWQueryGenerator extends QoSFlowQueryGenerator
{


    private static final Logger NF_LOGGER = Logger.getLogger("com.adventnet.netflow");
    /**
     * The protected constructor limits creation to this package and to subclasses.
     */
    protected QoSFlowVWQueryGenerator() {}
    /**
     * To get the drop query
     */

    @Override
    public String getQoSDropQuery(String tempTableName)
    {
    	// IF EXISTS lets the drop run on a name whose view was never created, without raising an
    	// error.
    	String qry="DROP VIEW IF  EXISTS "+tempTableName;    	
    	return qry;
    }


   /**
    * To drop the qos table
    */

    @Override
    public boolean dropQoSTable(String tName)
    {
    	String dropQry="";
    	// The drop statement comes from MediaNetQueryGenerator, not from getQoSDropQuery above.
    	dropQry= MediaNetQueryGenerator.getInstance().getMediaNetDropQuery(tName);
    	try 
       	{
           	// Any exception is swallowed and only reported as false, so the caller cannot tell a
           	// missing object from a failed connection.
           	MediaServerUtil.getInstance().executeUpdate(dropQry);
           	return true;
       	}
       	catch(Exception e) 
       	{
	       	return false;
       	}
    }

    /*
     * This method is used to construct query for getting QoS details.
     * @param app QoSIN / QoSOUT
     * @param rawTable
     * @param qosTable
     * @param startTime
     * @param endTime
     * @param index
     * @param policy
     * @param classes
     * @param isBus
     * @param startRow
     * @param endRow
     * @return
     */
    @Override
    public String getQosConvReportQuery(String app, String rawTable, String qosTable, String startTime, String endTime,String index, String policy, String classes,boolean isBus, long startRow, long endRow, String ifGrp)
    {
        StringBuilder qosFlowQuery = new StringBuilder();

        // MAX(-366) puts a constant into COLD in a form the GROUP BY accepts. fRate divides summed
        // octets by the flow's duration in seconds, and nullif turns a zero duration into NULL
        // instead of a division error. For example, 6000 octets over a 60 s flow gives 100.
        qosFlowQuery.append(" select (SRC_ADDR_ID) as COLA, (DST_ADDR_ID) as COLB, B.NBAR_APP_ID as COLC, MAX(-366) as COLD, PROT_ID as COLE, SUM(B.OCTETS) as n,  MAX(PORT) as COLF, MAX(DST_PORT) as COLG,  TOS/4  as COLH, sum(B.OCTETS)/nullif((unix_timestamp(FLOW_END_TIME)-unix_timestamp(FLOW_START_TIME)),0) as fRate ");
	    qosFlowQuery.append(", B.NBAR_APP_ID as COLNBR, policy_id as COLPL, class_id as COLCL ");

	    // These two IPv6 columns must stay matched with the extra GROUP BY columns added under the
	    // same flag further down.
	    if(NetFlowUtil.ipv6Chk){
			qosFlowQuery.append(", (IPV6_SRC_ADDR) as src_addr, (IPV6_DST_ADDR) as dst_addr ");
		}

	    qosFlowQuery.append(" from ").append(qosTable).append(" as A join ").append(rawTable).append(" as B on A.UID = B.UID  where ");

	    // QoSIN filters on the source interface and QoSOUT on the destination interface.
	    if("QoSIN".equals(app))
	    {
	        qosFlowQuery.append("B.SRC_IF = '");
	    }
	    else if("QoSOUT".equals(app))
	    {
	        qosFlowQuery.append("B.DST_IF = '");
    	}
	    // Single quotes in policy and class are doubled, so O'X becomes O''X. String.valueOf turns
	    // a null into the literal text null.
	    qosFlowQuery.append(index).append("' and policy_id ='"+ String.valueOf(policy).replace("'", "''") +"' and class_id = '"+ String.valueOf(classes).replace("'", "''"));
	    qosFlowQuery.append("' and B.COLLECTION_TIME between '");
	    qosFlowQuery.append(startTime).append("' and '").append(endTime).append("'");    
		// FLOW_START_TIME and FLOW_END_TIME are grouping columns so that fRate can use them
		// without aggregation; each distinct flow window therefore forms its own row.
		qosFlowQuery.append(" group by SRC_ADDR_ID, DST_ADDR_ID, B.NBAR_APP_ID, PROT_ID, TOS/4, B.NBAR_APP_ID, FLOW_START_TIME, FLOW_END_TIME, policy_id, class_id ");
		
		if(NetFlowUtil.ipv6Chk){
			qosFlowQuery.append(", IPV6_SRC_ADDR, IPV6_DST_ADDR ");
		}

		qosFlowQuery.append(" order by n desc ");
		// The paging tail goes after ORDER BY because OFFSET/FETCH depends on that ordering.
		qosFlowQuery.append(getLimitSuffix(startRow,endRow));        
        NF_LOGGER.finer(" getQosConvReportQuery VW : "+qosFlowQuery.toString());
        return qosFlowQuery.toString();
    }
    
    /**
     * To get the qos Stat query
     */

     @Override
     public String[] qosStatQuery(String app,String index, boolean isBuss, long startRow, long endRow,boolean isShowApp, String ifGrp)
     {
	    // Slots 0 to 3 hold the select list, the group-by list, the interface criterion, and the
	    // ordering plus paging tail. Slots 4 and 5 hold "true"/"false" strings, and only slot 5
	    // ever changes.
	    String[] qry = new String[6];
	    qry[4]="true";
	    qry[5]="true";
		qry[0]=" sum(OCTETS) as OCTETS,POLICY_ID ,CLASS_ID ";
	    qry[1]=" POLICY_ID ,CLASS_ID ";
	    qry[3]=" ORDER BY OCTETS desc "+getLimitSuffix(startRow,endRow);	
	    if(isShowApp)
		{
		    qry[0]=qry[0]+ ", NBAR_APP_ID  ";
		    qry[1]=qry[1]+ " ,NBAR_APP_ID  ";
		    // With per-application rows, the ranking and the paging tail are both replaced by
		    // plain policy/class ordering, so every row comes back.
		    qry[3]=" ORDER by  POLICY_ID ,CLASS_ID ";
		    qry[5]="false";
		}
		String critQry1 ="SRC_IF ";
		
		if("QoSOUT".equals(app))
		{
		    critQry1 = "DST_IF ";
		}
		StringBuilder critQry = new StringBuilder(critQry1);

		// For a business view, ifGrp is appended right after the column and must carry its own
		// operator and values. Otherwise the index follows = unquoted.
		if(isBuss)
		    critQry.append(ifGrp);
		else
		{
		    critQry.append("=");
		    critQry.append(index);
		}
		qry[2]=critQry.toString();
		return qry;
    }

    /**
     * To get the qos Stats query
     */
    
    @Override
    public String qosStatsQuery(String app, String qosTable, String fTime, String tTime, String index, boolean isBuss, long startRow, long endRow,boolean isShowApp, String ifGrp, String policyID, String classID)
    {   
        StringBuilder query = new StringBuilder();
        query.append("select SUM(OCTETS) as n,policy_id as COLA,class_id as COLB ");
        if(isShowApp){
            query.append(", nbar_app_id as COLC ");
        }            
        query.append(" from ");
        query.append(qosTable);
        query.append(" where ");
        // Unlike qosStatQuery, a single index is quoted here, and the column is chosen together
        // with the business-view branch.
        if("QoSIN".equals(app))
        {
            if(isBuss){
                query.append("src_if ");
                query.append(ifGrp);
            }else{
                query.append("src_if= '");
                query.append(index).append("' ");
            }
        }
        else if("QoSOUT".equals(app))
        {
            if(isBuss){
                query.append("dst_if");
                query.append(ifGrp);                
            }else{
                query.append("dst_if='");
                query.append(index).append("' ");
            }    
        }
        // A null or empty policy or class ID leaves that filter out, so all policies or classes
        // are counted.
        if(policyID != null && !"".equalsIgnoreCase(policyID)){
            query.append(" and POLICY_ID='").append(policyID).append("' ");        	
        }
        if(classID != null && !"".equalsIgnoreCase(classID)){
            query.append(" and CLASS_ID='").append(classID).append("' ");        	
        }        
        query.append(" and COLLECTION_TIME between '");
        query.append(fTime);
        query.append("' and '");
        query.append(tTime);

        // Both branches start with the quote that closes tTime. Per-application output is sorted
        // by policy and class with no paging. The plain output is ranked by octets and paged.
        if(isShowApp){
        	query.append("' group by policy_id, class_id, nbar_app_id order by cola, colb");
        } else {
        	query.append("' group by policy_id,class_id ");        	        	
        	query.append("order by n desc ");
        	query.append(getLimitSuffix(startRow,endRow));
        }        
        NF_LOGGER.finer("qosStatsQuery VW: "+query.toString());
        return query.toString();
    }

    
    /**
     * To get the qos drop query
     */
    @Override
    public String qosDropsQuery(String app, String qosTable, String qosDropTable, String fTime, String tTime, String index, boolean isBuss, long startRow, long endRow,String ifGrp)
    {
        StringBuilder qry = new StringBuilder();

        // QoS rows are joined to drop counts on QUEUE_INDEX and ranked by drop count, highest
        // first, before paging.
        qry.append(" select OCTETS as n, A.QUEUE_INDEX as COLQI, Policy_id as COLA, class_id as COLB, queue_drops as COLQD from ");
        qry.append(qosTable).append(" as A inner Join ").append(qosDropTable).append(" as B on A.QUEUE_INDEX=B.QUEUE_INDEX ");
        qry.append(" order by COLQD desc ");
        qry.append(getLimitSuffix(startRow,endRow));
        
        NF_LOGGER.finer(" qosDropsQuery VW : "+qry.toString());
        return qry.toString();
    }
    
    /**
     * enRow is a row count, not an end index. stRow 20 and enRow 11 give " OFFSET 20 fetch next 11
     * rows only". A negative enRow turns paging off and returns an empty suffix.
     */
    public String getLimitSuffix(long stRow,long enRow){
    	if(enRow<0)
    		return "";
    	return " OFFSET "+stRow+" fetch next "+enRow+" rows only";
    }
    
}
