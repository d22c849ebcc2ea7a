/*
 * A plain-text table cell whose value is set through TableField's setValue.
 */
package ru.vallera.viki.gwt.core.client.dto;

/**
 * Table cell holding text.
 */
public class TableFieldString extends TableField<String> {

	public TableFieldString() {
	}

	public TableFieldString(String value) {
		setValue(value);
	}
}
