/*
 * A mutable bean for one entity sent to the import service, holding its name, description and an
 * ordered list of properties.
 */
package com.pb.spectrum.platform.cli.glossary.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A glossary entity as the import service takes it: {"name","description","properties":[...]}.
 */
public class GlossaryEntity {

	private String name;
	private String description;
	/**
	 * The list starts empty rather than null, so addProperty works on a new entity. getProperties
	 * hands back this same list, and properties stay in the order they were added.
	 */
	private List<GlossaryEntityProperty> properties = new ArrayList<GlossaryEntityProperty>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<GlossaryEntityProperty> getProperties() {
		return properties;
	}

	public void addProperty(GlossaryEntityProperty property) {
		properties.add(property);
	}
}
