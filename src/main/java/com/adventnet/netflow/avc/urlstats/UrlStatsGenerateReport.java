/*
 * Produces URL (HTTP host) statistics rows for one interface or for a business view over a time
 * range. Each report call resolves a raw flow table and a temporary URL metadata table, then asks
 * UrlStatsQueryGenerator for the SQL. The SQL runs through DBQueryUtil, and afterwards any table
 * whose name marks it as temporary is dropped. The class is a lazily created singleton, and it
 * picks its query handler once, from NetFlowUtil.dbType.
 */
package com.adventnet.netflow.avc.urlstats;

import com.adventnet.netflow.beans.GenerateQuery;
import com.adventnet.netflow.beans.ReportDetailsUtil;
import com.adventnet.netflow.flow.collector.VWServiceUtil;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.medianet.MediaNetTableHandler;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.netflow.utils.GenerateQueryHandler;
import com.adventnet.netflow.utils.MssqlGenerateQueryHandler;

import java.util.Vector;

public class UrlStatsGenerateReport
{
    /**
     * The handle is created on first use in getHandle and then reused for every later call.
     */
    private GenerateQueryHandler handle = null;
    private static UrlStatsGenerateReport singleInst = null;

    /**
     * This method is used to get the single instance of this class
     * @return UrlStatsGenerateReport
     */
    public static synchronized UrlStatsGenerateReport getInstance()
    {
        if( singleInst == null)
        {
            singleInst = new  UrlStatsGenerateReport();
        }
        return singleInst;
    }

    private synchronized GenerateQueryHandler getHandle()
    {
        if(handle == null)
        {
            // A dbType of 2 selects the generic handler; every other value selects the MSSQL
            // handler.
            if( NetFlowUtil.dbType == 2 )
            {
                handle = new GenerateQueryHandler();
            }
            else
            {
                handle = new MssqlGenerateQueryHandler();
            }
        }
        return handle;
    }
  
    /**
     * Returns only the temporary URL table name. Unlike the report methods below, this method
     * leaves that table in place.
     */
    public String getUrlStatsTempTable(String ifIndex, boolean isBus, long startTime, long endTime)
    {
        Vector ifIndexVect = new Vector();
        String urlTable = "";
        if(!isBus)
        {
            urlTable = UrlStatsTableHandler.getInstance().getTempURLMetaTable(ifIndex,startTime, endTime);
        }
        else
        {
            ifIndexVect.add(ifIndex);
            // The vector holding the single view ID is replaced by the list of interfaces that the
            // business view expands to.
            ifIndexVect = getHandle().getBusinessViewListVector(ifIndexVect);
            urlTable = UrlStatsTableHandler.getInstance().getTempURLMetaTable(ifIndexVect,startTime, endTime);
        }
        return urlTable;
    }
    
    
    /**
     * This method is used to get the URL stats result for the main page
     * @param app
     * @param startTime
     * @param endTime
     * @param ifIndex
     * @param isBus
     * @param rows
     * @param pageCount
     * @return Vector
     */
    public Vector getURLStatsResult(String app, long startTime, long endTime, String ifIndex, boolean isBus,long rows, long pageCount)
    {
        Vector urlVect = new Vector();
        ReportDetailsUtil repUtil = ReportDetailsUtil.getInstance();
        Vector ifIndexVect = new Vector();
        
        String rawTable = "";
        String urlTable = "";
        String ifGrp = "";
        // This converts the page into an offset plus a count that is one larger than the page. For
        // example, rows 10 and page 3 give startRow 20 and endRow 11.
        long startRow = (pageCount - 1) * rows;
        long endRow = rows + 1;

        String sTime = repUtil.getTimeStamp(startTime);
        String eTime = repUtil.getTimeStamp(endTime);
        
        if(!isBus)
        {
            // new Long parses ifIndex, so a non-numeric index throws NumberFormatException here.
            // The router ID then picks the raw table for the time range.
            Long routerId = NetFlowCacheMgr.getSingletonInstance().getRouterID(new Long(ifIndex));       
            rawTable = GenerateQuery.getInstance().getCurrentNetFlowRawTable(routerId.toString(), startTime, endTime);
            urlTable = UrlStatsTableHandler.getInstance().getTempURLMetaTable(ifIndex,startTime, endTime);
        }
        else
        {
            // ifGrp is the business-view criterion that the generator writes straight after SRC_IF
            // or DST_IF.
            ifGrp = getHandle().getQueryForBussView(Long.parseLong(ifIndex));
            ifIndexVect.add(ifIndex);
            ifIndexVect = getHandle().getBusinessViewListVector(ifIndexVect);
            rawTable = GenerateQuery.getInstance().getCurrentNetFlowRaw(ifIndexVect,startTime, endTime );
            urlTable = UrlStatsTableHandler.getInstance().getTempURLMetaTable(ifIndexVect,startTime, endTime);        
        }    
        
        // If either table could not be resolved, no query runs and the empty vector is returned.
        if(urlTable != null && rawTable != null)
        {
            String urlQuery = UrlStatsQueryGenerator.getInstance().urlReportQuery(app, rawTable, urlTable, sTime, eTime, ifIndex, isBus, startRow, endRow,ifGrp);
            urlVect = DBQueryUtil.getInstance().getResult(urlQuery, 4L, VWServiceUtil.isVWDB(), null);
        }
        
        //Dropping the temporary tables
        if(urlTable != null && urlTable.indexOf("TempURL_") != -1)
        {
            MediaNetTableHandler.getInstance().dropMediaNetTable(urlTable);
        }
        if(rawTable != null && rawTable.indexOf("TempRaw") != -1)
        {
            MediaNetTableHandler.getInstance().dropMediaNetTable(rawTable);
        }
        return urlVect;
    }


    /**
     * This method is used to get the result for the URL details page
     * @param app
     * @param host
     * @param startTime
     * @param endTime
     * @param ifIndex
     * @param isBus
     * @param rows
     * @param pageCount
     * @return Vector
     */
    public Vector getURLDetailsResult(String app, String host, long startTime, long endTime, String ifIndex, boolean isBus,long rows, long pageCount)
    {       
        Vector urlVect = new Vector();
        ReportDetailsUtil repUtil = ReportDetailsUtil.getInstance();
        Vector ifIndexVect = new Vector();
        long cols = 12;
        // The value passed to getResult rises from 12 to 14 only when ipv6Chk is on and the store
        // is VW or dbType 2.
        if (((VWServiceUtil.isVWDB() || NetFlowUtil.dbType == 2)) && NetFlowUtil.ipv6Chk)
        	cols = 14;
        String rawTable = "";
        String urlTable = "";
        String ifGrp = "";
        long startRow = (pageCount - 1) * rows;
        long endRow = rows + 1;

        String sTime = repUtil.getTimeStamp(startTime);
        String eTime = repUtil.getTimeStamp(endTime);   
        
        if(!isBus)
        {
            Long routerId = NetFlowCacheMgr.getSingletonInstance().getRouterID(new Long(ifIndex));       
            rawTable = GenerateQuery.getInstance().getCurrentNetFlowRawTable(routerId.toString(), startTime, endTime);
            urlTable = UrlStatsTableHandler.getInstance().getTempURLMetaTable(ifIndex,startTime, endTime);
        }
        else
        {
            ifGrp = getHandle().getQueryForBussView(Long.parseLong(ifIndex));
            ifIndexVect.add(ifIndex);
            ifIndexVect = getHandle().getBusinessViewListVector(ifIndexVect);
            rawTable = GenerateQuery.getInstance().getCurrentNetFlowRaw(ifIndexVect,startTime, endTime );
            urlTable = UrlStatsTableHandler.getInstance().getTempURLMetaTable(ifIndexVect,startTime, endTime);        
        }         
        if(urlTable != null && rawTable != null)
        {
            String urlQuery = UrlStatsQueryGenerator.getInstance().urlDetailsQuery(app, host, rawTable, urlTable, sTime, eTime, ifIndex, isBus, startRow, endRow,ifGrp);
            urlVect = DBQueryUtil.getInstance().getResult(urlQuery, cols, VWServiceUtil.isVWDB(), null);
        }
         
        // This page drops its temporary tables through UrlStatsTableHandler.dropTable, whereas the
        // main page uses MediaNetTableHandler.
        if(urlTable != null && urlTable.indexOf("TempURL_") != -1)
        {
            UrlStatsTableHandler.getInstance().dropTable(urlTable);
        }
        if(rawTable != null && rawTable.indexOf("TempRaw") != -1)
        {
            UrlStatsTableHandler.getInstance().dropTable(rawTable);
        }

        return urlVect;
    }

}
