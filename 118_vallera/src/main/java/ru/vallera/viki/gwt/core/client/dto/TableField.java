/*
 * Wraps one table cell value of type T with an optional description and a style; IsSerializable
 * lets GWT RPC carry it.
 */
package ru.vallera.viki.gwt.core.client.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

public class TableField<T> implements IsSerializable {

	private T value;
	private String description;
	private String style;

	/**
	 * Package-private, so only code in this package can create fields.
	 */
	TableField() {
	}

	public void setValue(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	public TableField setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getStyle() {
		return style;
	}

	public TableField<T> setStyle(String style) {
		this.style = style;
		return this;
	}
}
