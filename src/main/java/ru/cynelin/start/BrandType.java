package ru.cynelin.start;

/**
 * Brand the product is shipped under; EMPTY is the maker's own.
 */
public enum BrandType {
	EMPTY("");

	private final String title;

	BrandType(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
