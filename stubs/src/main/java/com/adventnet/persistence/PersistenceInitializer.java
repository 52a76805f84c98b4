/*
 * Stand-in for the persistence framework's configuration: a value is read from the database
 * settings file (conf/database_params.conf); a key it does not hold answers null. The key of the
 * credential secrets comes from the install's conf/customer-config.xml.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PersistenceInitializer
{
	public static String getConfigurationValue(String key)
	{
		return RelationalAPI.getInstance().getProperty(key);
	}

	/**
	 * The key the database keeps the credential secrets under (pgp_sym_encrypt, AES-256): the ECTag
	 * of ${server.home}/conf/customer-config.xml, decrypted under its CryptTag.
	 */
	public static String getCredentialKey() throws Exception
	{
		File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "customer-config.xml");
		NodeList nodes = XmlUtil.parseXML(conf).getDocumentElement().getElementsByTagName("configuration");
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < nodes.getLength(); i++) {
			values.put(((Element) nodes.item(i)).getAttribute("name"), ((Element) nodes.item(i)).getAttribute("value"));
		}
		return CryptoUtil.decrypt(values.get("ECTag"), 2, values.get("CryptTag"));
	}
}
