/*
 * Lists the packaging label sizes, each with the text shown for it.
 */
package ru.vallera.pos.settings.packaging;

/**
 * Size of the packaging label.
 */
public enum LabelFormat {
	LABEL_58_60("58 x 60 мм");

	private final String description;

	LabelFormat(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
