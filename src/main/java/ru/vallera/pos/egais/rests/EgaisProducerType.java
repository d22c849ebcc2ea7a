package ru.vallera.pos.egais.rests;

import org.apache.commons.lang3.StringUtils;

/**
 * The kind of an EGAIS organization, as the OrgInfo choice of the documents names it.
 */
public enum EgaisProducerType {
	/** A Russian legal entity (INN of 10 digits and KPP). */
	UL("Юридическое лицо"),
	/** A Russian individual entrepreneur (INN of 12 digits, no KPP). */
	FL("Индивидуальный предприниматель"),
	/** A foreign organization. */
	FO("Иностранная организация"),
	/** An organization of the customs union. */
	TS("Организация таможенного союза");

	/** Russia's country code in the EGAIS documents. */
	private static final String RUSSIA = "643";

	private final String description;

	EgaisProducerType(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The constant of a stored name, ignoring case; null for a blank or unknown name.
	 */
	public static EgaisProducerType forName(String name) {
		for (EgaisProducerType type : values()) {
			if (type.name().equalsIgnoreCase(StringUtils.trimToEmpty(name))) {
				return type;
			}
		}
		return null;
	}

	/**
	 * The type an organization has by its country, INN and KPP: a foreign country gives FO, a Russian
	 * one with a KPP UL, a Russian one with a 12-digit INN and no KPP FL. With no country the INN decides.
	 */
	public static EgaisProducerType detect(String country, String inn, String kpp) {
		if (StringUtils.isNotBlank(country) && !RUSSIA.equals(country.trim())) {
			return FO;
		}
		if (StringUtils.isBlank(kpp) && StringUtils.length(StringUtils.trim(inn)) == 12) {
			return FL;
		}
		return UL;
	}
}
