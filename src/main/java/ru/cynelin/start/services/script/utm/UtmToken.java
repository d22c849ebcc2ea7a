package ru.cynelin.start.services.script.utm;

import java.util.Arrays;

/**
 * The crypto token plugged in for the EGAIS transport module (UTM), by the name the system
 * script reports.
 */
public enum UtmToken {
	rutoken,
	jacarta,
	jacarta2,
	not_inserted;

	/**
	 * Case and surrounding blanks are ignored; an unknown or null name gives not_inserted.
	 */
	public static UtmToken getByName(String name) {
		return Arrays.stream(values())
			.filter(t -> name != null && t.name().equalsIgnoreCase(name.trim()))
			.findFirst()
			.orElse(not_inserted);
	}
}
