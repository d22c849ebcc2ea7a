package ru.cynelin.start.services.script.utm;

import java.util.Arrays;

/**
 * The crypto token plugged in for the EGAIS transport module (UTM), by the name the system
 * script reports.
 */
public enum UtmToken {
	rutoken("Рутокен ЭЦП 2.0"),
	jacarta("JaCarta"),
	jacarta2("JaCarta-2"),
	not_inserted("");

	private final String description;

	UtmToken(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public boolean isRutoken() {
		return this == rutoken;
	}

	public boolean isJacarta() {
		return this == jacarta;
	}

	public boolean isJacarta2() {
		return this == jacarta2;
	}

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
