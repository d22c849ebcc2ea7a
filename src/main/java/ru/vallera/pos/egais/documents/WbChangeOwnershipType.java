package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for WbChangeOwnershipType (http://fsrar.ru/WEGAIS/TTNSingle_v4): whether the
 * ownership of the goods passes with the document.
 */
@XmlType(name = "WbChangeOwnershipType", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
@XmlEnum
public enum WbChangeOwnershipType {

	@XmlEnumValue("NotChange")
	NOT_CHANGE("NotChange");

	private final String value;

	WbChangeOwnershipType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}
}
