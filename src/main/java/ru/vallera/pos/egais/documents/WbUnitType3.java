/*
 * The Packed and Unpacked choice bound to the ProductRef_v2 namespace, separate from the other
 * WbUnitType enums because the namespace differs. fromValue matches exactly; "packed" or null
 * throws IllegalArgumentException.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for WbUnitType (http://fsrar.ru/WEGAIS/ProductRef_v2).
 */
@XmlType(name = "WbUnitType", namespace = "http://fsrar.ru/WEGAIS/ProductRef_v2")
@XmlEnum
public enum WbUnitType3 {

	@XmlEnumValue("Packed")
	PACKED("Packed"),
	@XmlEnumValue("Unpacked")
	UNPACKED("Unpacked");

	private final String value;

	WbUnitType3(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static WbUnitType3 fromValue(String v) {
		for (WbUnitType3 c : WbUnitType3.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
