/*
 * The Packed and Unpacked choice bound to the CommonV3 namespace, kept separate from its
 * same-named siblings because the namespace differs. fromValue matches exactly and throws
 * IllegalArgumentException for anything else, null included.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for WbUnitType (http://fsrar.ru/WEGAIS/CommonV3).
 */
@XmlType(name = "WbUnitType", namespace = "http://fsrar.ru/WEGAIS/CommonV3")
@XmlEnum
public enum WbUnitType4 {

	@XmlEnumValue("Packed")
	PACKED("Packed"),
	@XmlEnumValue("Unpacked")
	UNPACKED("Unpacked");

	private final String value;

	WbUnitType4(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static WbUnitType4 fromValue(String v) {
		for (WbUnitType4 c : WbUnitType4.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
