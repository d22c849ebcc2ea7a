/*
 * Match modes for a search field, each with a label shown to the user and a prefix returned by
 * getSqlPrefix; LIKE carries "%".
 */
package ru.vallera.pos.catalog;

/**
 * Определяет как искать по полю
 */
public enum SearchBy {

	LIKE("Содержит введенный текст", "%"),
	START("Начинается с введенного текста", "");

	private final String description;
	private final String sqlPrefix;

	SearchBy(String description, String sqlPrefix) {
		this.description = description;
		this.sqlPrefix = sqlPrefix;
	}

	public String getDescription() {
		return description;
	}

	public boolean isSearchByAllName() {
		// True only for LIKE.
		return SearchBy.LIKE.equals(this);
	}

	public String getSqlPrefix() {
		return sqlPrefix;
	}
}
