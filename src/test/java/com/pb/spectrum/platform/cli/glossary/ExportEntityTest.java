/*
 * Checks the export command against the stub store. An entity with both a published version and a
 * draft is written as one CSV file per version. Importing a written file again rebuilds the same
 * stored version, also with a comma delimiter and with quotes inside the text.
 */
package com.pb.spectrum.platform.cli.glossary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ExportEntityTest extends ShellTestBase {

	@Test
	public void exportsPublishedAndDraftVersions() throws Exception {
		File input = csv("customer.csv", "EntityName:Customer", "EntityDescription:A buyer", "PropertyName|PropertyDescription|PropertyDataType",
				"Id|Key|long", "Email||string");
		run("glossaryentity import --i " + input);
		// Kept so it can be compared with the draft rebuilt from the exported file after the store
		// is cleared.
		JSONObject draft = store.getJSONObject("CUSTOMER_Draft");
		// The published version is stored by hand under the upper-cased name alone, because import
		// only ever creates a key ending in _Draft.
		store.put("CUSTOMER", new JSONObject().put("name", "Customer").put("description", "Published")
				.put("schemaDefinition", new JSONObject().put("attributes", new JSONArray().put(new JSONObject().put("name", "Id")
						.put("description", "Key").put("attributeType", new JSONObject().put("name", "long"))))));
		File output = new File(folder.getRoot(), "out");

		assertTrue(run("glossaryentity export --n Customer --o " + output).startsWith("Glossary Entity Customer exported successfully"));
		// The expected layout is a name line, a description line, a blank line, the header row,
		// then one row per attribute with its fields joined by |.
		assertEquals(Arrays.asList("EntityName:Customer", "EntityDescription:Published", "", "PropertyName|PropertyDescription|PropertyDataType",
				"Id|Key|long"), Files.readAllLines(new File(output, "Customer_Published.csv").toPath()));

		store.clear();
		run("glossaryentity import --i " + new File(output, "Customer_Draft-InProgress.csv"));
		assertTrue(store.getJSONObject("CUSTOMER_Draft").similar(draft));

		// The commas and escaped quotes in the descriptions check that a comma-delimited export
		// reads back unchanged.
		JSONObject order = new JSONObject("{\"name\":\"Order\",\"description\":\"A purchase, paid\",\"schemaDefinition\":{\"attributes\":"
				+ "[{\"name\":\"Id\",\"description\":\"Key, \\\"unique\\\"\",\"attributeType\":{\"name\":\"long\"}}]}}");
		store.put("ORDER", order);
		run("glossaryentity export --n Order --o " + output + " --d ,");
		store.clear();
		run("glossaryentity import --i " + new File(output, "Order_Published.csv") + " --d ,");
		assertTrue(store.getJSONObject("ORDER_Draft").similar(order));
	}

	@Test
	public void rejectsUnknownNamesAndDelimiters() {
		// An unknown name gives a null result and must leave the output folder empty.
		assertNull(run("glossaryentity export --n Nobody --o " + folder.getRoot()));
		assertArrayEquals(new String[0], folder.getRoot().list());
		// The colon is rejected with this message, even though the name is also unknown and no
		// output folder is given.
		assertEquals("Delimiter : not supported", run("glossaryentity export --n Nobody --d :"));
	}
}
