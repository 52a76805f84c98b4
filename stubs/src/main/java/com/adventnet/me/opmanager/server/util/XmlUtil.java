/* Stand-in for the host's XML helper: parsers with document type declarations refused. */
package com.adventnet.me.opmanager.server.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XmlUtil
{
    public static DocumentBuilder getSafeDocumentBuilder() throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder();
    }

    public static Document parseXML(String path) throws Exception
    {
        return getSafeDocumentBuilder().parse(new File(path));
    }

    public static Document parseXML(File file) throws Exception
    {
        return getSafeDocumentBuilder().parse(file);
    }
}
