package com.adventnet.netflow.flow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The host names of addresses, kept in SystemDNSNames.
 */
public class DNSResolver
{
	private static final Logger LOGGER = Logger.getLogger(DNSResolver.class.getName());
	private static DNSResolver dnsResolver = null;

	public static synchronized DNSResolver getInstance()
	{
		if (dnsResolver == null) {
			dnsResolver = new DNSResolver();
		}
		return dnsResolver;
	}

	/**
	 * Stores each [ip, host name, group] row, replacing the name an address already has. False
	 * when the rows could not be stored.
	 */
	public boolean updateDnsList(List<List> dnsList)
	{
		try {
			Persistence persistence = NetFlowPersistenceRemote.getPersistence();
			DataObject dnsDO = persistence.constructDataObject();
			for (List dns : dnsList) {
				SelectQuery query = new SelectQueryImpl(new Table("SystemDNSNames"));
				query.addSelectColumn(new Column("SystemDNSNames", "*"));
				query.setCriteria(new Criteria(new Column("SystemDNSNames", "IPADDRESS"), dns.get(0), 0));
				Row row = persistence.get(query).getFirstRow("SystemDNSNames");
				boolean stored = row != null;
				if (!stored) {
					row = new Row("SystemDNSNames");
					row.set("IPADDRESS", dns.get(0));
				}
				row.set("DNSNAMES", dns.get(1));
				row.set("DNS_GROUP", dns.get(2));
				if (stored) {
					dnsDO.updateRow(row);
				} else {
					dnsDO.addRow(row);
				}
			}
			persistence.update(dnsDO);
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Could not store the DNS names", e);
			return false;
		}
	}
}
