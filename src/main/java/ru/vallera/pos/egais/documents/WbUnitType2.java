/*
 * The same Packed and Unpacked choice as WbUnitType, bound to the ProductRef namespace. A type of
 * the same name in another namespace needs its own enum. fromValue matches case-sensitively and
 * throws IllegalArgumentException for unknown text or null.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for WbUnitType (http://fsrar.ru/WEGAIS/ProductRef).
 */
@XmlType(name = "WbUnitType", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
@XmlEnum
public enum WbUnitType2 {

	@XmlEnumValue("Packed")
	PACKED("Packed"),
	@XmlEnumValue("Unpacked")
	UNPACKED("Unpacked");

	private final String value;

	WbUnitType2(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static WbUnitType2 fromValue(String v) {
		for (WbUnitType2 c : WbUnitType2.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
