package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of the dialog of the real quantity of a document position: the product name.
 */
public class RealQuantityInfo extends BaseNumericInfo {

	private String name;

	public String getName() {
		return name;
	}

	public RealQuantityInfo setName(String name) {
		this.name = name;
		return this;
	}
}
