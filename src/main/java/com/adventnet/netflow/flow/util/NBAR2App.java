/*
 * Holds one NBAR2 application record: its numeric id, selector id, name and classification
 * attributes, plus an optional set of sub-applications. Sub-apps are NBAR2App objects themselves,
 * filed in a TreeMap by their sub-app tag, so listings come out in ascending tag order and the
 * first object added for a tag is kept. isValid and isReady gate use of a record, and the insert
 * flag is only set and read here. toString, toAppString and getSubAppString render the record as
 * XML-like text.
 */
package com.adventnet.netflow.flow.util;

import java.util.TreeMap;

public class NBAR2App 
{
	private Long appId = null;
	private Long id = null;
	private String name = null;
	private String dispName = null;
	private String desp = null;
	private String ctgy = null;
	private String subctgy = null;
	private String grpname = null;
	private String p2p = null;
	private String encrypted = null; 
	private String tunneling = null; 
	/**
	 * These defaults apply when a record carries no sub-app information.
	 */
	private Long subappTag = -1L;
	private String subappName = "Unknown_SubApp";
	private boolean isinserted = false;
		
	//Map contains SUB_APP_TAG vs NBAR2App object
	private TreeMap subAppMap = null;
	
	public static boolean isValid (NBAR2App app)
	{
	    // A record needs an id, name and category before use; isReady additionally rejects the
	    // name "unclassified" in any case.
	    return app.getID () != null && app.getName() != null && app.getCtgy() != null;
	}
	
	public boolean isReady ()
	{
	    return isValid (this) && !"unclassified".equalsIgnoreCase(getName());
	}
	
	public long size ()
	{
		return subAppMap == null ? 0 : subAppMap.size();
	}

	public void setInserted()
	{
		isinserted = true;
	}

	public boolean isInserted()
	{
		return isinserted;
	}

    public NBAR2App (Long id)
    {
    	this.id = id;
    }
        
    public NBAR2App (Long id, String name)
    {
        this.id = id;
        this.name = name;
    }
    
    public Long getID () 
    {
        return id; 
    }
    
    public void setSelectorId (Long appId)
    {
        this.appId = appId;
    }

    public Long getSelectorId ()
    {
        return appId;
    }
    
    public long getEngineId ()
    {
    	// The engine id is the id's bits above the low 24. Example: id 218103888 is 13 * 16777216
    	// + 80, so this returns 13.
    	return getID() >> 24; 
    }
    
    public String getName () 
    {
        return name;
    }
    
    public void setName (String name)
    {
        this.name = name;
    }
    
    public String getDispName ()
    {
    	// Built once on first request and then reused; later name or selector changes show only
    	// after setDispName is called again.
    	if(dispName == null) setDispName();
    	return dispName;
    }
    
    public void setDispName ()
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append(getName());
    	sb.append("(");
    	// With name http, id 218103888 and selector 80, the result is http(13:80); an unset
    	// selector prints null.
    	sb.append(getEngineId()).append(":").append(getSelectorId());
    	sb.append(")");
    	
    	dispName = sb.toString();
    }
    
    public void setDesp (String desp)
    {
        this.desp = desp;
    }
    
    public String getDesp ()
    {
        return desp;
    }
    
    public void setCtgy (String ctgy)
    {
        this.ctgy = ctgy;
    }
    
    public String getCtgy ()
    {
        return ctgy;
    }
    
    public void setSubCtgy (String subctgy)
    {
        this.subctgy = subctgy;
    }
    
    public String getSubCtgy ()
    {
        return subctgy;
    }
    
    public void setGroupName (String grpname)
    {
        this.grpname = grpname;
    }
    
    public String getGroupName ()
    {
        return grpname;
    }
    
    public void setEncrypted (String encrypted)
    {
        this.encrypted = encrypted;
    }
    
    public String getEncrypted ()
    {
        return encrypted;
    }
    
    public void setTunneling (String tunneling)
    {
        this.tunneling = tunneling;
    }
    
    public String getTunneling ()
    {
        return tunneling;
    }
    
    public void setP2P (String p2p)
    {
        this.p2p = p2p;
    }
    
    public String getP2P ()
    {
        return p2p;
    }
    
	public void setSubAppTag (Long subappTag)
	{
		this.subappTag = subappTag;
	}
	
	public Long getSubAppTag ()
	{
		return subappTag;
	}
	
	public void setSubAppName (String subappName)
	{
		this.subappName = subappName;
	}

	public String getSubAppName ()
	{
		return subappName;
	}
	
    public void addSubApp (NBAR2App appRec)
    {
    	// Null records are ignored, and a tag already present keeps its existing entry, so
    	// duplicates never replace the first one.
    	if(appRec == null) return ;
    	if(subAppMap == null) 
    		subAppMap = new TreeMap();
    		
    	NBAR2App subApp = (NBAR2App)subAppMap.get (appRec.getSubAppTag());
    	
    	if(subApp == null) //we won't be adding the same 
    	{
    		subAppMap.put (appRec.getSubAppTag(), appRec);
    	}
    	
    }
    
    public NBAR2App getSubApp (Long tagId)
    {
    	try
		{
    		// Returns null both when no sub-apps exist and when the tag is absent.
    		Object o = (size() == 0 ? null : subAppMap.get (tagId));
    		return ((o != null)?((NBAR2App)o): null);
		}
    	catch (Exception ex)
		{
    		ex.printStackTrace();
		}
    	
		return null;
    }

    public Object[] getSubAppList ()
    {
    	// Returns null rather than an empty array when there are no sub-apps; getSubAppString
    	// relies on that null check.
    	if(subAppMap == null || subAppMap.size() == 0 ) return null;
    	
    	Object []values = subAppMap.values().toArray();
    	return values;
    }

    /**
     * Copies only the classification fields; id, selector, name, description and sub-app fields
     * stay as they are.
     */
    public void setAttributes (NBAR2App appRec)
    {
        ctgy = appRec.getCtgy();
        subctgy = appRec.getSubCtgy();
        grpname = appRec.getGroupName();
        encrypted = appRec.getEncrypted();
        tunneling = appRec.getTunneling();
        p2p = appRec.getP2P();
    }
    
    /**
     * Copies the sub-app tag and name; addSubApp uses the tag as this object's key if it is later
     * added to a parent.
     */
    public void setSubApppValues (NBAR2App appRec)
    {
    	subappTag = appRec.getSubAppTag ();
    	subappName = appRec.getSubAppName ();
    } 
    
    public String toAppString ()
    {
    	StringBuilder content = new StringBuilder ();
    	content.append("<NbarApp NBARAPP_ID=\""  + getSelectorId() + "\"  NBARAPP_NAME=\"" + getName() + "\"> ");
    	content.append("</NbarApp>");
    	return content.toString(); 
    }
    
	public String toString()
	{
		StringBuilder content = new StringBuilder();
		content.append ("<NBAR2APP ID=\"" + getID() + "\" IS_INSERT=\"" + isinserted + "\" isReady=\"" + isReady() + "\"");
		// Uses the same shift as getEngineId.
		content.append (" EngineID=\"" + (getID().longValue() >> 24) + "\"");
    	content.append (" SelectorID=\"" + getSelectorId() + "\"");
    	content.append (" NAME=\"" + getName() + "\"");
    	content.append (" DESP=\"" + getDesp() + "\"");
    	content.append (" CATEGORY=\"" + getCtgy()+ "\"");
    	content.append (" SUBCATEGORY=\"" + getSubCtgy() + "\"");
    	content.append (" GROUPNAME=\"" + getGroupName() + "\"");
    	content.append (" P2P=\"" + getP2P() + "\"");
    	content.append (" ENCRYPTED=\"" + getEncrypted() + "\"");
    	content.append (" TUNNELING=\"" + getTunneling() + "\"");
		return content.toString();
	} 
	
	public String getSubAppString ()
	{
		Object [] list = getSubAppList (); 
		if(list == null) return null;
		
    	StringBuilder content = new StringBuilder();
		String sapp = "<NBAR2SubApp";
		// Writes one self-closing NBAR2SubApp line per sub-app, indented by eight spaces and ended
		// with CRLF, in ascending tag order.
		for(int i = 0; i < list.length; i++)
		{
			NBAR2App obj = (NBAR2App)list[i];
			content.append ("        " + sapp);
			content.append (" SUB_APP_TAG=\"" + obj.getSubAppTag() + "\"");
			content.append (" SUB_APP_NAME=\"" + obj.getSubAppName() + "\"/>\r\n");
		}
		
		return content.toString();
	}
}
