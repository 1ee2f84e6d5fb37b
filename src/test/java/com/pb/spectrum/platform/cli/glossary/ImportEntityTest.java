/*
 * Runs the import command on single files and on whole folders. It checks the report table, the
 * entities that reach the stub store, and the message for each kind of malformed file.
 */
package com.pb.spectrum.platform.cli.glossary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ImportEntityTest extends ShellTestBase {

	@Test
	public void importsEachCsvFileOfAFolder() throws Exception {
		csv("customer.csv", "EntityName:Customer", "EntityDescription:A buyer", "PropertyName|PropertyDescription|PropertyDataType",
				"Id|Key|long", "Email||string");
		csv("order.csv", "EntityName:Order", "EntityDescription:", "PropertyName|PropertyDescription|PropertyDataType", "Total|Sum|double");
		csv("notes.txt", "not a glossary entity");

		// A folder import tries every file in it: both CSV files must be listed under Successful
		// Imports, in either order, and the text file must appear under Failed Imports.
		String result = run("glossaryentity import --i " + folder.getRoot());
		assertTrue(result, result.matches("(?s)\\+-+\\+\n\\| Successful Imports \\|\n.*\\| (customer|order)\\.csv .*\\| (customer|order)\\.csv .*"
				+ "\\| Failed Imports +\\|\n\\+-+\\+\n\\| notes\\.txt: Only \\.csv files are supported \\|\n\\+-+\\+\n"));
		String list = run("glossaryentity list");
		assertTrue(list, list.contains("| Customer |") && list.contains("| Order    |"));
		// Properties are stored as attributes in file order, so Email, the second data row, is at
		// index 1.
		assertEquals("Email", store.getJSONObject("CUSTOMER_Draft").getJSONObject("schemaDefinition")
				.getJSONArray("attributes").getJSONObject(1).getString("name"));

		// Importing a name that is already stored fails, and the report shows the server's
		// conflict message.
		result = run("glossaryentity import --i " + new File(folder.getRoot(), "order.csv"));
		assertTrue(result, result.contains("| order.csv: Glossary entity Order already exists |"));
	}

	@Test
	public void reportsEachFileRule() throws Exception {
		// Each case breaks one rule. The reason is matched as a substring after the file name, so
		// a reason written without its final period also matches.
		assertImportFails("Entity name is missing. It is a mandatory field", csv("a.csv", "", "EntityDescription:x"));
		assertImportFails("File not delimited with the provided delimiter |", csv("b.csv", "EntityName:B", "EntityDescription:x",
				"PropertyName,PropertyDescription,PropertyDataType", "Id,Key,long"));
		// A name line with a trailing delimiter and no header row counts as having no properties.
		assertImportFails("Atleast one property is required.", csv("c.csv", "EntityName:C|", "EntityDescription:x"));
		assertImportFails("Atleast one property is required", csv("d.csv", "EntityName:D", "EntityDescription:x",
				"PropertyName|PropertyDescription|PropertyDataType"));
		assertImportFails("Name is required in Property#2", csv("e.csv", "EntityName:E", "EntityDescription:x",
				"PropertyName|PropertyDescription|PropertyDataType", "Id|Key|long", "|Key|long"));
		assertImportFails("Data type is required in Property#1", csv("f.csv", "EntityName:F", "EntityDescription:x",
				"PropertyName|PropertyDescription|PropertyDataType", "Id|Key|"));
		// An empty file fails on the entity name, just as a file with a blank first line does.
		assertImportFails("Entity name is missing. It is a mandatory field", csv("h.csv"));
		assertImportFails("Atleast one property is required.", csv("i.csv", "EntityName:I|"));
		assertImportFails("Name is required in Property#1", csv("j.csv", "EntityName:J", "EntityDescription:x",
				"PropertyName|PropertyDescription|PropertyDataType", "||"));
		// A path that does not exist gives a null result instead of a report.
		assertNull(run("glossaryentity import --i " + new File(folder.getRoot(), "missing.csv")));

		File commaFile = csv("g.csv", "EntityName:G", "EntityDescription:x", "PropertyName,PropertyDescription,PropertyDataType",
				"Id,Key,long");
		// With an unsupported delimiter, a folder import still reports each file separately.
		assertTrue(run("glossaryentity import --i " + folder.getRoot() + " --d :").contains("| g.csv: Delimiter not supported"));
		// The same comma-delimited file imports once the matching delimiter is given, and it is
		// stored under its upper-cased name plus _Draft.
		run("glossaryentity import --i " + commaFile + " --d ,");
		assertTrue(store.has("G_Draft"));
	}

	/**
	 * Imports one file and expects the report to show the file's name followed by the given
	 * reason.
	 */
	private void assertImportFails(String reason, File file) {
		String result = run("glossaryentity import --i " + file);
		assertTrue(result, result.contains("| " + file.getName() + ": " + reason));
	}
}
