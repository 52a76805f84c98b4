/*
 * Holds the definition of one flow-storage table: its columns keyed by sequence number, a
 * name-to-sequence lookup, per-column index overrides, disabled columns, sub-table names and
 * match-field lists. From these it builds CREATE TABLE text for MSSQL, PSQL, VW or MYSQL, and for
 * MySQL the column clause of a load statement. Columns come in through addColumnDef. reinit or
 * getCreateTableQuery then derives, in order, columnList, the per-database tableCols with the
 * parallel fmtList, and the cached queryTemp. disableColumn and enableColumn move a column between
 * nfColMap and exclColMap and call reinit, so every cache is rebuilt from the current columns.
 */
package com.adventnet.netflow.meta;

import com.adventnet.netflow.cstore.CstoreUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.logging.Logger;

public class NFTableDef {
    
    
    /**
     * Category codes stored in ctgy. hasSubTable tests only BASE_TABLE and isSubTable tests only
     * SUB_TABLE; no method here branches on BASE_SUB_TABLE.
     */
    public static final long BASE_TABLE = 1;
    
    public static final long SUB_TABLE = 2;
    
    public static final long BASE_SUB_TABLE = 3;
    
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");

    /**
     * Device type codes stored in rtype. The only one this class compares against is IPV4_ROUTER,
     * in isRouterUpdate.
     */
    public static final long         IPV4_ROUTER     = 0;
    public static final long         MEDIANET_ROUTER = 4;
    public static final long         AVC_ROUTER      = 5;
    public static final long         APPFLOW_ROUTER  = 6;
    public static final long         FNF_ROUTER      = 7;
    public static final long         WLC_ROUTER      = 8;
    public static final long         WLC_MERAKI_ROUTER      = 2;
    public static final long         CLOUD_FLOW_DEVICE      = 9;
    
    /**
     * Codes kept in status; this class stores and returns them without branching on them.
     */
    public static final long         ENABLED  = 0;
    public static final long         DISABLED = 1;

    private Long                 id               = null;
    private String               name             = null;
    private String               tblName          = null;
    private String               baseTblName      = null;
    private boolean              islookup         = Boolean.FALSE;
    /**
     * A query builder sets this to true once it emits index text. Nothing here sets it back to
     * false, not even reinit or clearAll.
     */
    private boolean              indexed          = Boolean.FALSE;

    /**
     * A new definition counts as a sub-table until setCtgy says otherwise.
     */
    private long                 ctgy             = SUB_TABLE;
    private NFDataFormatizer     formatizer       = null;
    private String               fmtname          = null;
    private String               dlogFile         = "flow_log";
    private NFMetaTable          metaTbl          = null;

    /**
     * A TreeMap, so columnList and every generated column list follow ascending sequence number.
     */
    private TreeMap<Long, NFColumnDef>  nfColMap = null;
    /**
     * Maps each column name to its sequence number, the key into nfColMap.
     */
    private HashMap<String, Long>       nameIdMap = null;
    
    /**
     * Keyed by column id (col.getId()), not by sequence number. The value overrides the column's
     * own index number in getColumnIndex.
     */
    private TreeMap<Long, Long>     colIndexMap = null;
    
    /**
     * Holds columns removed by disableColumn, under their sequence numbers, so enableColumn can
     * put them back in the same position.
     */
    private TreeMap<Long, NFColumnDef> exclColMap = null;
    
    /**
     * columnList holds every active column. tableCols is the subset that has a data type for the
     * last database built. fmtList has the same length and order as tableCols.
     */
    private NFColumnDef[]        columnList     = null;
    private NFColumnDef[]        tableCols      = null;
    private NFDataFormatizer[]   fmtList        = null;
    /**
     * Cached array built from subTblMap values; getSubTableList rebuilds it only when it is null.
     */
    private String[]             subtblList     = null;
    /**
     * Key and value are the same trimmed name, so the map acts as a set and duplicate names
     * collapse.
     */
    private HashMap<String,String>subTblMap     = null;
    private String[]             baseTblList     = null;
    private String[]             matchAllF      = null;
    private String[]             matchAnyF      = null;
    private String[]             notExitF       = null;
    /**
     * queryTemp is shared by all four template builders and holds the text of the database in
     * queryDb. insertColMysql is rebuilt by reinit for MySQL, and clearAll does not reset it.
     */
    private String               queryTemp      = null;
    private String               insertColMysql = null;
    /**
     * Cache key of the last getCreateTableQuery call, for example "PSQL" or "PSQL_Cstore".
     */
    private String               queryDb        = null;
    
    private long                 rtype          = IPV4_ROUTER;
    private long                 status         = ENABLED;
    /**
     * Raw MySQL index clause that replaces the generated INDEX(col) list when it is non-empty.
     */
    private String               colindex       = null;
    
    /**
     * Last column id handed out by getNextColId; it starts at 0.
     */
    private long                 colcount        = 0;
    
    /**
     * Joined as STMT1 + name + "'" + STMT2 + name, these give IF NOT EXISTS (select * from
     * sysobjects where name='T' and xtype='U') CREATE TABLE T, so the create runs only when table
     * T is missing.
     */
    public static final String   MSSQL_CREATE_STMT1 = " IF NOT EXISTS (select * from sysobjects where name='";
    public static final String   MSSQL_CREATE_STMT2 = " and xtype='U') CREATE TABLE ";
    public static final String   CREATE_IF_NOT_EXIST = " CREATE TABLE IF NOT EXISTS ";

    public static final String   CREATE_INDEX_MSSQL = " CREATE NONCLUSTERED INDEX ";
    
    public static final String DROP_INDEX_PSQL = " DROP INDEX IF EXISTS ";
    public static final String   CREATE_INDEX_PSQL = " CREATE INDEX ";


    
    public NFTableDef(Long id, String name) {
        this.id = id;
        this.name = name;
    }
    
    /**
     * Pre-increments, so the first call returns 1 and getMaxColId afterwards returns the last id
     * issued.
     */
    public long getNextColId() {
        return ++colcount;
    }
    
    public long getMaxColId() {
        return colcount;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    
    public void setTableName(String tblName) {
        this.tblName = tblName;
    }
    
    public String getTableName() {
        return this.tblName;
    }
    public NFMetaTable getNFMetaTable() {
        return metaTbl;
    }

    public void setNFMetaTable(NFMetaTable metaTbl) {
        this.metaTbl =  metaTbl;
    }

    public void setCtgy(long ctgy) {
        this.ctgy = ctgy ;
    }
    
    public long getCtgy() {
        return this.ctgy;
    }
    
    public String getBaseTableName() {
        return this.baseTblName;
    }
    
    public void setBaseTableName(String baseTblName) {
        this.baseTblName = baseTblName;
    }
    
    public void setBaseTableList(String[] baseTblList) {
        this.baseTblList = baseTblList;
    }
    
    public String[] getBaseTableList() {
        return this.baseTblList;
    }
    
    public void setIsLookUp(boolean islookup) {
        this.islookup = islookup;
    }
    
    public boolean isLookUp() {
        return this.islookup;
    }
    
    public boolean hasIndex() {
        return this.indexed;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    public long getStatus() {
        return this.status;
    }
    
    public void setRType(long rtype) {
        this.rtype = rtype;
    }

    public long getRType() {
        return this.rtype;
    }
    
    public void setDataLogFile(String dlogFile) {
        this.dlogFile = dlogFile;
    }

    public String getDataLogFile() {
        return this.dlogFile;
    }

    public NFDataFormatizer getFormatizer() {
        return this.formatizer;
    }
    
    public String getFormatizerName() {
        return this.fmtname;
    } 
    
    public void setFormatizerName(String fmtname) {
        this.fmtname = fmtname;
        // Resolves the formatter from the catalog at once, so formatizer always matches the last
        // name given.
        this.formatizer = NFDataFormatCatalog.getInstance().getFormatizer(fmtname);
    }
    /**
     * True only for a non-IPv4 device type on a base table whose meta table counts flows. The meta
     * table is read only when the first two tests pass, so it must be set in that case.
     */
    public boolean isRouterUpdate(){
        return this.getRType() != IPV4_ROUTER && this.getCtgy() == BASE_TABLE && this.getNFMetaTable().isCountFlows();
    }
    
    public void setColumnIndexStr(String colindex){
        this.colindex = colindex;

    }
    public String getColumnIndexStr(){
        return colindex;
    }
    /**
     * Ignores a null array. Each name is trimmed before it is stored, so " t1" and "t1" count as
     * one sub-table.
     */
    public void addSubTable(String[] tbllist) {
        if(tbllist == null) {
            return;
        }
        if(subTblMap == null) {
            subTblMap = new HashMap<String,String>();
        }
       
        for(int i=0; i< tbllist.length; i++) {
            String tblname = tbllist[i].trim();
            subTblMap.put(tblname, tblname);
        }        
    }
    
    /**
     * Returns the removed name, or null if it was absent or there are no sub-tables. After a
     * removal the cached array is rebuilt; it becomes null when the last name goes, because
     * getSubTableList returns null for an empty map.
     */
    public String removeSubTable(String tblName) {
        if((subtblsize() == 0) ) {
            return null;
        }
        String tbl =subTblMap.remove(tblName);
        if(tbl != null){
           subtblList = null;
           subtblList = getSubTableList();
        }
        return tbl;
    }
    
    /**
     * The array follows HashMap iteration order, not insertion order. It returns null when there
     * are no sub-tables.
     */
    public String[] getSubTableList() {
        
        if(subtblList != null) {
           return subtblList;
        }
        
        if((subtblsize() == 0) ) {
            return null;
        }
            
        Object items[] = subTblMap.values().toArray();
        String[] tbllist = new String[items.length];
        System.arraycopy(items, 0, tbllist, 0, items.length);
        subtblList = tbllist;
        return subtblList;
    }
    
    public boolean hasSubTable() {
        return(this.getCtgy() == BASE_TABLE &&  (subtblsize() != 0));
    }
    
    public boolean isSubTable() {
        return(this.getCtgy() == SUB_TABLE &&  (this.getBaseTableName() != null));
    }
    
    public long size() {
        return(nfColMap == null) ? 0 : nfColMap.size();
    }
    
    public long subtblsize() {
        return(subTblMap == null) ? 0 : subTblMap.size();
    }
    
    public long indexsize() {
        return(colIndexMap == null) ? 0 : colIndexMap.size();
    }
    
    public void setMatchAllFields(String[] matchAllF) {
        this.matchAllF = matchAllF;
    }
    
    public String[] getMatchAllFields() {
        return this.matchAllF;
    }

    public void setMatchAnyFields(String[] matchAnyF) {
        this.matchAnyF = matchAnyF;
    }
    
    public String[] getMatchAnyFields() {
        return this.matchAnyF;
    }

    public void setNotMatchFields(String[] notExitF) {
        this.notExitF = notExitF;
    }
    
    public String[] getNotMatchFields() {
        return this.notExitF;
    }

    /**
     * Resolves the name to a sequence number, then the column. For an unknown name the key is
     * null, and a naturally ordered TreeMap throws NullPointerException on get(null). The catch
     * prints that trace and the method returns null.
     */
    public NFColumnDef getColumn(String colName) {
        try {
        return (size() == 0) ? null : nfColMap.get((Long)nameIdMap.get(colName));
        }catch(Exception ex){
            ex.printStackTrace();
        }                
        
        return null;
    }

    public NFColumnDef getColumn(Long cid) {
        return (size() == 0) ? null : nfColMap.get(cid);
    }

    /**
     * Returns the override index for a column id, or null when none was registered.
     */
    private Long getColumnIndex(Long cid){
       Object o = (indexsize() == 0) ? null : colIndexMap.get(cid);
       return (o == null) ? null : (Long)o;
    }    
    
    
    /**
     * An override from colIndexMap wins over the column's own index. The query builders read a
     * result of -1 as "no index for this column".
     */
    public long getColumnIndex(NFColumnDef col){
       Long index = getColumnIndex(col.getId());
       return (index == null) ? col.getColumnIndex() : index.longValue();
    }    
    

    /**
     * Built only while columnList is null; clearAll resets it, so the next build follows columns
     * disabled or enabled since. At least one column must have been added first.
     */
    public void setColumnList() {
        if(columnList == null) {
            Object items[] = (nfColMap.values().toArray());
             NFColumnDef[]  collist = new NFColumnDef[items.length];
              System.arraycopy(items, 0, collist, 0, items.length);
              columnList = collist;
           }        
     }        
        
     public NFColumnDef[] getColumnList() {
           return this.columnList;
    }
        
    
    public void addColumnDef(Long seqNo, NFColumnDef col) {
        addColumnDef(seqNo, null, col);
    }
    
    /**
     * The first column creates all three maps. Because they are recreated whenever the table is
     * empty, index overrides from earlier columns are dropped at that point. Reusing a sequence
     * number replaces that column and removes the old name from nameIdMap, so only the new name
     * resolves. The index, when given, is stored under the column id.
     */
    public void addColumnDef(Long seqNo, Long index, NFColumnDef col) {
        if(col == null) {
            return ;
        }
        
        if(size() == 0){
            nameIdMap = new HashMap<String,Long>();        
            nfColMap = new TreeMap<Long, NFColumnDef>();
            colIndexMap = new TreeMap<Long,Long>();
        }else{
            NFColumnDef prevObj = (NFColumnDef) nfColMap.get(seqNo);
            if(prevObj != null) {
               nameIdMap.remove(prevObj.getName());
            }
        }
        
        nfColMap.put(seqNo, col);
        nameIdMap.put(col.getName(), seqNo);
        if(index != null){
            colIndexMap.put(col.getId(), index);
        }
    }

    /**
     * Does nothing for a null sequence number, an empty table or an unknown number, though it may
     * still create exclColMap. Otherwise it parks the column and calls reinit, so the caches and
     * query text drop it. Its index override stays in colIndexMap and applies again once the
     * column is re-enabled.
     */
    public void disableColumn(Long seqno, String dbType) {
        if(seqno == null || size() == 0) {
            return;
        }
        
        if(exclColMap == null){
            exclColMap = new TreeMap<Long, NFColumnDef>();
        }
        NFColumnDef col = getColumn(seqno);
        if(col != null) {
           exclColMap.put(seqno, col);
           this.removeColumnDef(col.getName());
           this.reinit(dbType);
        }
    }

    public NFColumnDef getExclColumn(Long seqno) {
        if(seqno == null || exclColMap == null || exclColMap.size() == 0) {
            return null;
        }
        return exclColMap.get(seqno);
     }

    /**
     * Puts the column back under its old sequence number, which restores its place in TreeMap
     * order, and then rebuilds through reinit.
     */
    public void enableColumn(Long seqno,  String dbType) {
        NFColumnDef col = getExclColumn(seqno);
        if(col != null) {
            this.addColumnDef(seqno, col);
            exclColMap.remove(seqno);
            this.reinit(dbType);
        }
    }

    /**
     * Touches only the two lookup maps, not the cached arrays or query text. disableColumn calls
     * reinit afterwards so they follow.
     */
    public void removeColumnDef(String colname) {
        if(colname == null || size() == 0) {
            return;
        }

        // columns are keyed by sequence number, resolve it from the name first
        Long seqNo = nameIdMap.get(colname);
        NFColumnDef col = (seqNo == null) ? null : nfColMap.remove(seqNo);
        if(col != null) {
           nameIdMap.remove(col.getName());
        }
    }

    

    
    public NFColumnDef[] getTableColumns(){
        return tableCols;
    }
    public NFDataFormatizer[] getColumnFormaters(){
        return fmtList;
    }
    /**
     * Builds columnList when it is unset. Columns with no data type for dbType are
     * left out of the table. A database-specific default overrides the column default. If nothing
     * qualifies, tableCols and fmtList are left unchanged, which is null after clearAll.
     */
    private void setTableColumns(String dbType) {
        this.setColumnList();
        NFColumnDef[] cols =  this.getColumnList();
        ArrayList<NFColumnDef> list = new ArrayList<NFColumnDef>();
        ArrayList<NFDataFormatizer> fmtlist = new ArrayList<NFDataFormatizer>();
        String dType, fname;
        NFDataFormatCatalog fmtCtlg = NFDataFormatCatalog.getInstance();
        for(int i=0; i< cols.length; i++) {
            dType = cols[i].getDataType(dbType);
            if(dType == null || "".equals(dType)) {
                continue;
            }
            String colDefVal = cols[i].getDefValue(dbType);
            if(colDefVal != null && !"".equals(colDefVal)) {
                // Writes the database-specific default into the shared column object, so the value
                // stays after this call and is seen by every other user of the column.
                cols[i].setDefaultValue( colDefVal);
            }

            list.add(cols[i]);
            fname = cols[i].getFormatizerName(dbType);
            // Appended at the same position as the column, so fmtList[i] formats tableCols[i].
            fmtlist.add(fmtCtlg.getFormatizer(fname));
        }
        if(list.size() > 0) {
           Object items[] = list.toArray();
           NFColumnDef[]  collist = new NFColumnDef[items.length];
           System.arraycopy(items, 0, collist, 0, items.length);
           tableCols =  collist;
           
           Object obj[] = fmtlist.toArray();
            fmtList = new NFDataFormatizer[obj.length];
            System.arraycopy(obj, 0, fmtList, 0, obj.length);
        }

    }
    
    /**
     * Fills queryTemp only for the four known types. An unknown type leaves it null.
     */
    private void initTableQuery(String dbType) {
        if(tableCols == null) {
            setTableColumns(dbType);
        }
        
        if("MSSQL".equalsIgnoreCase(dbType)){
            queryTemp = getQryTemplateMssql();
        }else if("PSQL".equalsIgnoreCase(dbType)){
            queryTemp = getQryTemplatePsql();
        }else if("VW".equalsIgnoreCase(dbType)){
            queryTemp = getQryTemplateVW();
        }else if("MYSQL".equalsIgnoreCase(dbType)){
            queryTemp = getQryTemplateMySql();
        }
    }

    /**
     * clearAll must run first so that setTableColumns rebuilds columnList from the current
     * nfColMap. The MySQL insert clause is built after tableCols exist, because it reads them. The
     * log line goes through getCreateTableQuery, and since reinit never sets queryDb, that call
     * clears and rebuilds everything again whenever queryDb differs from this database's key.
     */
    public void reinit(String dbType){
        clearAll();
        this.setTableColumns(dbType);
        if("MYSQL".equalsIgnoreCase(dbType)){
           // Reset here because clearAll leaves this cache in place, and without the reset a
           // disabled column would stay in the clause.
           insertColMysql = null;
           this.getMySqlInsertColumns();
        }
        this.initTableQuery(dbType);
        nfLogger.info(" NFTable Create Query Template DB:"+dbType+" Table:"+getTableName() + " Query: " + this.getCreateTableQuery(dbType));    
    }
    
    private void clearAll(){
        columnList = null;
        tableCols = null;
        fmtList =   null;
        queryTemp = null;
    }
    
    
    /**
     * Every builder returns queryTemp when it is set; asking for another database than the one
     * cached, or after the column store is turned on or off, builds the columns and text again.
     * An unknown type gives null.
     */
    public String getCreateTableQuery(String dbType){
        // Example: with the column store on, "PSQL" becomes "PSQL_Cstore". That key no longer
        // matches a cached "PSQL", so the caches are dropped.
        String db = CstoreUtil.isCstoreRaw() ? dbType + "_Cstore" : dbType;
        if(!db.equalsIgnoreCase(queryDb)) {
            clearAll();
            queryDb = db;
        }
        if(tableCols == null) {
            setTableColumns(dbType);
        }
        
        if("MSSQL".equalsIgnoreCase(dbType)){
            return getQryTemplateMssql();
        }else if("PSQL".equalsIgnoreCase(dbType)){
            return getQryTemplatePsql();
        }else if("VW".equalsIgnoreCase(dbType)){
            return getQryTemplateVW();
        }else if("MYSQL".equalsIgnoreCase(dbType)){
            return getQryTemplateMySql();
        }
        return null;
    }

    
 //VECTORWISE
    private String getQryTemplateVW() {
        if(queryTemp != null){
            return queryTemp;
        }
        
        String tableName = getTableName();
        NFColumnDef[] cols = getTableColumns();
        StringBuilder qry =  new StringBuilder();
        qry.append(" CREATE TABLE ").append(tableName).append(" (");

        NFColumnDef col = cols[0];
        qry.append(col.getName()).append(" ").append(col.getDataType("VW"));
        for(int i=1; i< cols.length; i++) {
            col  =  cols[i];
            qry.append( ("," + col.getName())).append(" ").append(col.getDataType("VW"));
        }
        qry.append(" ) with structure=vectorwise");
        return queryTemp = qry.toString();
    }
     
    //MS SQL
    private String getQryTemplateMssql() {
        if(queryTemp != null){
            return queryTemp;
        }
        
        String tableName = getTableName();
        NFColumnDef[] cols = getTableColumns();
        StringBuilder qry =  new StringBuilder();
        qry.append(MSSQL_CREATE_STMT1).append(tableName).append("'");
        qry.append(MSSQL_CREATE_STMT2).append(tableName).append(" (");

        StringBuilder indexqry =  new StringBuilder();
        NFColumnDef col = cols[0];
        qry.append(col.getName()).append(" ").append(col.getDataType("MSSQL"));
        boolean hasIndex = false;
        long cindex = getColumnIndex(col);
        if(cindex != -1){
           indexqry.append(CREATE_INDEX_MSSQL).append(tableName+"_IDX"+cindex).append(" ON " + tableName + " ([" + col.getName() + "])");
           hasIndex = true;
        }

        for(int i=1; i< cols.length; i++) {
            col  =  cols[i];
            qry.append( ("," + col.getName())).append(" ").append(col.getDataType("MSSQL"));
            cindex = getColumnIndex(col);
            if(cindex != -1){
               indexqry.append(CREATE_INDEX_MSSQL).append(tableName+"_IDX"+cindex).append(" ON " + tableName + " ([" + col.getName() + "])");
               hasIndex = true;
            }
        }
        qry.append(")");
        if(hasIndex){
           qry.append(indexqry.toString());
           indexed = Boolean.TRUE;
        }

        qry.append(";");
        return queryTemp = qry.toString();
    }

    //postgres
    private String getQryTemplatePsql() {
        if(queryTemp != null){
            return queryTemp;
        }
         
        NFColumnDef[] cols = getTableColumns();
        String tableName = getTableName();
        StringBuilder qry =  new StringBuilder();
        StringBuilder indexqry =  new StringBuilder();
        qry.append(CstoreUtil.isCstoreRaw() ? "CREATE FOREIGN TABLE IF NOT EXISTS " : CREATE_IF_NOT_EXIST).append(tableName).append(" (");

        NFColumnDef col = cols[0];
        qry.append(col.getName()).append(" ").append(col.getDataType("PSQL"));
        boolean hasIndex = false;
        long cindex = this.getColumnIndex(col);
        if(!CstoreUtil.isCstoreRaw() && cindex != -1){            
            indexqry.append(CREATE_INDEX_PSQL).append(tableName+"_IDX"+cindex).append(" ON " +tableName+ " (" + col.getName()  +  ");");
            hasIndex = true;
        }
            
        for(int i=1; i< cols.length; i++) {
            col  =  cols[i];
            qry.append( ("," + col.getName())).append(" ").append(col.getDataType("PSQL"));
            cindex = this.getColumnIndex(col);
            if(!CstoreUtil.isCstoreRaw() && cindex != -1){
                indexqry.append(CREATE_INDEX_PSQL).append(tableName+"_IDX"+cindex).append(" ON " + tableName + " (" + col.getName()  +  ");");
                hasIndex = true;
            }
            
        }
        
        qry.append(")");
        if(CstoreUtil.isCstoreRaw()) {
            qry.append(" SERVER CSTORE_SERVER");
        }
        qry.append(";");
        if(hasIndex){
          qry.append(indexqry.toString());
          indexed = Boolean.TRUE;
        }    
        return queryTemp = qry.toString();
    }
    
    /**
     * Every column definition is followed by a comma, which the index list (or, without one, the
     * closing bracket) follows. A non-empty column index string, when set, replaces the generated
     * INDEX(col) list. Example: indexes on a and b give "INDEX(a),INDEX(b)".
     */
    private String getQryTemplateMySql() {
        if(queryTemp != null){
            return queryTemp;
        }
         

        NFColumnDef[] cols = getTableColumns();
        String tableName = getTableName();
        StringBuilder qry =  new StringBuilder();
        qry.append(CREATE_IF_NOT_EXIST).append(tableName).append(" (");
        StringBuilder indexqry =  new StringBuilder();

        NFColumnDef col = cols[0];
        qry.append(col.getName()).append(" ").append((col.getDataType("MYSQL"))+",");
        boolean hasIndex = false;
        long cindex = this.getColumnIndex(col);
        if(cindex != -1){            
            indexqry.append("INDEX("+col.getName()+")");
            hasIndex = true;
        }
            
        for(int i=1; i< cols.length; i++) {
            col  =  cols[i];
            cindex = this.getColumnIndex(col);
            qry.append( col.getName()).append(" ").append((col.getDataType("MYSQL"))+",");
            if(cindex != -1){
                indexqry.append((hasIndex ? "," : "") + "INDEX("+col.getName()+")");
                hasIndex = true;
            }
            
        }

        if(this.getColumnIndexStr() != null && !"".equalsIgnoreCase(this.getColumnIndexStr())){
            qry.append(this.getColumnIndexStr());
            indexed = Boolean.TRUE;
        }else if(hasIndex){
            qry.append(indexqry.toString());
            indexed = Boolean.TRUE;
        }else{
            // No index list follows, so the comma after the last column definition is removed.
            // Example: "(a T,b T," becomes "(a T,b T" before ")" is added.
            qry.setLength(qry.length() - 1);
        }
        qry.append(")");
        return queryTemp = qry.toString();    
    }
    
    public String getMySqlCreateTableQuery(){
        return getCreateTableQuery("MYSQL");
    }
    
    public String getMySqlInsertColumns(){
        if(insertColMysql != null){
            return insertColMysql;    
        }
        NFColumnDef[] cols = getTableColumns();
        StringBuffer ipV6Col = new StringBuffer();
        StringBuilder varStr = new StringBuilder();    
        String os  = System.getProperty("os.name");
        ipV6Col.append("LINES TERMINATED BY '");
        ipV6Col.append( "\\n'(" + cols[0].getName());
        boolean isFirstVar = false;
        for(int i=1,j=0; i< cols.length; i++,j++) {
            if(cols[i].getDataType("MYSQL").contains("varbinary")){
               ipV6Col.append(",@var"+j);
               if(!isFirstVar){
                  isFirstVar = true;
                  varStr.append(" set "+ cols[i].getName()+" = inetipv6_pton(@var"+j+")");
               }else{
                  varStr.append(", "+ cols[i].getName()+" = inetipv6_pton(@var"+j+")");   
               }
            }else{
                ipV6Col.append("," + cols[i].getName());
            }
        }
        ipV6Col.append(")").append(varStr.toString());
        insertColMysql = ipV6Col.toString();
        return insertColMysql;        
    }

    /**
     * Needs metaTbl set and columnList built, because both are dereferenced without a null check.
     * It lists every active column in sequence order, whatever database was last built.
     */
    @Override
    public String toString() {
        StringBuilder content =  new StringBuilder();
        content.append("<NFTableDef ID=\"" + getId() + "\" " +
                    "NAME=\"" + getName() +
                    "\" TABLE_NAME=\"" +getTableName()+
                    "\" META_TABLE=\"" +getNFMetaTable().getMetaTableName() +  "\"");

        if(getBaseTableName() != null) {
           content.append( (" BASE_TABLE=\"" + getBaseTableName() + "\""));
        }

        if(getSubTableList() != null) {
           String[] list = getSubTableList();
           StringBuilder subtbl = new StringBuilder();
           for(int j=0; j<list.length; j++) {
               subtbl.append(list[j]);
           }
           content.append( (" SUB_TABLE=\"" + subtbl.toString() + "\""));
        }
        content.append( ("IS_LOOKUP=\"" + isLookUp() + "\""));
        StringBuilder keyFContent =  new StringBuilder();
        String[] matchFlds = getMatchAllFields();
        if(matchFlds != null) {
            keyFContent.append(matchFlds[0]);
            for(int j=1; j< matchFlds.length; j++) {
                keyFContent.append( ("," + matchFlds[j]));
            }

            content.append( (" MATCH_FIELDS=\"" + keyFContent.toString() + "\""));
        }    
        content.append( (">\r\n<ColumnDetails>\r\n"));
        
        NFColumnDef[]   collist = getColumnList();
        for (int i = 0; i < collist.length; i++) {
            content.append( ( "        " + collist[i].toString()  + "\r\n"));
        }
        content.append( ("</ColumnDetails>\r\n"));
        content.append( ("</NFTableDef>")); 
        return content.toString();    
    }
    
    //table description listing only the columns used for the given DB type
    public String showTableConfig(String dbType) {
        StringBuilder content =  new StringBuilder();
        content.append("<NFTableDef ID=\"" + getId() + "\" " +
                    "NAME=\"" + getName() +
                    "\" TABLE_NAME=\"" +getTableName()+
                    "\" META_TABLE=\"" +getNFMetaTable().getMetaTableName() +  "\"");

        if(getBaseTableName() != null) {
           content.append(  (" BASE_TABLE=\"" + getBaseTableName() + "\""));
        }

        if(getSubTableList() != null) {
           String[] list = getSubTableList();
           StringBuilder subtbl = new StringBuilder();
           for(int j=0; j<list.length; j++) {
               subtbl.append(list[j]);
           }
           content.append( (" SUB_TABLE=\"" + subtbl.toString() + "\""));
        }
        content.append( "IS_LOOKUP=\"" + isLookUp() + "\"");
         
        StringBuilder keyFContent =  new StringBuilder();
        String[] matchall = getMatchAllFields();
        if(matchall != null){
            keyFContent.append(matchall[0]);
            for(int j=1; j< matchall.length; j++) {
                keyFContent.append(",").append(matchall[j]);
            }
            content.append( " MATCH_ALL=\"" + keyFContent.toString() + "\"");
        }
             
        content.append( (">\r\n<ColumnDetails>\r\n"));
        NFColumnDef[]   collist = getTableColumns();
         
        for (int i = 0; i < collist.length; i++) {
            content.append( ( "        CID=\"" + (i + 1) +"\"    " + collist[i].toString()  + "\r\n"));
        }
        content.append( ("</ColumnDetails>\r\n"));
        content.append( ("</NFTableDef>")); 
        return content.toString();    
    }

}
