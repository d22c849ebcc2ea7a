package ru.vallera.pos.fiscalprinter.agents;

import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Payment agent kinds (tag 1222). The id is the kind's bit in the tag; the Mercury id is its index.
 */
public enum AgentType {
	BANK_PAY_AGENT("Банковский платежный агент"),
	BANK_PAY_SUB_AGENT("Банковский платежный субагент"),
	PAY_AGENT("Платежный агент"),
	PAY_SUB_AGENT("Платежный субагент"),
	ATTORNEY("Поверенный"),
	COMMISSIONAIRE("Комиссионер"),
	AGENT("Агент");

	private final String description;

	AgentType(String description) {
		this.description = description;
	}

	public int getId() {
		return 1 << ordinal();
	}

	public int getMercuryId() {
		return ordinal();
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Null for an unknown name.
	 */
	public static AgentType forName(String name) {
		return Stream.of(values()).filter(t -> t.name().equals(name)).findFirst().orElse(null);
	}

	/**
	 * Null for an unknown tag value.
	 */
	public static AgentType valueId(int id) {
		return Stream.of(values()).filter(t -> t.getId() == id).findFirst().orElse(null);
	}

	public static String availableTagValues() {
		return Stream.of(values()).map(t -> String.valueOf(t.getId())).collect(Collectors.joining(", "));
	}
}
