package ru.cynelin.start;

/**
 * Brand the product is shipped under; EMPTY is the maker's own.
 */
public enum BrandType {
	EMPTY("", "/ru/vallera/viki/gwt/launcher/viki_splash.png");

	private final String title;
	private final String iconFileName;

	BrandType(String title, String iconFileName) {
		this.title = title;
		this.iconFileName = iconFileName;
	}

	/**
	 * Window icon, as a class path resource name.
	 */
	public String getIconFileName() {
		return iconFileName;
	}

	public String getTitle() {
		return title;
	}
}
