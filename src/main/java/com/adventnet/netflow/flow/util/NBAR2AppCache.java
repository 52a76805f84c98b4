/*
 * Holds one router's NBAR2 applications and the sub-application holders, both keyed by application
 * id in TreeMaps, and filled through the update methods. writeToXML rebuilds this router's element
 * from the maps and merges it into the live file alongside other routers' elements. toString
 * renders the same element as text. Every method that reads or writes the maps is synchronized on
 * the instance, so toElement sees a consistent set.
 */
package com.adventnet.netflow.flow.util;

import java.io.File;
import java.io.StringWriter;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The NBAR2 applications of one router ("All" for the default set), by application id, with the
 * sub-applications of each. They are kept in the XML file that NetFlowCacheMgr.loadNBAR2App
 * reads: an NBAR2AppCache element a router holding NBAR2App elements holding NBAR2SubApp
 * elements.
 */
public class NBAR2AppCache
{
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
    private static final String NBAR_DIR = System.getProperty("server.home") + File.separator;

    /**
     * The application list shipped with the product, copied to the live file when that is
     * missing.
     */
    public static String XML_TEMP_FILE = NBAR_DIR + "conf" + File.separator + "netflow" + File.separator + "NBAR2AppCache.xml";

    private final String routerIP;
    /**
     * Ascending by id, so the file lists applications in id order.
     */
    private final TreeMap<Long, NBAR2App> apps = new TreeMap<Long, NBAR2App>();
    /**
     * Maps an application id to the holder whose getSubAppList gives that application's
     * sub-applications.
     */
    private final TreeMap<Long, NBAR2App> subApps = new TreeMap<Long, NBAR2App>();

    public NBAR2AppCache()
    {
        this("All");
    }

    public NBAR2AppCache(String routerIP)
    {
        this.routerIP = routerIP;
    }

    /**
     * The live application file, kept with the files the program writes.
     */
    public static String getXMLFile()
    {
        return NBAR_DIR + "NFAFiles" + File.separator + "NBAR2AppCache.xml";
    }

    public String getRouterIP()
    {
        return routerIP;
    }

    public synchronized long size()
    {
        return apps.size();
    }

    public synchronized NBAR2App[] getNBAR2Apps()
    {
        // Gives null rather than an empty array when no application is kept.
        return apps.isEmpty() ? null : apps.values().toArray(new NBAR2App[0]);
    }

    public synchronized NBAR2App get(Long appId)
    {
        return apps.get(appId);
    }

    /**
     * The holder of the application's sub-applications.
     */
    public synchronized NBAR2App getSubApp(Long appId)
    {
        return subApps.get(appId);
    }

    /**
     * A new application is added; a known one takes the record's name and classification.
     */
    public synchronized void updateNBAR2App(NBAR2App app, long tableType)
    {
        NBAR2App known = apps.get(app.getID());
        if (known == null) {
            addAppDetails(app, tableType);
        } else {
            // The known object is changed in place, so anyone holding it sees the new values.
            known.setName(app.getName());
            known.setAttributes(app);
        }
    }

    public synchronized void addAppDetails(NBAR2App app, long tableType)
    {
        // Replaces any application already kept under the same id.
        apps.put(app.getID(), app);
    }

    public synchronized void updateNBAR2SubAppList(NBAR2App holder)
    {
        // Replaces the whole holder for that id, dropping the sub-applications it had.
        subApps.put(holder.getID(), holder);
    }

    private synchronized Element toElement(Document doc)
    {
        Element cache = doc.createElement("NBAR2AppCache");
        cache.setAttribute("ROUTER_IP", routerIP);
        for (NBAR2App app : apps.values()) {
            Element e = doc.createElement("NBAR2App");
            e.setAttribute("APP_ID", String.valueOf(app.getID()));
            e.setAttribute("APP_SEL_ID", String.valueOf(app.getSelectorId()));
            // text() maps null to "", so a missing value becomes an empty attribute.
            e.setAttribute("APP_NAME", text(app.getName()));
            e.setAttribute("APP_CTGY", text(app.getCtgy()));
            e.setAttribute("APP_SUBCTGY", text(app.getSubCtgy()));
            e.setAttribute("APP_GROUP", text(app.getGroupName()));
            e.setAttribute("APP_P2P", text(app.getP2P()));
            e.setAttribute("APP_ENCRYPTED", text(app.getEncrypted()));
            e.setAttribute("APP_TUNNEL", text(app.getTunneling()));
            e.setAttribute("APP_DESP", text(app.getDesp()));
            NBAR2App holder = subApps.get(app.getID());
            // An application with no holder or no sub-application list gets no NBAR2SubApp
            // children.
            Object[] list = holder == null ? null : holder.getSubAppList();
            for (int i = 0; list != null && i < list.length; i++) {
                NBAR2App sub = (NBAR2App) list[i];
                Element s = doc.createElement("NBAR2SubApp");
                s.setAttribute("SUB_APP_TAG", String.valueOf(sub.getSubAppTag()));
                s.setAttribute("SUB_APP_NAME", text(sub.getSubAppName()));
                e.appendChild(s);
            }
            cache.appendChild(e);
        }
        return cache;
    }

    private static String text(String value)
    {
        return value == null ? "" : value;
    }

    private static Transformer transformer() throws Exception
    {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        return t;
    }

    /**
     * Replaces this router's element of the live file (or adds it), keeping the other routers'.
     */
    public void writeToXML()
    {
        File xml = new File(getXMLFile());
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Documents with a DOCTYPE are rejected. A parser that lacks the feature throws here
            // as well; either way the failure is logged below and the file is left as it was.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc;
            if (xml.exists()) {
                doc = dbf.newDocumentBuilder().parse(xml);
            } else {
                // A missing file starts as an empty document with an NBAR2Apps root, and its
                // folder is created first.
                xml.getParentFile().mkdirs();
                doc = dbf.newDocumentBuilder().newDocument();
                doc.appendChild(doc.createElement("NBAR2Apps"));
            }
            Element root = doc.getDocumentElement();
            NodeList caches = root.getElementsByTagName("NBAR2AppCache");
            // Walks backwards because the NodeList is live and shrinks on each removal; walking
            // forwards would skip the element after each one removed. Router addresses match
            // regardless of case.
            for (int i = caches.getLength() - 1; i >= 0; i--) {
                if (routerIP.equalsIgnoreCase(((Element) caches.item(i)).getAttribute("ROUTER_IP"))) {
                    root.removeChild(caches.item(i));
                }
            }
            // Leftover whitespace text between elements is removed so that re-indenting on every
            // save does not add more blank lines each time.
            for (Node n = root.getFirstChild(), next; n != null; n = next) {
                next = n.getNextSibling();
                if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty()) {
                    root.removeChild(n);
                }
            }
            // The fresh element goes last, so a router moves to the end of the file each time it
            // is written.
            root.appendChild(toElement(doc));
            transformer().transform(new DOMSource(doc), new StreamResult(xml));
        } catch (Exception e) {
            nfLogger.log(Level.SEVERE, "Unable to write the NBAR2 applications to " + xml, e);
        }
    }

    public String toString()
    {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            StringWriter out = new StringWriter();
            Transformer t = transformer();
            // The declaration is left out so the string holds just the element.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(toElement(doc)), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            // On any failure, the text is an empty element carrying only the router address.
            return "<NBAR2AppCache ROUTER_IP=\"" + routerIP + "\"/>";
        }
    }
}
