package com.adventnet.netflow.smedia;

import com.adventnet.netflow.flow.packets.Flow;
import com.adventnet.netflow.flow.struct.Address;
import com.adventnet.netflow.flow.util.AggLoader;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * Class used for to collect the social media data and dump it periodically,
 *
 */
public class SocialMediaDataHandler {

	/**
	 * Single shared instance; the buffers it fills are static, so every caller works on the same
	 * data.
	 */
	private static final SocialMediaDataHandler SMHANDLER = new SocialMediaDataHandler();
	/**
	 * Keyed by the start of a 10-minute interval in ms; each value maps a user ID to that user's
	 * SocialMediaHolder.
	 */
	private static final ConcurrentHashMap DATAHASH = new ConcurrentHashMap();
	/**
	 * Key is an IPv4 address as a long, value is the user ID that owns it.
	 */
	private static final ConcurrentHashMap<Long, Long> MEDIA_IP_USR_MAP = new ConcurrentHashMap<Long, Long>();
	private static final Logger LOGGER = Logger.getLogger ( "com.adventnet.netflow");
	
	public static SocialMediaDataHandler getInstance() {
		return SMHANDLER;
	}
	
	public ConcurrentHashMap getMediaList(){
		return MEDIA_IP_USR_MAP;
	}
	
	//ip address is long integer form
	public void loadMediaList(long ipAddress, long userID) {
		// Any old mapping goes first, so passing a userID of -1 just removes the address.
		removeIPLst ( ipAddress );
		if ( userID != -1 ) {
			MEDIA_IP_USR_MAP.put(ipAddress, userID);
		}
	}
	
	public void removeIPLst(long ipAddress) {
		MEDIA_IP_USR_MAP.remove ( (Long) ipAddress );
	}	
	
	private final Lock mapLock = new ReentrantLock(); //Lock used to create userid hash table
	private final Lock sMediaLock = new ReentrantLock(); //Lock used to add socialmedia data into SocialMediaHolder
	
	public SocialMediaHolder getSMediaHolder ( long userID, Flow fl ) {
		SocialMediaHolder lt = null;
		ConcurrentHashMap<Long, SocialMediaHolder> datHash = null;
		// round the flow time down to its 10 minute interval
		long tenMinIntrvl = (fl.getFlowTime()/600000L);		
		tenMinIntrvl *= 600000L;
		datHash = (ConcurrentHashMap<Long, SocialMediaHolder>)DATAHASH.get( tenMinIntrvl);
		if ( datHash == null ) {
			try {
				mapLock.lock();
				// Checked again under the lock so two threads can't each create a map and drop the
				// other's holders.
				datHash = (ConcurrentHashMap<Long, SocialMediaHolder>)DATAHASH.get( tenMinIntrvl);
				if ( datHash == null ) {
					datHash = new ConcurrentHashMap<Long, SocialMediaHolder>();
					DATAHASH.put(tenMinIntrvl, datHash );
				}
			} finally {
				mapLock.unlock();
			}			
		}
		lt = datHash.get(userID);
		if ( lt == null ) {
				sMediaLock.lock();
				try {
					// Same re-check for the holder, so concurrent flows for one user share a
					// single holder.
					lt = datHash.get(userID);
					if ( lt == null ) {
						// If a dump removed this interval meanwhile, the holder goes into the map
						// now registered for it, so the dumped holders are not written again.
						if ( DATAHASH.get(tenMinIntrvl) != datHash ) {
							mapLock.lock();
							try {
								datHash = (ConcurrentHashMap<Long, SocialMediaHolder>)DATAHASH.computeIfAbsent(tenMinIntrvl, k -> new ConcurrentHashMap<Long, SocialMediaHolder>());
							} finally {
								mapLock.unlock();
							}
							lt = datHash.get(userID);
						}
						if ( lt == null ) {
							lt = new SocialMediaHolder(userID);
							datHash.put(userID, lt);
						}
					}			
				} finally {
					sMediaLock.unlock();
				}			
		}
		return lt; 
	}

	private static  HashSet<Long> selInfLst = new HashSet<Long>();
	
	public void setSelInf( HashSet<Long> selInLst ) {
		// Keeps the caller's set itself, so clearSelInf also empties that set.
		selInfLst = selInLst;
	}
	
	public void clearSelInf() {
		selInfLst.clear();
	}
	
	public void addSocialMediaData ( Flow fl, long oct ) {
		
		if ( !SocialMediaBean.isEnabled ()  ) {
			return;
		}
		
		Long uID = null;
		// Source address on a selected input interface counts as upload; destination on a selected
		// output interface counts as download. A flow with both ends mapped adds to both users.
		// IPv6 is skipped because the map keys are IPv4 longs.
		Address Lookip = fl.getSrcAddr ( );
		
		if ( !Lookip.isIPV6 ( ) && selInfLst.contains(fl.getInIf()) ) { //Added to filter the not selected interfaces
			uID = MEDIA_IP_USR_MAP.get ( Lookip.getAddrLong ( ) );
			if ( uID != null ) { //IF Flow Src IP address is in social media list					
				getSMediaHolder (uID , fl ).addUploadOct ( oct );
			}
		}
		
		Lookip = fl.getDstAddr ( );
		if ( !Lookip.isIPV6 ( ) && selInfLst.contains(fl.getOutIf()) ) { //Added to filter the not selected interfaces	
			uID = MEDIA_IP_USR_MAP.get ( Lookip.getAddrLong ( ) );
			if ( uID != null ) { //IF Flow Dst IP address is in social media list
				getSMediaHolder (uID , fl ).addDownOct ( oct );
			}	
		}
		
	}
	
	/**
	 * One dump file at a time: setCreateBuffer opens it, dumpData writes to it, handlesrcLoad
	 * closes it and clears these fields. Dumps must not overlap.
	 */
	private PrintWriter srcwriter = null;
	private FileWriter srcfWriter = null;
	private long srcFCount = 0;
	public String srcFile = null;
	
	/**
	 * This method is called to dump all the buffered data
	 */
	public void dumpAllSocialMedia ( String servName ) {		
		
		LOGGER.info(" dumpAllSocialMedia ");
		
		setCreateBuffer(servName);
		
		// Entries are written but stay in DATAHASH.
		Iterator iter1 = DATAHASH.entrySet().iterator();
        while ( iter1.hasNext() ) {
        	Map.Entry etry = ( Map.Entry ) iter1.next ( );
			dumpData ( (ConcurrentHashMap<Long, SocialMediaHolder>)etry.getValue() , (Long)etry.getKey() );
        }
		
        File fil = new File ( servName );
		// The loader gets the absolute path plus a separator, while the file was opened at
		// servName + srcFile; both name the same file only if servName already ends with a
		// separator.
		handlesrcLoad ( fil.getAbsolutePath () + File.separator );    
		
	}

	

	/**
	 * Dump Social Media Data on file periodically 
	 * firstTime is the start time of the 10 min interval to dump
	 * servName is the directory the dump file is written to
	 */
	public void dumpSocialMedia( long firstTime, String servName  ) {
		
		
		long stime = System.currentTimeMillis ( );
		LOGGER.info ( "dumpSocialMedia is called sTime = " + stime );
		 
        setCreateBuffer(servName);     
        
        ConcurrentHashMap<Long, SocialMediaHolder> dumpHash = null;
        
        // Removed before writing, so later flows for this interval start a fresh map.
        dumpHash = ((ConcurrentHashMap<Long, SocialMediaHolder>)DATAHASH.remove(firstTime)) ;
        if ( dumpHash != null ) {
        	dumpData (dumpHash, firstTime );
        } 
        
		// Only when more than 3 intervals are buffered are older ones flushed; they are written
		// with firstTime as their time, not their own key.
		if (DATAHASH.size () > 3) {			
			// Just ensuring that memory map should not get heap, hence directly dumping it if any data reside in it and this should not happen. 			
			Iterator iter1 = DATAHASH.entrySet().iterator();
			while ( iter1.hasNext() ) {
				Map.Entry etry = ( Map.Entry ) iter1.next ( );
				Long time = (Long)etry.getKey();
				if ( time < firstTime ) {
					dumpData ( (ConcurrentHashMap<Long, SocialMediaHolder>)etry.getValue() , firstTime );
					iter1.remove();
				}							
			}		
		}
		
		File fil = new File ( servName );
		handlesrcLoad ( fil.getAbsolutePath () + File.separator );
		LOGGER.info ( "DumpSocialMedia is finished in " + ( System.currentTimeMillis ( ) - stime ) );
	}
	
	/**
	 * creating file buffer for bulk load
	 * @param servName
	 */
	public void setCreateBuffer(String servName){
		try {
			srcFCount = 0;
			srcFile = "sMedia_"+System.currentTimeMillis()+".txt";
			// Opened in append mode, so two buffers created in the same millisecond share one
			// file.
			srcfWriter = new FileWriter(servName + srcFile,true);
			srcwriter = new PrintWriter(new BufferedWriter(srcfWriter),false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Writes the data in the HashMap to the dump file
	 */	
	
	public void dumpData( ConcurrentHashMap<Long, SocialMediaHolder> dumpHash, long flowTime ) {
		
		LOGGER.info("dumpData is called ");
		SocialMediaHolder smh = null;
		Long userID = null;
		Iterator iter = dumpHash.entrySet().iterator();
		String toApp = null;
		
		while (iter.hasNext()) {
			Map.Entry etry = ( Map.Entry ) iter.next ( );
			userID = (Long) etry.getKey ( );
			smh = (SocialMediaHolder) etry.getValue ( );
			srcwriter.print(smh.toString(flowTime)+"\n");
			srcFCount++;
		}
		
		
	    
	}

	private long handlesrcLoad( String filePath ) {		
		LOGGER.info(" handlesrcLoad is called ");
		long startTime = System.currentTimeMillis();    	
		String COLUMNLIST;
		String sqlTableName;
		try{
			// Closed before queuing so buffered lines reach the disk before the loader reads the
			// file.
			srcwriter.close();
			srcfWriter.close();
			// A file with no lines is deleted instead of loaded.
			if(srcFCount > 0){
				COLUMNLIST = " (ID,USERID,UPLOAD_OCTETS,DOWNLOAD_OCTETS,COLLECTION_TIME) ";
				sqlTableName = "UserTraffic10Min";
				AggLoader.getInstance().addAggFileQueue(sqlTableName, filePath+srcFile, COLUMNLIST);
			}else{
				AggLoader.getInstance().deleteFile(filePath+srcFile);
			}
			
		}catch(Exception exe){
			exe.printStackTrace();
		}finally{
			// Always reset, so the next dump has to call setCreateBuffer first.
			srcFCount = 0;
			srcwriter = null;
			srcfWriter = null;			
		}
		return (System.currentTimeMillis() - startTime);
	}


	/**
	 * @param tableName :: Table Name for to get data 
	 * @param selectColumnName :: Select columns name 
	 * @param critColumnName :: criteria column Name wrt table name
	 * @param critValue :: corresponding criteria value
	 * @param ouptutColumnName :: column whose values are returned
	 * @return the values of the output column of the matching rows
	 */
	public static Set<String> getTableData (String tableName, String selectColumnName,
			String critColumnName, Object[] critValue, String ouptutColumnName)
	{
		Set<String> tableNamesSet = new HashSet<String>();
		try {					
			com.adventnet.ds.query.SelectQueryImpl selectQry = new com.adventnet.ds.query.SelectQueryImpl(new com.adventnet.ds.query.Table(tableName));
			selectQry.addSelectColumn(new com.adventnet.ds.query.Column(tableName, selectColumnName));    		
			selectQry.setCriteria(new com.adventnet.ds.query.Criteria (new com.adventnet.ds.query.Column(tableName, critColumnName), critValue, 8)); // IN
			DataObject dataObj = NetFlowPersistenceRemote.getPersistence().get(selectQry);
			final Iterator dataIter = dataObj.getRows(tableName);
			while( dataIter.hasNext() ) {
				Row row = (Row)dataIter.next();	    			            	
				// The column value is cast to String; a null value is added to the set as well.
				String tableNameCol = (String)row.get(ouptutColumnName);
				tableNamesSet.add(tableNameCol);
			}
		}catch (DataAccessException ex) {
			// On a query failure the set comes back empty, so addSMediaMetaTable then tries to add
			// all five rows.
			ex.printStackTrace();
		}
		return tableNamesSet;
		}
	
	//Method to insert entry into SocialMediaMetatable if not present.
	public static void addSMediaMetaTable(){
		String sMediaMetaTable = "SocialMediaMetatable";
		String[] constantTables = {"UserTraffic10Min", "UserTrafficHourly", "UserTraffic6Hour", "UserTraffic24Hour", "UserTrafficWeekly"};
		Set<String> existingTableNameSet = SocialMediaDataHandler.getTableData(sMediaMetaTable, "*", 
				"LOOKUP_TABLENAME", constantTables, "LOOKUP_TABLENAME");	
		// Only the count is compared; five matching names mean nothing needs inserting.
		if(existingTableNameSet.size() >= constantTables.length){
			return;
		}
		try{
			DataObject metaDataObj = NetFlowPersistenceRemote.getPersistence().constructDataObject(); //No I18N
	    	for(int i = 0; i < constantTables.length; i++){
	    		if(!existingTableNameSet.contains(constantTables[i])){
	    			Row metaTblRecord = new Row(sMediaMetaTable);						
	    			// Values are set by column position 1 to 5, so this order must follow the
	    			// table's column order.
	    			metaTblRecord.set(1, constantTables[i]); //Lookup table name
	    			metaTblRecord.set(2, System.currentTimeMillis()); //last modified time
	    			metaTblRecord.set(3, -1L); //lookup agg sub table
	    			metaTblRecord.set(4, constantTables[i]); //default agg table name
	    			metaTblRecord.set(5, 0L); //lookup agg duration
	    			metaDataObj.addRow(metaTblRecord); 	    			
	    		}
	    	}
	    	LOGGER.info("Socialmediametatable = "+metaDataObj);
    		NetFlowPersistenceRemote.getPersistence().add(metaDataObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}		
}
