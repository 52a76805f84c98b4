/*
 * Holds the lookup tables a NetFlow collector uses to classify and label flows. These are
 * protocol/port and IP-range application rules from the ApplicationNames table, NBAR2 application
 * caches per router plus a default one read from XML, AS names and IP-to-AS mappings, interface
 * and AP to router mappings, protocol names and per-device view counts. Many tables are static
 * fields that the constructor replaces, so the instance made in the static initializer (or by
 * getSingletonInstance) sets them up. The load methods fill the maps from persistence, the
 * add/update/delete methods keep them current, and getAppID/getAppId do per-flow lookups. Protocol
 * and port are packed into one key as (protocol << 16) + port.
 */
package com.adventnet.netflow.flow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.netflow.flow.collector.VWServiceUtil;
import com.adventnet.netflow.flow.struct.Address;
import com.adventnet.netflow.utils.DBQueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is entry point to NetFlow appids
 * and also provides some utility methods for managing the data.
 *
 */
public class NetFlowCacheMgr
{
    /**
     * Gates loadAppIDCache, loadASInfoCache and loadIntrfcRouterIDHash; when false those loaders
     * do nothing and the maps keep whatever was added at run time.
     */
    private static boolean store_in_cache = true;
    /**
     * When false, lookupDNS returns its argument unchanged without any resolver call.
     */
    private static boolean enableDNS = true;
    private static Logger nfLogger=Logger.getLogger("com.adventnet.netflow");
    private static NetFlowCacheMgr cache = null;
    
    /**
     * Packed key (protocol << 16) + port mapped to an application ID, for single-port rules; for
     * example TCP (6) port 80 gives 6 * 65536 + 80 = 393296.
     */
    private static HashMap appIdHash = null;
    /**
     * Application ID to display name, filled for every rule kind (single port, port range, IPv4
     * and IPv6 address rules) and read by getAppName.
     */
    private static HashMap appIdNameHash = null;
    /**
     * NBAR2 application name to ID built from the default cache by NBARAppNameVsId; it stays null
     * until that method runs.
     */
    private static HashMap nbarAppNameVsId = null;
    /**
     * Consulted by getDNSName before it queries the SystemDNSNames table; clearCache empties it.
     */
    private static Hashtable dnsHash = null;
    
    /**
     * PortRangeApps entries whose start and end use the same packed protocol/port key as
     * appIdHash; lookups scan it from start to end.
     */
    private static LinkedList rangeObjList = null;
    /**
     * IPv4 address-based rules, scanned linearly by the long-address getIPAppID.
     */
    private static ArrayList<IPAddressApp> ipAddressApps = null;
    /**
     * IPv6 address-based rules, scanned by the BigInteger getIPAppID.
     */
    private static ArrayList<IPAddressApp> ip6AddressApps = null;
    
    /**
     * Interface IDs and AS IDs share this one key space, each mapped to its router ID.
     */
    private static ConcurrentHashMap intrfc_Router = null;
    /**
     * AP MAC identifier to router ID; the first router registered for an identifier is kept.
     */
    private static ConcurrentHashMap apmac_Router = null;
    /**
     * Router ID to the list of AP MAC identifiers (as strings) added for it, kept in step with
     * apmac_Router.
     */
    private static ConcurrentHashMap rIDVsapmac = null;
    
    /**
     * AS number (Long) to a two-element Vector: display name, then organisation name.
     */
    private static Hashtable asInfoHash = null;
    /**
     * Protocol number to protocol name; null until loadProtIdHash or getProtIdHash runs, and the
     * protocol name lookups treat null as "no protocols known".
     */
    private static HashMap protoIdHash = null;
    /**
     * Router ID to a view count, kept sorted by router ID; persisted through view.properties.
     */
    private static TreeMap devViewHash = null;
    /**
     * IP address string to the AS number as a string, or "-1" once a lookup found no AS, so the
     * database is not asked again for that address.
     */
    private static HashMap asIpInfoHash = null;
    
    private static final String DNS_MAP_NAME_TABLE = "SystemDNSNames";
    private static final String APP_NAME_TABLE = "ApplicationNames";
    private static final String INTRFC_ID = "NetFlow_Interface";
    private static final String PROTOMAP = "ProtocolMap";
   
    // Hold the NBAR2AppCache info for default devices and other routers
    // Key : routerIP, Value : NBAR2AppCache Obj
    private Hashtable nbar2AppCacheMap = null;
    private NBAR2AppCache defNbar2AppCache = null;
    // Router IPs having an NBAR2 app cache; "All" marks the default cache
    private Hashtable nbar2AppRouterMap = null;
    /**
     * Not read or written by any method in this class.
     */
    private Hashtable nbar2SubAppMap = new Hashtable();
    
    /**
     * IPv4 rule set used by getAppId; built and published by buildAppNames.
     */
    private static AppIPRange ipv4AppsSess = null;
    private static AppIPRange ipv6AppsSess = null;
    /**
     * Protocol/port rule set that getAppId falls back to when no address-based rule matches.
     */
    private static AppNamesProtoPort protPortAppsSess = null;
    /**
     * Copied from ipv4AppsSess.hasIPConfig() in buildAppNames so getAppId can skip the IPv4
     * address lookup entirely when there are no address rules.
     */
    private boolean hasIPAppConfig = false;
    private boolean hasIPV6AppConfig = false;
    
    /**
     * Name to ID map filled by addAppNameIDList; its largest value seeds the ID counter in
     * loadNBARDevAPPID.
     */
    private static ConcurrentHashMap<String, Long> nbarNameVsId = new ConcurrentHashMap<String, Long>();
    /**
     * Counter for IDs handed out by updateNBARDevAPPID; loadNBARDevAPPID can replace it with the
     * largest registered ID.
     */
    private static long nbarAppMaxID = 7000000;
    
    /**
     * Lock object that lookupDNS uses to serialize resolver calls on Linux.
     */
    private static Long syncDNSName = 0L;
    
    // Created eagerly, after all static fields above have been initialised
    static {
        cache = new NetFlowCacheMgr();
    }
    
    /**
     * The static initializer already creates the instance, so the null branch only runs if the
     * field is later set to null.
     */
    public static NetFlowCacheMgr getSingletonInstance() {
       if (cache == null) {
           cache = new NetFlowCacheMgr();
       }
       return cache;
   }
    /**
     * Each construction replaces the shared static maps and lists with empty ones and rebuilds the
     * AppIPRange/AppNamesProtoPort sets, so a second instance clears the data every caller sees.
     */
    public NetFlowCacheMgr() {
       appIdHash = new HashMap();
       dnsHash = new Hashtable();
       
       appIdNameHash = new HashMap();
       asInfoHash = new Hashtable();
       asIpInfoHash = new HashMap();
       rangeObjList = new LinkedList();
       ipAddressApps = new ArrayList<IPAddressApp>();
       ip6AddressApps = new ArrayList<IPAddressApp>();
       buildAppNames();
       
       intrfc_Router = new ConcurrentHashMap();
       apmac_Router = new ConcurrentHashMap();
       rIDVsapmac = new ConcurrentHashMap();
       
       devViewHash = new TreeMap();
       nbar2AppCacheMap = new Hashtable();
       defNbar2AppCache = new NBAR2AppCache();
       nbar2AppRouterMap = new Hashtable();
       nfLogger.info( " NBAR2App Cache Created" );
    }
    /**
     * Returns the NBAR2 Cache size
     */
    public long nbar2cachesize () {
       // Counts only the per-router caches; the default cache is held apart and measured by
       // defNbar2Size.
       return (nbar2AppCacheMap == null) ? 0 : nbar2AppCacheMap.size();
    }
    
    /**
     * Returns the NBAR2 default Cache size
     */
    public long defNbar2Size() {
       return (defNbar2AppCache == null) ? 0 : defNbar2AppCache.size();
    }
    
    /**
     * Adds the NBAR2AppCache for the specific device
     */
    public void addNBAR2AppCache (NBAR2AppCache nbar2appCache) {
       // Registers the cache under its router IP, replacing any cache already stored for that
       // router.
       if (nbar2AppCacheMap == null) {
           nbar2AppCacheMap = new Hashtable();
           String rIP = nbar2appCache.getRouterIP();
           if (rIP != null) {
               nbar2AppRouterMap.put(rIP, rIP);
           }
       }
       nbar2AppCacheMap.put(nbar2appCache.getRouterIP(), nbar2appCache);
    }
    /**
     * Returns the NBAR2AppChace for the specific device
     */
    public NBAR2AppCache getNBAR2AppCache (String rip) {
       // Returns null both when no router caches exist and when the given router has none.
       return (nbar2cachesize() == 0) ? null : (NBAR2AppCache) nbar2AppCacheMap.get(rip);
    }
    
    /**
     * Returns the default NBAR2 App Cache
     */
    public NBAR2AppCache getDefNBAR2AppCache () {
       return defNbar2AppCache;
    }
    /**
     * Returns the NBAR2AppCache list inorder to dump to XML file
     */
    public NBAR2AppCache[] getNBAR2AppCacheList () {
       // Returns null rather than an empty array when no router cache exists; callers that loop
       // over the result need that check.
       if (nbar2cachesize() == 0) {
           return null;
        }
       // Hashtable.values() gives Objects, so they are copied into a typed array; the order
       // follows the Hashtable and is not sorted.
       Object values [] = nbar2AppCacheMap.values().toArray();
       NBAR2AppCache cachelist[] = new NBAR2AppCache[values.length];
       System.arraycopy(values, 0, cachelist, 0, values.length);
       return cachelist;
    }
    
    /**
     * Returns a two-element Vector: a TreeSet of names in sorted order, then a Vector of IDs in
     * that same order. For apps {("ssh", 10), ("dns", 5)} the result is [{dns, ssh}, [5, 10]].
     * When the default cache has no apps the two elements are a message string and "-1". If two
     * apps share a name, only the last ID read is kept.
     */
    public Vector getNBAR2AppList(){
    	NBAR2App[] apps = defNbar2AppCache.getNBAR2Apps();
    	TreeSet appNames = new TreeSet();
    	HashMap appsMap = new HashMap();
    	Vector appIds = new Vector();
    	Vector result = new Vector();
        if(apps != null){
            for(int i = 0; i < apps.length; i++){
            	appNames.add(apps[i].getName());
            	appsMap.put(apps[i].getName(), apps[i].getID());
            }
            Iterator itr = appNames.iterator();
            while(itr.hasNext()){
            	appIds.add(appsMap.get(itr.next()));
            }
            result.add(appNames);
            result.add(appIds);
        }else{
            result.add("No NBAR Apps available.");
            result.add("-1");
        }
        return result;
    }
    
    /**
     * Rebuilds the name-to-ID map from the default cache only; router caches are not included, and
     * a later duplicate name overwrites the earlier ID.
     */
    public void NBARAppNameVsId(){
    	NBAR2App[] apps = defNbar2AppCache.getNBAR2Apps();
    	nbarAppNameVsId = new HashMap();
    	if(apps != null){
        	for(int i = 0; i < apps.length; i++){
        		nbarAppNameVsId.put(apps[i].getName(), apps[i].getID());
        	}
        }
    }
    
    public HashMap getNameVsID(){
    	return nbarAppNameVsId;
    }
    
    /**
     * Keeps the first ID registered for a name; later calls with the same name are ignored.
     */
    public void addAppNameIDList(String appName, Long appID){
    	if(nbarNameVsId.get(appName) != null){
    		return;
    	}
    	nbarNameVsId.put(appName, appID);
    }
    
    /**
     * Returns -1L for an unknown name, which updateNBARDevAPPID treats as "not yet assigned".
     */
    public Long getNBARAppID(String appName){
    	return (nbarNameVsId.get(appName) != null) ? nbarNameVsId.get(appName) : -1L;
    }
    public ConcurrentHashMap getAppNameVsIDList(){
    	return nbarNameVsId;
    }
    
    /**
     * Returns the known ID for the name or hands out the next counter value. The new ID is not
     * stored against the name here, so repeated calls for the same unregistered name each get a
     * fresh ID unless the caller registers it through addAppNameIDList.
     */
    public Long updateNBARDevAPPID(String rIP, String appName){
    	Long appID = getNBARAppID(appName);
    	if(appID != -1L){
    		return appID;
    	}
    	synchronized(this){
    		// Pre-increment advances the counter and then returns the new value. The lock
    		// keeps two callers from reading the same value.
    		return ++nbarAppMaxID;
    	}
    }
    
    /**
     * Returns one two-element list [name, ID] per app in the default cache, in the cache's own
     * order.
     */
    public ArrayList getNBAR2ApplList(){
    	NBAR2App[] apps = defNbar2AppCache.getNBAR2Apps();
    	ArrayList appIds = null;
    	ArrayList result = new ArrayList();
    	
        for(int i = 0; i < apps.length; i++){
        	appIds = new ArrayList();
        	appIds.add(apps[i].getName());
        	appIds.add(apps[i].getID());
        	result.add(appIds);
        }
        return result;
    }
    
    /**
     * Any ID with 6 in its top byte (for example 6 * 2^24 + 1 = 100663297, which shifts right by
     * 24 to 6) is looked up in the router's own cache. A missing router cache yields null. All
     * other IDs, or a null router, use the default cache, and any exception turns into null.
     */
    public NBAR2App getNBAR2App (String rIP, Long appID)  {
       if(appID == null) return null;
       NBAR2App app = null;
       try {
           // IDs with 6 in the top byte belong to a router specific cache
           if((appID >> 24) == 6 && rIP != null){
               NBAR2AppCache appch = getNBAR2AppCache(rIP);
               app = (appch != null) ? appch.get(appID) : null;
           } else {
               app = defNbar2AppCache.get(appID);
           }
           return app;
       } catch (Exception ex) {
           return null;
       }
    }
    
    /**
     * "Unclassified" covers a null ID, an unknown ID and a router without a cache alike.
     */
    public String getNBAR2AppName (String routerIP, Long appID) {
       NBAR2App nbar2app = getNBAR2App(routerIP, appID);
       return (nbar2app != null) ?  nbar2app.getName() : "Unclassified";
    }
    
    
    // Provide getNBAR2AppName when there is no routerIP is available
    public String getNBAR2AppName (Long appID) {
       NBAR2App nbar2app = defNbar2AppCache.get(appID);
       return (nbar2app != null) ?  nbar2app.getName() : "Unclassified";
    }
    
    /**
     * Looks up the parent record by application ID, using the same top-byte rule as getNBAR2App,
     * then selects the sub-application by tag. A router with no cache makes the lookup throw, and
     * the catch returns null. A null router or null ID returns null before any lookup.
     */
    public NBAR2App getNBAR2SubApp(String routerIP, Long appID, Long tagId){
       if(appID == null || routerIP == null ){
           return null;
       }
       try { 
           NBAR2App appRec = (routerIP != null) && ((appID >> 24) == 6) ? getNBAR2AppCache(routerIP).getSubApp(appID) : defNbar2AppCache.getSubApp(appID);
           return (appRec != null) ? appRec.getSubApp(tagId) : null;
       } catch (Exception ex) {
           return null;
       }
    }
    
    public NBAR2App getNBAR2App (Long appId) {
       return defNbar2AppCache.get(appId);
    }
    /**
     * Add the NBAR2 App to the cache of the given router
     */
    public void addNBAR2App (String routerIP, NBAR2App appRec, long tableType)  {
       if (appRec == null || routerIP == null) return;
       NBAR2AppCache nbar2AppCache = getNBAR2AppCache(routerIP);
       if (nbar2AppCache == null) {
           nbar2AppCache = new NBAR2AppCache(routerIP);
           nbar2AppCacheMap.put(routerIP, nbar2AppCache);
           nbar2AppRouterMap.put(routerIP, routerIP);
       }
       nbar2AppCache.updateNBAR2App(appRec, tableType);
    }

    /**
     * Add the default NBAR2 App - Default routerIP = All is used as a Key for Default NBAR2 app 
     */
    public void addDefaultNBAR2App (NBAR2App appRec, long tableType) {
       if (appRec == null) return;
       if (defNbar2AppCache == null) {
           defNbar2AppCache = new NBAR2AppCache();
           nbar2AppRouterMap.put("All", "All");
       }
       defNbar2AppCache.updateNBAR2App(appRec, tableType);
    }
    /**
     * Load the NBAR2App Data to Cache 
     */
    public void loadNBAR2App () {
       try {
           String xmlName = NBAR2AppCache.getXMLFile();
           File xmlF = new File(xmlName);
           if (!xmlF.exists()) {
    			//if file doesnt exists, then copy the original file from temp directory and load it
    			File xmlTempF = new File(NBAR2AppCache.XML_TEMP_FILE);
    			NetFlowUtil.copyFile(xmlTempF, xmlF);
    			nfLogger.info( " NBAR2AppCache.laod : File doen't exist."+xmlName);
    			nfLogger.info( " NBAR2App Template is copied :");
    		}
           Document doc = null;
           try{
               // External general and parameter entities are turned off so the parser does not
               // fetch or expand entities declared in the file.
               DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
               dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
               dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
               DocumentBuilder db = dbf.newDocumentBuilder();
               doc = db.parse(xmlF);
           }catch(Exception ex){
               ex.printStackTrace();
           }
           // A parse failure is printed and leaves doc null, so the method returns with the
           // current caches unchanged.
           if(doc == null) return;
           Element root = doc.getDocumentElement();
           if(root == null) return;
           root.normalize();
           NodeList ndlist = root.getChildNodes();
           if(ndlist == null || ndlist.getLength() == 0) return;
           long ndlen = ndlist.getLength();
           for(int i = 0; i < ndlen; i++) {
               Node nd = ndlist.item(i);
               if(nd == null) continue;
               if(nd.getNodeType() != Node.ELEMENT_NODE) continue;
               Element elmt = (Element) nd;
               if(elmt.getNodeName() == null) continue;
               if(!elmt.getNodeName().equals("NBAR2AppCache")) continue;
               // DOM getAttribute returns an empty string for a missing attribute, so a cache
               // element without ROUTER_IP is stored as a router cache under the key "" rather
               // than as the default.
               String rip = elmt.getAttribute("ROUTER_IP");
               boolean isDefault = ((rip == null) || rip.equalsIgnoreCase("All"));
               NBAR2AppCache nbar2appCache = new NBAR2AppCache(rip);
               NodeList applist = elmt.getChildNodes();
               if(applist == null || (applist.getLength() == 0))continue;
               long appsize = applist.getLength();
               for(int j = 0; j < appsize; j++) {
                   Node appnd = applist.item(j);
                   if(appnd == null) continue;
                   if(appnd.getNodeType() != Node.ELEMENT_NODE) continue;
                   Element appelmt = (Element) appnd;
                   if(appelmt.getNodeName() == null) continue;
                   if(!appelmt.getNodeName().equals("NBAR2App")) continue;
                   String appid = appelmt.getAttribute("APP_ID");
                   // An app element without APP_ID is skipped; Long.valueOf below needs numeric
                   // APP_ID and APP_SEL_ID values.
                   if(appid == null || appid.equalsIgnoreCase("")) continue;
                   String appSelId = appelmt.getAttribute("APP_SEL_ID");
                   String appName = appelmt.getAttribute("APP_NAME");
                   String appCtgy = appelmt.getAttribute("APP_CTGY");
                   String subCtgy = appelmt.getAttribute("APP_SUBCTGY");
                   String appGrp = appelmt.getAttribute("APP_GROUP");
                   String p2p = appelmt.getAttribute("APP_P2P");
                   String encr = appelmt.getAttribute("APP_ENCRYPTED");
                   String tunnl = appelmt.getAttribute("APP_TUNNEL");
                   String dsp = appelmt.getAttribute("APP_DESP");
                   NBAR2App nbar2App = new NBAR2App(Long.valueOf(appid), appName);
                   nbar2App.setSelectorId (Long.valueOf(appSelId));
                   nbar2App.setCtgy (appCtgy);
                   nbar2App.setSubCtgy (subCtgy);
                   nbar2App.setGroupName (appGrp);
                   nbar2App.setP2P (p2p);
                   nbar2App.setEncrypted (encr);
                   nbar2App.setTunneling (tunnl);
                   nbar2App.setDesp (dsp);
                   nbar2App.setDispName();
                   //Adding Sub Apps 
                   NodeList subAppNodes = appelmt.getChildNodes();
                   if(subAppNodes != null) {
                       long subappsize = subAppNodes.getLength();
                       // One container per app collects all of its sub-applications, and the cache
                       // is updated with it after each addition, so the cache holds the full list
                       // once the loop ends.
                       NBAR2App subAppP = new NBAR2App(nbar2App.getID());
                       for(int si = 0; si < subappsize; si++) {
                           Node sappnd = subAppNodes.item(si);
                           if(sappnd == null) continue;
                           if(sappnd.getNodeType() != Node.ELEMENT_NODE) continue;
                           Element sappelmt = (Element) sappnd;
                           if(sappelmt.getNodeName() == null) continue;
                           if(!sappelmt.getNodeName().equals("NBAR2SubApp")) continue;
                           String subappTag = sappelmt.getAttribute("SUB_APP_TAG");
                           String subappName = sappelmt.getAttribute("SUB_APP_NAME");
                           // Sub-application elements without SUB_APP_TAG are skipped, because the
                           // tag is the key used by getNBAR2SubApp.
                           if(subappTag == null || "".equalsIgnoreCase(subappTag)) continue;
                           NBAR2App subApp = new NBAR2App (subAppP.getID());
                           subApp.setSubAppTag (Long.valueOf(subappTag));
                           subApp.setSubAppName(subappName);
                           subAppP.addSubApp(subApp);
                           nbar2appCache.updateNBAR2SubAppList(subAppP);
                       }
                   }
                   nbar2App.setInserted();
                   // The app is marked as already inserted before it is added with table type -1,
                   // the value used for records loaded from the file.
                   nbar2appCache.addAppDetails(nbar2App, (long) -1);
               }
               // Add the NBAR2AppCache record with the nbar2appCacheMap
               if(isDefault) {
                   // A cache marked "All" replaces the default cache outright instead of being
                   // merged with it.
                   defNbar2AppCache = nbar2appCache;
                   nbar2AppRouterMap.put("All", "All");
               } else {
                   addNBAR2AppCache(nbar2appCache);
               }
               
           }
           // Both steps run after every cache element has been read, so the name map and counter
           // reflect the whole file.
           NBARAppNameVsId();
           loadNBARDevAPPID();
       } catch (Exception ex) {
           nfLogger.info(" NetFlowCacheMgr.loadNBAR2AppCache: Exception while loading nbar2app data");
           ex.printStackTrace();
       }
    }
    
    public void loadNBARDevAPPID(){
    	// Sets the counter to the largest ID registered through addAppNameIDList, or leaves it
    	// unchanged if none are registered. For registered IDs {7000003, 7000010} it becomes
    	// 7000010, so the next new ID is 7000011. The result can be lower than the current
    	// counter.
    	nbarAppMaxID = (getAppNameVsIDList().size() == 0) ? nbarAppMaxID : ((Long) Collections.max(getAppNameVsIDList().values())).longValue();
    }
    
    /**
     * <p> Helper method to dump every application details to XML file
     * </p>
     */
    public void dumpNBAR2ApptoXML(){
       dumpNBAR2ApptoXML(defNbar2AppCache);
       if (nbar2cachesize () == 0) return;
       // Dump each NBAR2AppCaches
       NBAR2AppCache cachelist[] = getNBAR2AppCacheList();
       for (int i = 0; i < cachelist.length; i ++) 
           dumpNBAR2ApptoXML(cachelist[i]);
    }
    
    public void dumpNBAR2ApptoXML(String rip){
       // A null router or an empty router-cache map writes nothing; an unknown router is ignored
       // by the null check in the private overload.
       if ((rip == null) || (nbar2cachesize () == 0)) return;
       dumpNBAR2ApptoXML(getNBAR2AppCache(rip));
    }
    private void dumpNBAR2ApptoXML(NBAR2AppCache nbar2AppCache){
       if (nbar2AppCache == null ) return;
       nbar2AppCache.writeToXML();
    }
    /**
     * Index 0 holds the default cache and indexes 1..n the router caches. The method returns null
     * when there are no router caches, even though the default cache exists.
     */
    public String[] toStringNBAR2App(){
       if(nbar2cachesize() == 0) return null;
       NBAR2AppCache cachelist[] = getNBAR2AppCacheList();
       String[] cacheStrList = new String[cachelist.length + 1];
       cacheStrList[0] = defNbar2AppCache.toString();
       for (int i = 0; i < cachelist.length; i ++) {
           cacheStrList[i + 1] = cachelist[i].toString();
       }
       return cacheStrList;
    }
    
    /**
     * Rebuilds every protocol/port and IP-address rule from the ApplicationNames table into new
     * collections. The shared fields are switched only after every row is read, so an exception
     * keeps the previous rule set whole instead of leaving a half-filled one.
     */
    public void loadAppIDCache(){
    	if (store_in_cache){
    		HashMap appIdNameHashNew = new HashMap();
    		ArrayList<IPAddressApp> ipAddressAppsNew = new ArrayList<IPAddressApp>();
    		ArrayList<IPAddressApp> ip6AddressAppsNew = new ArrayList<IPAddressApp>();
    		HashMap appIdHashNew = new HashMap();
    		LinkedList rangeObjListNew = new LinkedList();
    		
		Table nodeTable = new Table(APP_NAME_TABLE);
		SelectQuery selectquery = new SelectQueryImpl(nodeTable);
		Column selectAtt = new Column(APP_NAME_TABLE, "*");
		    	
		selectquery.addSelectColumn(selectAtt);
		long count = 0;
		    	
		try {	
				DataObject nodeDo = NetFlowPersistenceRemote.getPersistence().get(selectquery);
				Iterator it = nodeDo.getRows(APP_NAME_TABLE);
				while (it.hasNext()){
					Row nodeRecord = (Row)it.next();
					long prot = (Long)nodeRecord.get("PROT_ID");
					long port = (Long)nodeRecord.get("PORT");
					long endPort = (Long)nodeRecord.get("END_PORT");
					// "-1" marks an absent value; the reads below overwrite these defaults with
					// the column values.
					String ipAddl = "-1";
					String ipNetwork = "-1";
					String ipNetMask = "-1";
					String ipStartAddr = "-1";
					String ipEndAddr = "-1";
					Long applicationID = null;
					ipAddl = (String) nodeRecord.get("IP_ADDRESS");
					ipNetwork = (String) nodeRecord.get("IP_NETWORK");
					ipNetMask = (String) nodeRecord.get("IP_NETMASK");
					ipStartAddr = (String) nodeRecord.get("IP_START_ADDRESS");
					ipEndAddr = (String) nodeRecord.get("IP_END_ADDRESS");
					
					applicationID = (Long) nodeRecord.get("APP_ID");
					String appName = (String) nodeRecord.get("APP_NAME");
					appIdNameHashNew.put(applicationID, appName);
					
					long startLong = 0, endLong = 0;
					BigInteger startLong6 = null;
					BigInteger endLong6 = null;
					// Row kinds, tried in order: a single IP (start = end), a network with mask,
					// then a start/end range that also needs a mask. An address containing ":"
					// goes to the IPv6 branch with BigInteger bounds, anything else to the IPv4
					// branch with long bounds.
					if(!ipAddl.equals("-1")){
						if(ipAddl.indexOf(":") != -1){
							String ip6Hex = IPRangeServer.ipToHex(ipAddl);
							startLong6 = new BigInteger(ip6Hex, 16);
							endLong6 = new BigInteger(ip6Hex, 16);
						}
						else{
							startLong = IPRangeServer.getAddrLong(ipAddl);
							endLong = IPRangeServer.getAddrLong(ipAddl);
						}
					}
					else if((!ipNetwork.equals("-1")) && (!ipNetMask.equals("-1"))){
						if(ipNetwork.indexOf(":") != -1){
							// For IPv6 the stored mask is a prefix length, turned into mask form
							// before the network's lowest and highest addresses are computed.
							ipNetMask = IPRangeServer.getMaskIpv6(Long.parseLong(ipNetMask));
							String hiLow [] = IPRangeServer.getMinMaxIPV6(ipNetwork, ipNetMask);
							
							String ip6Hex = IPRangeServer.ipToHex(hiLow[0]);
							startLong6 = new BigInteger(ip6Hex, 16);
							
							ip6Hex = IPRangeServer.ipToHex(hiLow[1]);
							endLong6 = new BigInteger(ip6Hex, 16);
						}
						else{
							String hiLow [] = IPRangeServer.getMinMaxForEntireNetwork(ipNetwork, ipNetMask);
							startLong = IPRangeServer.getAddrLong(hiLow[0]);
							endLong = IPRangeServer.getAddrLong(hiLow[1]);
						}
					}
					else if((!ipStartAddr.equals("-1")) && (!ipEndAddr.equals("-1")) && (!ipNetMask.equals("-1"))){
						if(ipStartAddr.indexOf(":") != -1){
							String ip6Hex = IPRangeServer.ipToHex(ipStartAddr);
							startLong6 = new BigInteger(ip6Hex, 16);
							
							ip6Hex = IPRangeServer.ipToHex(ipEndAddr);
							endLong6 = new BigInteger(ip6Hex, 16);
						}
						else{
							// IPv4 ranges are worked out from the network of the start address
							// under the mask, and IPRangeServer.getMinMaxForSetOfNodes supplies
							// the bounds.
							String network = IPRangeServer.getNetwork(ipNetMask, ipStartAddr);
							String hiLow [] = IPRangeServer.getMinMaxForSetOfNodes(network, ipNetMask, ipStartAddr, ipEndAddr);
							startLong = IPRangeServer.getAddrLong(hiLow[0]);
							endLong = IPRangeServer.getAddrLong(hiLow[1]);
						}
					}
					// An IPv4 rule is kept only when both bounds are non-zero, so an address that
					// converts to 0 is treated as having no address and drops through to the
					// port-only branch.
					if((startLong != 0) && (endLong != 0)){
						ipAddressAppsNew.add(new IPAddressApp(port, endPort, prot, startLong, endLong, applicationID, appName));
					}
					else if((startLong6 != null) && (endLong6 != null)){
						ip6AddressAppsNew.add(new IPAddressApp(port, endPort, prot, startLong6, endLong6, applicationID, appName));
					}
					else{
						// Port-only rule: for UDP (17) port 53 the key is 17 * 65536 + 53 =
						// 1114165. Equal start and end ports go into the exact-match map, and a
						// wider span such as 1000-2000 goes into the range list as two packed
						// keys.
						long startPortProt = (prot << 16) + port;
						Object id = nodeRecord.get("APP_ID");
						String id2 = (String)nodeRecord.get("APP_NAME");
						if (port == endPort){
							appIdHashNew.put(startPortProt, id);
						}else{
							long endPortProt = (prot << 16) + endPort;
							rangeObjListNew.add(new PortRangeApps(startPortProt, endPortProt, id, appName));
						}
					}
					count++;
				}
				// Swapping in the new collections only after the loop means lookups during the
				// reload still see the old, complete set.
				appIdNameHash = appIdNameHashNew;
				ipAddressApps = ipAddressAppsNew;
				ip6AddressApps = ip6AddressAppsNew;
				appIdHash = appIdHashNew;
				rangeObjList = rangeObjListNew;
			}catch(Exception ex){
				ex.printStackTrace();
			}
    	}
    }
    
    /**
     * The IPv4 and protocol/port sets are fully built before they are assigned to the shared
     * fields. The set created with 1L is the one used for IPv6 address lookups. The has-config
     * flags let getAppId skip the address-rule lookups when there are no address rules.
     */
    public void buildAppNames(){
        AppIPRange ipv4Ses;
        AppNamesProtoPort appNPort;
        
        ipv4Ses = new AppIPRange (0L);
        appNPort = new AppNamesProtoPort(0L);
        
        ipv4Ses.build();
        appNPort.build();
        ipv4AppsSess = ipv4Ses;
        protPortAppsSess = appNPort;
        
        hasIPAppConfig = ipv4AppsSess.hasIPConfig();
        
        ipv6AppsSess = new AppIPRange(1L);
        ipv6AppsSess.build();
        hasIPV6AppConfig = ipv6AppsSess.hasIPConfig();
     }
    
    /**
    * <p> Helper method to get the appID for the given combination of
	* protocol, srcport, dstport, srcAdd, dstAdd.
    *
    * @param protocol Protocol Number
    * @param srcport Port from where the packet originated
    * @param dstport Port to which the packet is going
    * @param srcAdd Source IP Address
    * @param dstAdd Destination IP Address
    *
    */
    public Long getAppId(long protocol,
                                long srcport,
                                long dstport,
                                Address srcAdd,
                                Address dstAdd)
    {
        // The IPv4 set is used only when both addresses are IPv4, and the IPv6 set only when both
        // are IPv6 and IPv6 rules exist. A mixed pair, or no match, falls through to the
        // protocol/port set, which may also return null.
        Long app_id = null;
        
        if(!(srcAdd.isIPV6() || dstAdd.isIPV6()))
        {
        
            if(hasIPAppConfig && ((app_id = ipv4AppsSess.lookupIPProtoPort(protocol, srcport, dstport, srcAdd.getAddrLong(), dstAdd.getAddrLong()))!= null)) {
	      	return app_id;
            }	
        }
        else if(srcAdd.isIPV6() && dstAdd.isIPV6() &&  hasIPV6AppConfig )
        {
            if(( app_id = ipv6AppsSess.lookupIPV6ProtoPort(protocol, srcport, dstport, srcAdd.getAddrBigInt(), dstAdd.getAddrBigInt()))!= null)
                    return app_id;
         }
          app_id = protPortAppsSess.lookupProtocolPort(protocol, srcport, dstport);
        return app_id;
    }
    
    /**
     * Variant for IPv4 flows whose addresses are already numeric: it tries the address rules, then
     * the protocol/port rules.
     */
    public Long getAppId(long protocol,
                                long srcport,
                                long dstport,
                                long srcAdd,
                                long dstAdd)
    {
        Long app_id = null;
        if(hasIPAppConfig && ((app_id = ipv4AppsSess.lookupIPProtoPort(protocol, srcport, dstport, srcAdd, dstAdd)) != null))
        {
                return app_id;
        }
        app_id = protPortAppsSess.lookupProtocolPort(protocol, srcport, dstport);
        return app_id;
    }
    
    /**
     * <p> Helper method to load all AS Infomation from the database to 
     * the local Hashtable
     */
    public void loadASInfoCache()
    {
        // Builds AS number to [name, organisation] from AutonomousSystems joined with
        // NetFlow_AS_Map, so only ASes present in that map are loaded. Entries are added to the
        // existing table without clearing it.
        if(store_in_cache){
		Table asTable = new Table("AutonomousSystems");
		SelectQuery selectquery = new SelectQueryImpl(asTable);
		
		Column selectAtt = new Column("AutonomousSystems", "*");
        	selectquery.addSelectColumn(selectAtt);
        	
		selectquery.addJoin(new Join("AutonomousSystems","NetFlow_AS_Map", new String[] {"AS_NUMBER"},new String[] {"AS_NUMBER"},2));
        	
		long count = 0;
		try{
		DataObject dataObject = NetFlowPersistenceRemote.getPersistence().get(selectquery);
		Iterator iterator = dataObject.getRows("AutonomousSystems");
		while (iterator.hasNext()){
			Row row = (Row) iterator.next();
            		Vector asInfo = new Vector();
            		Long asNumber = (Long) row.get("AS_NUMBER");
            		String asName = (String) row.get("AS_NAME");
            		/**
	                 * If Privare AS and not available AS names are unavailable in lookup file(ASNumInfo)
	                 * then its name will be displayed as AS_NUMBER
	                */
	            	if(asName.equalsIgnoreCase("PRIVATE") || asName.equalsIgnoreCase("NotAvailable")){
	            		asInfo.add("AS"+asNumber);
	        	}else{
	        		asInfo.add(row.get("AS_NAME"));
	        	}
            		asInfo.add(row.get("ORG_NAME"));
                	asInfoHash.put(asNumber, asInfo);
            		count ++;
		}
		}catch(Exception ex){
			ex.printStackTrace();
		}
        }
    }
    /**
     * Overwrites any cached entry for the AS with the given names, with no database access.
     */
    public void updateASInfo (long asno, String asname, String orgname)
    {
    	Vector v = new Vector();
    	v.add(asname);
    	v.add(orgname);
    	asInfoHash.put(asno, v);
    }
    
    /**
     * <p> Helper method to load ASInfo for the  given asname from the persistence.
     * @param asNumber AS Number of the specific node
     */
    public void addASInfoCache(long asNumber)
    {
    	    // Returns at once if the AS is already cached, so each AS number is queried at most
    	    // once while it stays in the table.
    	    Long key = asNumber;
    	    if(asInfoHash.containsKey(key)){
                    return;
            }
            Table asTable = new Table("AutonomousSystems");
    	    SelectQuery selectquery = new SelectQueryImpl(asTable);
    	    
    	    Column selectAtt = new Column("AutonomousSystems", "*");
            selectquery.addSelectColumn(selectAtt);
            
            // Criteria with comparator 0, the same form getDNSName uses for its IP match, selects
            // the row for this AS number.
            Criteria criteria = new Criteria(new Column("AutonomousSystems", "AS_NUMBER"), key, 0);
            selectquery.setCriteria(criteria);
            try{
		        DataObject dataObject = NetFlowPersistenceRemote.getPersistence().get(selectquery);
		    	Row row = dataObject.getRow("AutonomousSystems");
		    	// No row means nothing is cached, so a later call for the same AS queries again.
		    	if(row == null){
		        	nfLogger.finer( " AUTONOMOUS_SYSTEM is null for asnum"+asNumber);
		    	}else{
            		Vector asInfo = new Vector();
                        String asName = (String)row.get("AS_NAME");
            		/**
                         * If Privare AS and not available AS names are unavailable in lookup file(ASNumInfo)
                         * then its name will be displayed as AS_NUMBER
                        */
                        if(asName.equalsIgnoreCase("PRIVATE") || asName.equalsIgnoreCase("NotAvailable")){
                                asInfo.add("AS"+asNumber);
                        }else{
                                asInfo.add(row.get("AS_NAME"));
                        }
            		asInfo.add(row.get("ORG_NAME"));
                	asInfoHash.put(key, asInfo);
		    	}
            }catch(Exception ex){
                    ex.printStackTrace();
            }
    }
    
    /**
     * An AS missing from the table gets a made-up ["AS<number>", "NotAvailable"] Vector that is
     * not stored; for example 1234 gives ["AS1234", "NotAvailable"].
     */
    public Vector getASInfo(long asNumber)
    {
        if (asInfoHash == null){
	    loadASInfoCache();
        }
	Long key = asNumber;
	Vector ret = (Vector)asInfoHash.get(key);

	if(ret == null){
            Vector asInfo = new Vector();
	    asInfo.add("AS"+asNumber);
	    asInfo.add("NotAvailable");
            return asInfo;
        }
	return ret;
    }
    /**
     * Resolves the AS number of every address not yet in asIpInfoHash, 1000 addresses per query.
     * Each address adds one "(START_IP <= ? AND END_IP >= ?)" clause and binds its numeric value
     * twice. Result rows are then matched back to each address in memory.
     */
    public void loadASInfoForIP(ArrayList ipList)
    {
            ArrayList unKnownIPListForAS = new ArrayList();
            for(int i=0;i<ipList.size();i++)
            if(!(asIpInfoHash.containsKey(ipList.get(i)))){
           unKnownIPListForAS.add((String)ipList.get(i));
            }
            // The batch count rounds down and the loop includes cnt, so 2500 unknown addresses run
            // batches 0-999, 1000-1999 and 2000-2499. With exactly 2000 the third batch is empty
            // and the check below returns.
            long cnt = unKnownIPListForAS.size()/1000;
	    nfLogger.finer("ASIPInfo new IP Count ===>>>"+unKnownIPListForAS.size());
	    String qryString;
	    LinkedList whereCri;
            // Query in batches of 1000 addresses
            for(int j=0;j<=cnt;j++) {
                qryString = "select AS_NUMBER,START_IP,END_IP from AS_IPInfo where ";
                whereCri = new LinkedList();
		long ip = 0;
                boolean isFirstWhr = true;
                for(int i=j*1000;i<unKnownIPListForAS.size() && i< (j+1)*1000;i++) {
		   	qryString += isFirstWhr ?  "" : " OR " ;
            		qryString += " (START_IP <= ? AND END_IP >= ?)";		
			ip = IPRangeServer.getAddrLong((String)unKnownIPListForAS.get(i));
			whereCri.add(ip);
			whereCri.add(ip);
                        isFirstWhr = false;
                }
                // An empty batch ends the whole method; it only happens when no unknown addresses
                // remain, for example an empty input list.
                if(isFirstWhr) {
			return;
		}
		nfLogger.finer("ASIPInfo query ===>>>"+qryString);
		nfLogger.finer("ASIPInfo unique IP Count ===>>>"+whereCri.size()/2);
		  Vector vect = DBQueryUtil.getInstance().execQryForThreeLongCols(qryString, false, whereCri);
		  ip = 0;
		  boolean getASInfo = false;
                  // whereCri holds each address twice, so stepping by 2 visits each address once.
                  // A row whose START_IP..END_IP holds the address sets its AS number, and a later
                  // matching row overwrites an earlier one. The key is rebuilt from the numeric
                  // address by IPRangeServer.convertAddr.
                  for(int i=0;i<whereCri.size();i+=2){
			ip = (Long)whereCri.get(i);
			getASInfo = false;
                    	for(int op=0;op<vect.size();op++){
                            ArrayList temp = (ArrayList)vect.get(op);
                            if(ip >= (Long)temp.get(1) && ip <= (Long)temp.get(2)){
                                    asIpInfoHash.put(IPRangeServer.convertAddr(ip),temp.get(0).toString());
                                    if(!asInfoHash.containsKey(temp.get(0).toString())) {
                                            addASInfoCache(Long.parseLong(temp.get(0).toString()));
                                    }
                                    getASInfo = true;
                            }
                 	  }
			  // Storing "-1" for unmatched addresses keeps them out of later batches and makes
			  // getAsNumberForIP report them as unknown.
			  if(!getASInfo) {
				  asIpInfoHash.put(IPRangeServer.convertAddr(ip),"-1");
			   }
                  }
          }
    }
    /**
     * Single-address form for one flow: each address not yet cached is looked up with its own
     * query, empty strings are skipped, and a missing result is stored as "-1".
     */
    public void loadASInfoForIP(String srcIP,String dstIP)
    {
        String result;
	    String query = null;
	    if((!asIpInfoHash.containsKey(srcIP)) && (!"".equals(srcIP))){
            		query = "select AS_NUMBER from AS_IPInfo where START_IP <= ? AND END_IP >= ?";
            		LinkedList whereCri = new LinkedList();
            		long ip = IPRangeServer.getAddrLong(srcIP);
            		whereCri.add(ip);
            		whereCri.add(ip);
            		result =  DBQueryUtil.getInstance().executeQueryForSingleValue(query,whereCri,VWServiceUtil.isVWDB());
            		if(result!=null){
                		asIpInfoHash.put(srcIP, result);
                                // A found AS number also has its name and organisation cached
                                // through addASInfoCache.
                                if(!asInfoHash.containsKey(result)) {
                                        addASInfoCache(Long.parseLong(result));
                                }
            		}
            		else{
                		asIpInfoHash.put(srcIP, "-1");
            		}
        }
    	    if((!asIpInfoHash.containsKey(dstIP)) && (!"".equals(dstIP))){
		    query = "select AS_NUMBER from AS_IPInfo where START_ip <= ? AND END_IP >= ?";
		    LinkedList whereCri = new LinkedList();
		    long ip = IPRangeServer.getAddrLong(dstIP);
		    whereCri.add(ip);
		    whereCri.add(ip);
		    result = DBQueryUtil.getInstance().executeQueryForSingleValue(query,whereCri,VWServiceUtil.isVWDB());
		    if(result != null){
		        asIpInfoHash.put(dstIP, result);
                        if(!asInfoHash.containsKey(result)) {
                               addASInfoCache(Long.parseLong(result));
			}
		    }
		    else{asIpInfoHash.put(dstIP, "-1");}
	    }
    }
    /**
     * "-1" is returned both for addresses never looked up and for those with no AS.
     */
    public String getAsNumberForIP(String ip){
            return asIpInfoHash.containsKey(ip) ? (String)asIpInfoHash.get(ip) : "-1";
   }
    public void clearASIPInfo(){
            asIpInfoHash.clear();
    }
	/**
    * <p> Helper method to get the appID for the given combination of
	* prot, port, srcport, dstport, srcAdd, dstAdd.
    *
    * @param m_port Port from where the packet originated
    * @param m_prot Protocol Number
    * @param srcport Port from where the packet originated
    * @param dstport Port to which the packet is going
    * @param srcAdd Source IP Address
    * @param dstAdd Destination IP Address
    */
   public Long getAppID(long m_port, long m_prot, long srcport, long dstport, Address srcAdd, Address dstAdd, String dbType)
   {
	   // For m_port 80, TCP (6): the exact-match key is 6 * 65536 + 80 = 393296.
	   try{
           long shiftVal = (m_prot << 16) + m_port;
           
           Object obj = null;
           // With dbType "mysql" only the IPv4 address rules are consulted, using the long form of
           // both addresses whatever their family.
           if(dbType.equals("mysql")){
        	   obj = getIPAppID(Long.valueOf(srcport).longValue(), Long.valueOf(dstport).longValue(), m_prot, srcAdd.getAddrLong(), dstAdd.getAddrLong());
           }
           else{
	           if(srcAdd.isIPV6() && dstAdd.isIPV6()){
	        	   BigInteger startLong6 = new BigInteger(srcAdd.getHexString(), 16);
	        	   BigInteger endLong6 = new BigInteger(dstAdd.getHexString(), 16);
	           	   obj = getIPAppID(Long.valueOf(srcport).longValue(), Long.valueOf(dstport).longValue(), m_prot, startLong6, endLong6); 
	           }else if(!(srcAdd.isIPV6() || dstAdd.isIPV6())){
	        	   obj = getIPAppID(Long.valueOf(srcport).longValue(), Long.valueOf(dstport).longValue(), m_prot, srcAdd.getAddrLong(), dstAdd.getAddrLong());
	           }else if(srcAdd.isIPV6()){
	        	   BigInteger startLong6 = new BigInteger(srcAdd.getHexString(), 16);
	        	   obj = cache.getIPAppID(Long.valueOf(srcport).longValue(), Long.valueOf(dstport).longValue(), m_prot, startLong6, BigInteger.ZERO);
	        	   if(obj == null){
	        		   obj = getIPAppID(Long.valueOf(srcport).longValue(), Long.valueOf(dstport).longValue(), m_prot, srcAdd.getAddrLong(), dstAdd.getAddrLong());
	        	   }
	           }else if(dstAdd.isIPV6()){
	        	   BigInteger endLong6 = new BigInteger(dstAdd.getHexString(), 16);
	        	   obj = cache.getIPAppID(Long.valueOf(srcport).longValue(), Long.valueOf(dstport).longValue(), m_prot, BigInteger.ZERO, endLong6);
	        	   if(obj == null){
	        		   obj = getIPAppID(Long.valueOf(srcport).longValue(), Long.valueOf(dstport).longValue(), m_prot, srcAdd.getAddrLong(), dstAdd.getAddrLong());
		           }
	           }
           }
           if(obj == null){
                           obj = getAppID(shiftVal);
           }
           // Fallback chain, traced for m_port 80, srcport 80, dstport 5000: exact key for 80,
           // then exact key for 5000, then ranges holding 80, then ranges holding 5000. Each step
           // flips m_port between the two flow ports.
           if(obj == null){
			m_port = (m_port == srcport) ? dstport : srcport;
			shiftVal = (m_prot << 16) + m_port;
			obj = getAppID(shiftVal);
			if(obj == null){
				m_port = (m_port == srcport) ? dstport : srcport;
				shiftVal = (m_prot << 16) + m_port;
				obj = getAppIDInRange(shiftVal);

				if(obj == null){
					m_port = (m_port == srcport) ? dstport : srcport;
					shiftVal = (m_prot << 16) + m_port;
					obj = getAppIDInRange(shiftVal);
					if(obj == null){
						// With port -1 the key for TCP is 6 * 65536 - 1 = 393215, a per-protocol
						// catch-all. The last lookup uses -65536 - 1, the key the formula gives
						// for protocol -1 and port -1.
						m_port = -1;
						shiftVal = (m_prot << 16) + m_port;
						obj = getAppID(shiftVal);
						if(obj == null){
							obj = getAppID(-65536+m_port);
						}
					}
				}
			}
       	}
           return (Long)obj;
	   }catch(Exception ex){
		   ex.printStackTrace();
		   return null;
	   }
    }
    
    /**
     * Returns null when the packed key has no single-port rule; keys must be Long because the map
     * was filled with Long keys.
     */
    public Object getAppID(long keyVal)
    {
    	    Object appID = null;
    	    
        
            // 0 and "0" in hashtable are different objects
    	    Long key = Long.valueOf(keyVal + "");
    	    
    	    if(appIdHash.containsKey(key)){
                    appID = appIdHash.get(key);
            }
    	    
    	    return appID;
    }
    
    /**
     * Returns an empty string, not null, for an unknown ID.
     */
    public String getAppName(Long appID)
    {
    	    
    	    String appName = "";
    	    
    	    if (appIdNameHash.containsKey(appID)){
                    appName = (String) appIdNameHash.get(appID);
            }
    	    
    	    return appName;
    }
    
    /**
     * <p> Helper method to get the DNS Name for the IP Address
     *
     * @param ip IP Address
     */
    private String getDNSName(String ip)
    {
        String dnsName = ip;
	
	    if(dnsHash.containsKey(ip)){
            dnsName = (String) dnsHash.get(ip);
        }else{
            Table nodeTable = new Table(DNS_MAP_NAME_TABLE);
            SelectQuery selectquery = new SelectQueryImpl(nodeTable);
            
            Column ipColumn = new Column(DNS_MAP_NAME_TABLE, "IPADDRESS");
            Column dnsColumn = new Column(DNS_MAP_NAME_TABLE, "DNSNAMES");
            
            selectquery.addSelectColumn(ipColumn);
            selectquery.addSelectColumn(dnsColumn);
            
            Criteria criteria = new Criteria(ipColumn, ip.trim(), 0);
            selectquery.setCriteria(criteria);
            try{
			DataObject nodeDO = NetFlowPersistenceRemote.getPersistence().get(selectquery);
            Iterator it = nodeDO.getRows(DNS_MAP_NAME_TABLE);
            while (it.hasNext()){
				Row row = (Row) it.next();
				dnsName = (String) row.get(2);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	return dnsName;
    }
    
    public void clearCache()
    {
       dnsHash.clear( );     
    }
    /**
     * <p> Helper method to get the host name of the  given address by DNS.
     * If host name not found then the address is returned.
     * If DNS lookup is disabled, the same address is always returned.
     *
     */
    public static String lookupDNS(String address)
    {
		 if(!enableDNS)
		 return address;
			
		String name;
		try{
			if(System.getProperty("os.name").startsWith("Linux")){
					// Lookups are serialized on Linux
					synchronized(syncDNSName)
					{
						InetAddress addr = InetAddress.getByName(address);
						name = addr.getHostName().trim();
					}
			}else{
				InetAddress addr = InetAddress.getByName(address);
				name = addr.getHostName().trim();
			}
		}catch(UnknownHostException uhe){
			name = address;
		}
		return name.toLowerCase();
    }
    
    /**
     * Naive cache implementation using the LinkedHashMap; the eldest entry is
     * dropped once more than MAX_ENTRIES are stored.
     */
    class LinkedCacheMap extends LinkedHashMap {
        /**
         * Insertion order is used, since the default LinkedHashMap constructor is kept, so the
         * entry dropped is the oldest one inserted, not the least recently read; the check runs
         * after each put.
         */
        private static final long MAX_ENTRIES = 1000;
        protected boolean removeEldestEntry(Map.Entry eldest) {
               return size() > MAX_ENTRIES;
        }
    }
    
    /**
     * Adds the rule only if the packed key is new; an existing key keeps both its ID and its name.
     */
    public void addToAppCache(long port, long prot, Object appID, String appName)
    {
        long keyVal = (prot << 16) + port;
    	    // 0 and "0" in hashtable are different objects
        
	Long key=keyVal;
    	    
    	if(!appIdHash.containsKey(key)){
    		appIdHash.put(key, appID);
    		appIdNameHash.put(appID, appName);
    	}
    }
    
    /**
     * Only renames IDs already known; an unknown ID is not added.
     */
    public void updateappIdNameHash(Object appID, String appName)
    {
		if(appIdNameHash.containsKey(appID)){
			appIdNameHash.put(appID, appName);
		}
    }
    
    public void removeappIdNameHash(Object appID) {
		if(appIdNameHash.containsKey(appID)){
			appIdNameHash.remove(appID);
		}
    }
    
    /**
     * Finds the range whose packed bounds equal the given ones exactly; every entry is scanned and
     * the last match wins, null if none.
     */
    public Object getAppIDInRange(long startP, long endP, long prot)
    {
    	    Object appID = null;
    	    long keyVal = (prot << 16) + startP;
    	    long endPortProt = (prot << 16) + endP;
    	    
    	    long startPortProt = keyVal;
    	    
    	    ListIterator li = rangeObjList.listIterator();
    	    
    	    while (li.hasNext())
	    {
    	    	PortRangeApps rangeObj = (PortRangeApps)li.next();
    	    	long rangeStart = rangeObj.getStartPortProt();
    	    	long rangeEnd = rangeObj.getEndPortProt();
    	    	if ((startPortProt == rangeStart) && (endPortProt == rangeEnd))
	    	{
			appID = rangeObj.getAppID();
    	    	}
	    }
    	    
    	    return appID;
    }
     /**
      * <p> Helper method to retrieve the application ID of the port range
      * containing the given protocol/port key
      *
      */
    public Object getAppIDInRange(long keyVal)
    {
    	Object appID = null;
    	    
        
    	Long key = Long.valueOf(keyVal + "");
    	ListIterator li = rangeObjList.listIterator();
    	while (li.hasNext())
	{
    		PortRangeApps rangeObj = (PortRangeApps)li.next();
    		if (rangeObj.isPortInRange(key)) 
		{
    			appID = rangeObj.getAppID();
    		}
    	}
    	    
    	return appID;
    }
    
    
    /**
     * <p> Helper method to add a port range application to the local cache
     * @param startPort Start of the Port range
     * @param endPort End of the port range
     * @param prot Protocol Number
     * @param id Corresponding Flow Application ID
     * @param appName Corresponding Application Name
     */
    public void addToPortRangeObjList(long startPort, long endPort, long prot, Object id, String appName)
    {
        // Both bounds are packed with the same protocol, so ranges of different protocols never
        // overlap in key space.
        long startPortProt = (prot << 16) + startPort;
        long endPortProt = (prot << 16) + endPort;
    	    
        PortRangeApps pra = new PortRangeApps(startPortProt, endPortProt, id, appName);    	    
        // The name is recorded even when the range itself is already present and is not added
        // again; that check relies on PortRangeApps equality.
        appIdNameHash.put(id, appName);
        
        if (!rangeObjList.contains(pra)) 
	    {
            rangeObjList.add(pra);
        }
    }

    /**
     * Appends without a duplicate check; the lookup returns the lowest matching ID, so duplicates
     * do not change results.
     */
    public void addIPAddressApp(long portNo, long eportNo, long protID, long sIPAddr, long eIPAddr, Long appID, String appName)
    {
    	IPAddressApp ipadd = new IPAddressApp(portNo, eportNo, protID, sIPAddr, eIPAddr, appID, appName);
    	
    	appIdNameHash.put(appID, appName);
    	ipAddressApps.add(ipadd);
    }
    public void addIPAddressApp(long portNo, long eportNo, long protID, BigInteger sIP6Addr, BigInteger eIP6Addr, Long appID, String appName)
    {
    	IPAddressApp ipadd = new IPAddressApp(portNo, eportNo, protID, sIP6Addr, eIP6Addr, appID, appName);
    	
    	appIdNameHash.put(appID, appName);
    	ip6AddressApps.add(ipadd);
    }
    
    public void modifyIPAddressApp()
    {
    	
    }
    
    /**
     * Removes only the first rule with this ID, looking in the IPv6 list first; if one is found
     * there the IPv4 list is left alone. The method returns right after removing, so the iterator
     * is never used on the changed list.
     */
    public void deleteIPAddressApp(long appID)
    {
    	long counter = 0;
    	
    	ListIterator li6 = ip6AddressApps.listIterator(); 
    	while(li6.hasNext())
	{
    		IPAddressApp ipAddress = (IPAddressApp)li6.next();
    		if (ipAddress.getAppID().equals(appID))
		{
    		    ip6AddressApps.remove((int) counter);
    			return;
    		}    		
    		counter++;
    	}
    	
    	counter = 0;
    	
    	ListIterator li = ipAddressApps.listIterator(); 
    	while(li.hasNext())
	{
    		IPAddressApp ipAddress = (IPAddressApp)li.next();
    		if (ipAddress.getAppID().equals(appID))
		{
    		    ipAddressApps.remove((int) counter);
    			return;
    		}    		
    		counter++;
    	}
    }
    
    /**
     * <p> Helper method to remove the port range application from
     * the local list
     * @param startPort Start of the Port range
     * @param endPort  End of the Port range
     * @param prot Protocol Number
     */
    public void deletePortRangeObj(long startPort, long endPort, long prot)
    {
    	
    	    long keyVal = (prot << 16) + startPort;
    	    long endKeyVal = (prot << 16) + endPort;
    	    long startPortProt = keyVal;
    	    long endPortProt = endKeyVal;
    	    long counter = 0;
    	    
        ListIterator li = rangeObjList.listIterator();

        while (li.hasNext()) 
 	    {
            PortRangeApps rangeObj = (PortRangeApps) li.next();
    		long rangeStart = rangeObj.getStartPortProt();
    		long rangeEnd = rangeObj.getEndPortProt();
    		
    		if ((startPortProt == rangeStart) && (endPortProt == rangeEnd)) 
		{
    			rangeObjList.remove((int) counter);
    			return;
    		}
    		counter++;
        }
    }
    
    /**
     * <p> Helper method to unload the application details from the Hashtable
     * @param port Port Number
     * @param prot Protocol Number
     */
    public void deletePortObj(long port, long prot)
    {
        long keyVal = (prot << 16) + port;
    	    // 0 and "0" in hashtable are different objects
    	    Long key=keyVal;
    	    
    	    if(appIdHash.containsKey(key))
    	    {
    	    	appIdHash.remove(key);
    	    }
    }
    
    /**
     * A rule matches when its protocol equals prot, either flow port is in its port range, and
     * either address is inside its address range. Matching IDs go into a TreeMap, so the
     * numerically lowest ID wins; for matches 12 and 7 the result is 7. Returns null if nothing
     * matches.
     */
    public Object getIPAppID(long srcport, long dstport, long prot, long src_addr, long dst_addr)
    {
    	    ListIterator li = ipAddressApps.listIterator();
    	    TreeMap appIDMap = new TreeMap();
    	    
        while (li.hasNext())
	    {
    	    	IPAddressApp ipAddApp = (IPAddressApp)li.next();
        	long appProt = ipAddApp.getProtocol();
    	    	long sAppIP = ipAddApp.getStartIPAddress();
    	    	long eAppIP = ipAddApp.getEndIPAddress(); 
    	    	nfLogger.finest( "Inside getIPAppID 1 is " + sAppIP + " 2 is " + eAppIP);
    	    	if (( appProt == prot) && ( ipAddApp.isPortInRange(srcport) || ipAddApp.isPortInRange(dstport) ) &&  (((sAppIP <= src_addr) && (src_addr <= eAppIP)) || ((sAppIP <= dst_addr) && (dst_addr <= eAppIP))))
		    {
                   nfLogger.finest( "This is the ID " + ipAddApp.getAppID());
		   Object applicationID = ipAddApp.getAppID();
                   // several entries may match; the lowest app ID is returned
                   appIDMap.put(applicationID, "");
			}
    	    }
        if(appIDMap != null && appIDMap.size() > 0) {
          Iterator itr = appIDMap.keySet().iterator();
          if(itr.hasNext()) {
              return itr.next();
          }
        }    
            return null;
    }
    /**
     * Same matching and lowest-ID rule as the IPv4 form, with BigInteger compareTo in place of
     * long comparisons; callers pass BigInteger.ZERO for the side that is not IPv6.
     */
    public Object getIPAppID(long srcport, long dstport, long prot, BigInteger src_addr, BigInteger dst_addr)
    {
    	    ListIterator li = ip6AddressApps.listIterator();
    	    TreeMap appIDMap = new TreeMap();
    	    
        while (li.hasNext())
	    {
    	    	IPAddressApp ipAddApp = (IPAddressApp)li.next();
        	long appProt = ipAddApp.getProtocol();
    	    	BigInteger sAppIP = ipAddApp.getStartIP6Address();
    	    	BigInteger eAppIP = ipAddApp.getEndIP6Address(); 
    	    	nfLogger.finest( "Inside getIPAppID 1 is " + sAppIP + " 2 is " + eAppIP);
    	    	if (( appProt == prot) && ( ipAddApp.isPortInRange(srcport) || ipAddApp.isPortInRange(dstport) ) &&  (((sAppIP.compareTo(src_addr) <= 0) && (eAppIP.compareTo(src_addr) >= 0)) || ((sAppIP.compareTo(dst_addr) <= 0) && (eAppIP.compareTo(dst_addr) >= 0))))
		    {
                   nfLogger.finest( "This is the ID " + ipAddApp.getAppID());
		   Object applicationID = ipAddApp.getAppID();
                   // several entries may match; the lowest app ID is returned
                   appIDMap.put(applicationID, "");
			}
    	    }
        if(appIDMap != null && appIDMap.size() > 0) {
          Iterator itr = appIDMap.keySet().iterator();
          if(itr.hasNext()) {
              return itr.next();
          }
        }  
        return null;
    }
    /**
     * Three passes that must run in this order: interface to router, then AS ID to router, then AS
     * IDs from NetFlow_AS_Map that take their interface's router. The third pass depends on the
     * interface entries from the first. The map is added to, not cleared.
     */
    public void loadIntrfcRouterIDHash()
    {
        if(store_in_cache){
		Table nodeTabl = new Table(INTRFC_ID);
		SelectQuery selectqry1 = new SelectQueryImpl(nodeTabl);
		Column Att1 = new Column(INTRFC_ID,"INTERFACE_ID");
		Column Att2 = new Column(INTRFC_ID,"ROUTER_ID");
		selectqry1.addSelectColumn(Att1);
		selectqry1.addSelectColumn(Att2);

		Table nodeTabl1 = new Table("NetFlow_AS");
		SelectQuery selectqry2 = new SelectQueryImpl(nodeTabl1);
		Column Att3 = new Column("NetFlow_AS","AS_ID");
		Column Att4 = new Column("NetFlow_AS","ROUTER_ID");
		selectqry2.addSelectColumn(Att3);
		selectqry2.addSelectColumn(Att4);
		
		try{
			DataObject nodDo1 = NetFlowPersistenceRemote.getPersistence().get(selectqry1);
			Iterator it1 = nodDo1.getRows(INTRFC_ID);
			while (it1.hasNext()){
			    Row nodeRecord = (Row)it1.next();
			    intrfc_Router.put((Long)nodeRecord.get("INTERFACE_ID"),(Long)nodeRecord.get("ROUTER_ID"));
			}
			
			DataObject nodDo2 = NetFlowPersistenceRemote.getPersistence().get(selectqry2);
			Iterator it2 = nodDo2.getRows("NetFlow_AS");
			while (it2.hasNext()){
			    Row nodeRecord = (Row)it2.next();
			    intrfc_Router.put((Long)nodeRecord.get("AS_ID"),(Long)nodeRecord.get("ROUTER_ID"));
			}
			SelectQuery sq = new SelectQueryImpl(new Table("NetFlow_AS_Map"));
					Column c1 = new Column("NetFlow_AS_Map","AS_ID");
					Column c2 = new Column("NetFlow_AS_Map","INTERFACE_ID");
			sq.addSelectColumn(c1);
			sq.addSelectColumn(c2);
				
			DataObject nodeDo = NetFlowPersistenceRemote.getPersistence().get(sq);
			Iterator it = nodeDo.getRows("NetFlow_AS_Map");
			while (it.hasNext()){
			    Row row = (Row)it.next();
			    // An AS mapped to an interface without a known router is skipped.
			    Long routerId = (Long) intrfc_Router.get((Long)row.get("INTERFACE_ID"));
			    if(routerId != null){
			        intrfc_Router.put((Long)row.get("AS_ID"), routerId);
			    }
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
        }
    }
    
    public void addToIntrfcRouterIDHash(Long intrfcid, Long routerid)
    {
        intrfc_Router.put(intrfcid, routerid);
    }
    public ConcurrentHashMap getInterfaceHash() {
        return intrfc_Router;
    }
    public ConcurrentHashMap getrIDVsapmac() {
        return rIDVsapmac;
    }
    
    public Long getRouterID(Long ifID) {
        return (Long) intrfc_Router.get(ifID);
    }
    public ArrayList getApMacList(Long routerid) {
        return (ArrayList) rIDVsapmac.get(routerid);
    }
    /**
     * Only the first registration of an identifier counts. The identifier is also added as a
     * string to its router's list, for example router 5 with IDs 100 and 101 gives 5 -> ["100",
     * "101"].
     */
    public void addToapMacRouterIDHash(Long intrfcid, Long routerid) {
        if(!apmac_Router.containsKey(intrfcid)) 
        {
        apmac_Router.put(intrfcid,routerid);
        ArrayList lst = null;
        if(rIDVsapmac.containsKey(routerid)){
            lst = (ArrayList)rIDVsapmac.get(routerid);
        }else{
            lst = new ArrayList();
        }    
        lst.add(intrfcid.toString());
        rIDVsapmac.put(routerid,lst);
        }
    }
    
    public ConcurrentHashMap getapMacRidHash() {
        return apmac_Router;
    }
    
    public Long getwlcRouterID(Long apmacid) {
        return (Long) apmac_Router.get(apmacid);
    }
   
    /*******Methods for the protocolVsID and vice versa*************/
    /** 
     *<p> Helper method to load all the protocolID vs Name from database
     *to local Hashtable
     */
    public void loadProtIdHash(){
        // Replaces the map before the query, so a failed query leaves an empty or partial map, not
        // null.
        protoIdHash = new HashMap();
		Table nodeTab = new Table(PROTOMAP);
		SelectQuery selectqry2 = new SelectQueryImpl(nodeTab);
		
		Column Att1 = new Column(PROTOMAP,"PROT_ID");
		Column Att2 = new Column(PROTOMAP,"PROTOCOLNAME");
		selectqry2.addSelectColumn(Att1);
		selectqry2.addSelectColumn(Att2);
		
		try{
		DataObject nodD1 = NetFlowPersistenceRemote.getPersistence().get(selectqry2);
		Iterator it1 = nodD1.getRows(PROTOMAP);
			while (it1.hasNext()){
			    Row nodeRecord = (Row)it1.next();
			    // insert into Hashtable
				protoIdHash.put((Long)nodeRecord.get("PROT_ID"),(String)nodeRecord.get("PROTOCOLNAME"));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
    }
    /** 
     *<p> Helper method to getthe protocolID vs Name from database
     *to local Hashtable
     */
    public HashMap getProtIdHash(){
        // Loads on first use only; afterwards the same map is returned until loadProtIdHash runs
        // again.
        if(protoIdHash == null){
            loadProtIdHash();
        }
        return protoIdHash;
    }
/**
 * <p> Helper method to get the protcol name for the given protocol id.
 * 
 * @param keyVal protocol id
 * @return protocol name
 */
    public Object getProtocolName(long keyVal)
    {
    	    // Returns "Unknown" both for unknown numbers and before the protocol map has been
    	    // loaded.
    	    Object proName = null;
    	    
        
    	    // 0 and "0" in hashtable are different objects
        Long key = Long.valueOf(keyVal + "");
        if((protoIdHash != null) && protoIdHash.containsKey(key)) {
            proName = protoIdHash.get(key);
        } else {
            proName = "Unknown";
        }
        return proName;
    }
/**
* <p> Helper method to check whether the protocol id is a valid one or not.
* 
* @param protocolId protocol id
* @return true if the given protocol id is valid else false.
*/
    public boolean isValidProtocolId(long protocolId){
        // Autoboxing gives the long a Long key, which matches the Long keys loaded from
        // ProtocolMap.
        return ((protoIdHash != null) && protoIdHash.containsKey(protocolId));
   }
    
/**
* <p> Helper method to check whether the protocol name is a valid one or not.
* 
* @param protocolName protocol name
* @return  true if the given protocol name is valid else false.
*/
    public boolean isValidProtocolName(String protocolName){
        // Scans every value, so the cost grows with the number of protocols; matching is
        // case-sensitive.
        return ((protoIdHash != null) && (protoIdHash.containsValue(protocolName)));
   }
    /**
     * <p> Helper method to count a view of the device in the Device View Hashtable
     */
    public void addDeviceViewHash(String iID)
    {
        Long rID = null;
        rID = getRouterID(Long.valueOf(iID));
        if(rID == null){
        	rID = Long.valueOf(iID);
        }
        if(devViewHash.containsKey(rID)){
    		long i = (Long)devViewHash.get(rID);
    		i = i+1;
    		devViewHash.put(rID, i);
        }else{
        	devViewHash.put(rID, 1L);
        }
    }
    
    /**
     * <p>Method to load the DeviceViewHash from the properties file
     */
    public void loadDeviceViewHash(){
    	String fname = System.getProperty("server.home") + File.separator + "conf" + File.separator+"netflow" + File.separator+"view.properties";
        FileInputStream fs = null;
        try{
      	  	File propFile = new File(fname);
            Properties p = new Properties();
            fs = new FileInputStream(propFile);
            p.load(fs);
            Enumeration enu = p.propertyNames();
            while(enu.hasMoreElements())
            {
              String propName = (String) enu.nextElement();
              String propValue = (String)p.get(propName);
              devViewHash.put(Long.valueOf(propName),Long.valueOf(propValue));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        finally{
        	if(fs != null){
        	    try{
        		fs.close();
        	    }catch(Exception ex){
        		ex.printStackTrace();
        	    }
        	}
        }
    }
    
    /**
     * Loads the existing file, then writes each count from the highest router ID down, because the
     * TreeMap entries are walked backward. The whole file is rewritten after each entry.
     * Properties already in the file but absent from the map are kept.
     */
    public void updateDevViewHashtoFile(){
    	String fname = System.getProperty("server.home") + File.separator + "conf" + File.separator+"netflow" + File.separator+"view.properties";
        FileInputStream fs = null;
        try{
      	  	File propFile = new File(fname);
            Properties p = new Properties();
            fs = new FileInputStream(propFile);
            p.load(fs);
            Set set = devViewHash.entrySet();
            Map.Entry[] entries = (Map.Entry[])set.toArray(new Map.Entry[set.size()]);
            for(int i =entries.length-1; i >=0; i--){
            	Long entity = (Long) entries[i].getKey();
            	Long value = (Long) devViewHash.get(entity);
            	p.setProperty(entity.toString(),value.toString());
            	//update the new entries to the file
            	FileOutputStream fos = new FileOutputStream(propFile);
            	try{
            		p.store(fos,null);
            	}finally{
            		fos.close();
            	}
            }
        }catch(Exception e){
            e.printStackTrace();
        } finally{
           	if(fs != null){
        	    try{
        		fs.close();
        	    }catch(Exception ex){
        		ex.printStackTrace();
        	    }
        	}
        }
    }
    /**
     * @return Returns the devViewHash.
     */
    public TreeMap getDevViewHash() {
    	return devViewHash;
    }
    
    /**
     * Returns the live list, so changes made by the caller affect lookups directly.
     */
    public ArrayList<IPAddressApp> getIpv4Apps(){
    	return ipAddressApps;
    }
    
    public ArrayList<IPAddressApp> getIpv6Apps(){
    	return ip6AddressApps;
    }
}
