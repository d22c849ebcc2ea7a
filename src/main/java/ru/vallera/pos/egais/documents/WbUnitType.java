/*
 * JAXB enum of WbUnitType in the Common namespace, Packed or Unpacked, with each constant holding
 * its XML text. fromValue maps text back by exact, case-sensitive match; any other text, including
 * null, throws IllegalArgumentException.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for WbUnitType (http://fsrar.ru/WEGAIS/Common).
 */
@XmlType(name = "WbUnitType", namespace = "http://fsrar.ru/WEGAIS/Common")
@XmlEnum
public enum WbUnitType {

	@XmlEnumValue("Packed")
	PACKED("Packed"),
	@XmlEnumValue("Unpacked")
	UNPACKED("Unpacked");

	private final String value;

	WbUnitType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static WbUnitType fromValue(String v) {
		for (WbUnitType c : WbUnitType.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
