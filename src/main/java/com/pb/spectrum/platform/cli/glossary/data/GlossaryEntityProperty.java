/*
 * A bean for one property of an imported entity, holding a name, a description and a data type,
 * each null until set. The import tests require the name and the data type but accept an empty
 * description.
 */
package com.pb.spectrum.platform.cli.glossary.data;

/**
 * One property of a glossary entity: {"name","description","dataType"}.
 */
public class GlossaryEntityProperty {

	private String name;
	private String description;
	private String dataType;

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

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
