/*
 * Represents one table row: an id, a description and an ordered list of TableField cells,
 * serializable for GWT RPC.
 */
package ru.vallera.viki.gwt.core.client.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class TableItem implements IsSerializable {

	private String id;
	private String description;
	private List<TableField> tableFields = new ArrayList<>();

	public TableItem() {
	}

	public TableItem(String id) {
		this.id = id;
	}

	/**
	 * Writes the style onto the given field and then appends it, so the field's previous style is
	 * replaced and the row holds that same field object.
	 */
	public TableItem put(String style, TableField field) {
		this.tableFields.add(field.setStyle(style));
		return this;
	}

	public List<TableField> getTableFields() {
		return tableFields;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public TableItem setDescription(String description) {
		this.description = description;
		return this;
	}

	/**
	 * Identity is the id alone: the description and cells are ignored, and two rows with null ids
	 * are equal, which matches hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TableItem tableItem = (TableItem) o;

		return id != null ? id.equals(tableItem.id) : tableItem.id == null;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ":[id = " + getId() + "]";
	}
}
