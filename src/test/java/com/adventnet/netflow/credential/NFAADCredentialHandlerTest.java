/*
 * Exercises the NFAADCredentialHandler singleton, which stores five group-id categories per pair
 * of ids (7 with 3, 8 with 4). It checks an add, a replacing update, an update at privilege 1 that
 * removes the groups, and an add built from the host's resource map. The calls share the
 * singleton's state in the order written, so each step reads what the previous one left.
 */
package com.adventnet.netflow.credential;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NFAADCredentialHandlerTest
{
	@Test
	void keepsTheGroupsOfADomainFilter() throws Exception
	{
		NFAADCredentialHandler handler = NFAADCredentialHandler.getInstance();
		// The arguments are the first id, privilege 2, the second id, then the five category
		// arrays. The read returns them in the same five slots, with null kept for absent ones.
		handler.addNFAADAuthConfig(7, 2, 3, new Long[] {1L, 2L}, null, new Long[] {5L}, null, new Long[] {9L});
		assertArrayEquals(new Long[][] {{1L, 2L}, null, {5L}, null, {9L}}, handler.getNFAADAuthConfig(7L, 3));

		// An update replaces every category. getDomainGroup then reports the empty first category
		// ("deviceGroup") as an empty list and the second ("interfaceGroup") as [4].
		handler.updateNFAADAuthconfig(7, 2, 3, null, new Long[] {4L}, null, null, null);
		Map groups = handler.getDomainGroup(7L, 3);
		assertEquals(List.of(), groups.get("deviceGroup"));
		assertEquals(List.of(4L), groups.get("interfaceGroup"));

		// privilege 1 (no restriction) stores nothing, so its update leaves no groups
		handler.updateNFAADAuthconfig(7, 1, 3, new Long[] {1L}, null, null, null, null);
		assertNull(handler.getNFAADAuthConfig(7L, 3));

		// the host's form: its IP-group list goes to category 3, an empty list is not stored
		HashMap resources = new HashMap();
		resources.put("operation", "add");
		// Privilege is read as a Long here, and operation "add" selects the add path.
		resources.put("privilege", 2L);
		resources.put("groupListIP", new Long[] {6L});
		resources.put("groupListBuss", new Long[0]);
		// The resources must sit under the key NFAADResources; 8 and 4 are the pair of ids the
		// read below uses.
		handler.updateADAuthConfig(Map.of("NFAADResources", resources), 8, 4);
		assertArrayEquals(new Long[][] {null, null, {6L}, null, null}, handler.getNFAADAuthConfig(8L, 4));
	}
}
