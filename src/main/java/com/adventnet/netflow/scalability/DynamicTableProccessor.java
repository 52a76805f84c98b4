/*
 * Parses the definition file once, in the private constructor that the first getInstance call
 * runs, turning each TaskGroup into a DTtaskGroup of DTtemplatetable entries held in one
 * DTConfiguration. Any failure is logged and parsing stops, which keeps the groups read so far;
 * nothing rereads the file later.
 */
package com.adventnet.netflow.scalability;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the dynamic table definition, ${server.home}/conf/netflow/DynamicTable.xml: TaskGroup
 * elements (NAME) holding Template elements (NAME, the template table; META_TABLE; the alter
 * query run on each new table, per database: pgsql_altr, mssql_altr, mysql_altr).
 */
public class DynamicTableProccessor {
    private static final Logger NFLOGGER = Logger.getLogger("com.adventnet.netflow");
    private static DynamicTableProccessor proccessor = null;
    private DTConfiguration dtConfig = new DTConfiguration();

    public static synchronized DynamicTableProccessor getInstance() {
        if (proccessor == null) {
            proccessor = new DynamicTableProccessor();
        }
        return proccessor;
    }

    private DynamicTableProccessor() {
        // With server.home unset, the path starts with the text null, so the file is not found and
        // the configuration stays empty.
        File conf = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "netflow" + File.separator + "DynamicTable.xml");
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Refusing any DOCTYPE makes a file that contains one fail to parse, so no external
            // entities are read; a parser without this feature throws here, which also leaves the
            // configuration empty.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // getElementsByTagName searches all descendants, so TaskGroup elements are found at
            // any depth.
            NodeList groups = dbf.newDocumentBuilder().parse(conf).getDocumentElement().getElementsByTagName("TaskGroup");
            for (int i = 0; i < groups.getLength(); i++) {
                DTtaskGroup tsk = new DTtaskGroup(((Element) groups.item(i)).getAttribute("NAME"));
                // Templates are likewise matched at any depth under their group.
                NodeList temps = ((Element) groups.item(i)).getElementsByTagName("Template");
                for (int j = 0; j < temps.getLength(); j++) {
                    Element t = (Element) temps.item(j);
                    DTtemplatetable temp = new DTtemplatetable();
                    temp.setTempltetbl_name(t.getAttribute("NAME"));
                    temp.setMetaTable(t.getAttribute("META_TABLE"));
                    // setAltrQry runs just before the alter text is read from the attribute named
                    // by DTtemplatetable.altrQry.
                    temp.setAltrQry();
                    temp.setAltrQryStr(t.getAttribute(DTtemplatetable.altrQry));
                    tsk.getTemplateVec().add(temp);
                }
                dtConfig.getTaskGrp().add(tsk);
            }
        } catch (Exception e) {
            NFLOGGER.log(Level.SEVERE, "Unable to read the dynamic table definition " + conf, e);
        }
    }

    public DTConfiguration getDTConfig() {
        return dtConfig;
    }
}
