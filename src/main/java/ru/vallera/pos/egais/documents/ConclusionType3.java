/*
 * Holds the same two verdicts as ConclusionType but is bound to the repeal-confirmation namespace.
 * ConfirmTicketType's header also uses this enum for its IsConfirm element.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ConclusionType (http://fsrar.ru/WEGAIS/ConfirmRepealWB).
 */
@XmlType(name = "ConclusionType", namespace = "http://fsrar.ru/WEGAIS/ConfirmRepealWB")
@XmlEnum
public enum ConclusionType3 {

	@XmlEnumValue("Accepted")
	ACCEPTED("Accepted"),
	@XmlEnumValue("Rejected")
	REJECTED("Rejected");

	private final String value;

	ConclusionType3(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Returns the first constant whose string equals v; no match, or null, throws
	 * IllegalArgumentException.
	 */
	public static ConclusionType3 fromValue(String v) {
		for (ConclusionType3 c : ConclusionType3.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
