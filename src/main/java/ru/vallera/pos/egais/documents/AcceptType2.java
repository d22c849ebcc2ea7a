/*
 * Holds the same three decisions as AcceptType as a separate enum, because JAXB ties each enum to
 * one schema type in one namespace, here the act schema's second version.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AcceptType (http://fsrar.ru/WEGAIS/ActTTNSingle_v2).
 */
@XmlType(name = "AcceptType", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v2")
@XmlEnum
public enum AcceptType2 {

	@XmlEnumValue("Accepted")
	ACCEPTED("Accepted"),
	@XmlEnumValue("Rejected")
	REJECTED("Rejected"),
	@XmlEnumValue("Differences")
	DIFFERENCES("Differences");

	private final String value;

	AcceptType2(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Scans the three constants in turn; any string other than an exact value, null included,
	 * throws IllegalArgumentException.
	 */
	public static AcceptType2 fromValue(String v) {
		for (AcceptType2 c : AcceptType2.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
