/*
 * Builds a one-column text table as wide as the longest of the header and the rows, with a border
 * above and below the header and after the last row.
 */
package com.pb.spectrum.api.cli;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Draws a one-column ASCII table: a header row, then one row a value.
 */
public class ASCIITableGenerator {

	public String generateTable(String header, List<String> rows) {
		// Each cell gets one space of padding per side: for header "Name" and row "Customer" the
		// width is 8, so borders have ten dashes, as ListEntitiesTest expects.
		int width = header.length();
		for (String row : rows) {
			width = Math.max(width, row.length());
		}
		String border = "+" + StringUtils.repeat('-', width + 2) + "+\n";
		String cell = "| %-" + width + "s |\n";
		StringBuilder table = new StringBuilder(border).append(String.format(cell, header)).append(border);
		for (String row : rows) {
			table.append(String.format(cell, row));
		}
		return table.append(border).toString();
	}
}
