package ru.vallera.viki.gwt.core.client.dto;

/**
 * Table cell holding HTML text with the matched part of a search marked.
 */
public class TableFieldMarked extends TableField<String> {

	public TableFieldMarked() {
	}

	public TableFieldMarked(String value) {
		setValue(value);
	}
}
