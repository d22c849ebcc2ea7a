/*
 * Pairs each unit kind with a description and a localized unit label. It also turns the four
 * waybill unit enums and plain strings into these constants by constant name.
 */
package ru.vallera.pos.egais.rests;

import ru.vallera.pos.egais.documents.WbUnitType;
import ru.vallera.pos.egais.documents.WbUnitType2;
import ru.vallera.pos.egais.documents.WbUnitType3;
import ru.vallera.pos.egais.documents.WbUnitType4;
import ru.vallera.viki.lang.V;

public enum EgaisUnitType {
	/**
	 * Unit labels are looked up once through V.L when the enum is initialized.
	 */
	PACKED("В штуках", V.L("Egais.Rests.ActPosition.Quantity.Unit")),
	UNPACKED("В кегах", V.L("Egais.Rests.ActPosition.Quantity.Dal"));

	private final String description;
	private final String unit;

	EgaisUnitType(String description, String unit) {
		this.description = description;
		this.unit = unit;
	}

	public String getDescription() {
		return description;
	}

	public String getUnit() {
		return unit;
	}

	/**
	 * valueOf by name throws IllegalArgumentException for any name other than PACKED or UNPACKED,
	 * and a null argument fails on name(). The same holds for the three overloads below.
	 */
	public static EgaisUnitType of(WbUnitType unitType) {
		return valueOf(unitType.name());
	}

	public static EgaisUnitType of(WbUnitType2 unitType) {
		return valueOf(unitType.name());
	}

	public static EgaisUnitType of(WbUnitType3 unitType) {
		return valueOf(unitType.name());
	}

	public static EgaisUnitType of(WbUnitType4 unitType) {
		return valueOf(unitType.name());
	}

	/**
	 * Matches case-insensitively, so "packed" gives PACKED, while null or an unknown string gives
	 * null instead of an exception.
	 */
	public static EgaisUnitType of(String unitType) {
		for (EgaisUnitType v : values()) {
			if (v.name().equalsIgnoreCase(unitType)) {
				return v;
			}
		}
		return null;
	}
}
