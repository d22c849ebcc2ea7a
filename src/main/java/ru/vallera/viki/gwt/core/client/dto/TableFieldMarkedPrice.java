package ru.vallera.viki.gwt.core.client.dto;

/**
 * Table cell holding a price as marked whole part (value) and marked fraction.
 */
public class TableFieldMarkedPrice extends TableField<String> {

	private String fraction;

	public TableFieldMarkedPrice() {
	}

	public TableFieldMarkedPrice(String value, String fraction) {
		setValue(value);
		this.fraction = fraction;
	}

	public String getFraction() {
		return fraction;
	}
}
