/*
 * Third-version copy of the acceptance decision. Its constants and strings match AcceptType2, but
 * its @XmlType namespace differs, so the two cannot stand in for each other in binding.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AcceptType (http://fsrar.ru/WEGAIS/ActTTNSingle_v3).
 */
@XmlType(name = "AcceptType", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v3")
@XmlEnum
public enum AcceptType3 {

	@XmlEnumValue("Accepted")
	ACCEPTED("Accepted"),
	@XmlEnumValue("Rejected")
	REJECTED("Rejected"),
	@XmlEnumValue("Differences")
	DIFFERENCES("Differences");

	private final String value;

	AcceptType3(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Compares with equals on the stored string, so "Differences" maps to DIFFERENCES, while "
	 * Differences" with a leading space throws IllegalArgumentException.
	 */
	public static AcceptType3 fromValue(String v) {
		for (AcceptType3 c : AcceptType3.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
