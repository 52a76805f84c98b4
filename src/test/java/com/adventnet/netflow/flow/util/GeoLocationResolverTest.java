/*
 * Loads the country ranges into the database once, then checks GeoLocationResolver on named,
 * unknown and IPv6 lookups, and on the range list that populateCountryIP fills and addinResult
 * checks addresses against.
 */
package com.adventnet.netflow.flow.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.netflow.TestDatabase;
import com.adventnet.netflow.beans.LoadTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GeoLocationResolverTest
{
	@BeforeAll
	static void loadCountries() throws Exception
	{
		TestDatabase.setUp();
		System.setProperty("dbType", "postgres");
		LoadTable.getInstance().populateTable();
	}

	@Test
	void resolvesCountriesOfAddresses()
	{
		assertTrue(LoadTable.getInstance().isTablePopulated);
		GeoLocationResolver resolver = GeoLocationResolver.getInstance();
		assertEquals("United States", resolver.getLocationName("8.8.8.8").getLocationName());
		GeoLocation unknown = resolver.getLocationName("9.9.9.9");
		assertEquals("Unknown", unknown.getLocationName());
		// A second lookup of the same unknown address returns the very same object, so unknown
		// results are reused.
		assertSame(unknown, resolver.getLocationName("9.9.9.9"));
		// a range whose name is "-" (private addresses) is unknown too
		assertEquals("Unknown", resolver.getLocationName("10.1.2.3").getLocationName());
		// An IPv6 address gets null rather than an Unknown location.
		assertNull(resolver.getLocationName("2001:db8::1"));
		// isUnknown takes the numeric form from IPRangeServer.getAddrLong, not the text.
		assertFalse(resolver.isUnknown(IPRangeServer.getAddrLong("8.8.8.8")));
		assertTrue(resolver.isUnknown(IPRangeServer.getAddrLong("9.9.9.9")));
	}

	@Test
	void collectsTheRangesOverlappingAnAddressSpan()
	{
		GeoLocationResolver resolver = GeoLocationResolver.getInstance();
		resolver.populateCountryIP("Germany", "DE", "80.80.0.0", "80.80.255.255");
		// One call adds one entry to startList.
		assertEquals(1, resolver.startList.size());
		assertTrue(resolver.addinResult(IPRangeServer.getAddrLong("80.80.1.1")));
		assertFalse(resolver.addinResult(IPRangeServer.getAddrLong("80.81.0.1")));
	}
}
