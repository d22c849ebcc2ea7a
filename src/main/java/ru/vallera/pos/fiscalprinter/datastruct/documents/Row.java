/*
 * A serializable row of a service document that carries one optional string value, with equality
 * based on that value.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.io.Serializable;
import java.util.Objects;

/**
 * A row of a service document: text, barcode or image.
 */
public class Row implements Serializable {

	private static final long serialVersionUID = 1L;

	private String value;

	public Row() {
	}

	public Row(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// getClass, not instanceof, keeps a Row unequal to an Image with the same value, so equals
		// stays symmetric.
		if (o == null || getClass() != o.getClass()) return false;
		return Objects.equals(value, ((Row) o).value);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: equal values, two nulls included, give equal hashes.
		return Objects.hashCode(value);
	}
}
