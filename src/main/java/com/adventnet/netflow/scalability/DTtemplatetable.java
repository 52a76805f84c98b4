/*
 * Holds the settings for one template table: its name, the alter statement to run on each copy
 * made from it, and the metadata table that records those copies (NFA_MetaTable unless set). It
 * also holds a static key chosen by database type.
 */
package com.adventnet.netflow.scalability;

import com.adventnet.netflow.flow.util.NetFlowUtil;

public class DTtemplatetable {
    private String templatetbl_name = null;
    public static String altrQry    = "pgsql_altr";
    private String altrQryStr       = null;
    private String metaTable        = "NFA_MetaTable";

    /**
     * Picks the key from NetFlowUtil.dbType: 1 gives mssql_altr, 2 gives mysql_altr, and any other
     * value gives pgsql_altr. The field is static, so the last call applies to every instance.
     */
    protected void setAltrQry(){
        switch(NetFlowUtil.dbType){
            case 1:
                altrQry = "mssql_altr";
                break;
            case 2:
                altrQry = "mysql_altr";
                break;
            default:
                altrQry = "pgsql_altr";
        }
    }
    protected void setAltrQryStr(String altrQrystr){
        this.altrQryStr = altrQrystr;
    }
    protected String getAltrQryStr(){
        return altrQryStr;
    }

    void setTempltetbl_name(String tempname){
        this.templatetbl_name=tempname;
    }

    public String gettemplatetblName(){
        return templatetbl_name ;
    }
    public void setMetaTable(String metaTable) {
        this.metaTable = metaTable;
    }

    public String getMetaTable() {
        return metaTable;
    }
 }
