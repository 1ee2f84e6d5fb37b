/*
 * Checks that list answers an empty store with a sentence, shows a name held as both a published
 * version and a draft only once, and returns null once the server is down.
 */
package com.pb.spectrum.platform.cli.glossary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class ListEntitiesTest extends ShellTestBase {

	@Test
	public void listsEachStoredNameOnce() {
		assertEquals("There are no glossary entities.", run("glossaryentity list"));

		store.put("CUSTOMER", new JSONObject().put("name", "Customer"));
		store.put("CUSTOMER_Draft", new JSONObject().put("name", "Customer"));
		assertEquals("+----------+\n| Name     |\n+----------+\n| Customer |\n+----------+\n", run("glossaryentity list"));

		server.stop();
		assertNull(run("glossaryentity list"));
	}
}
