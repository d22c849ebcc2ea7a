/*
 * Lists the four ProductRef product types, each constant carrying its exact XML text.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ProductType (http://fsrar.ru/WEGAIS/ProductRef).
 */
@XmlType(name = "ProductType", namespace = "http://fsrar.ru/WEGAIS/ProductRef")
@XmlEnum
public enum ProductType {

	@XmlEnumValue("АП")
	АП("АП"),
	@XmlEnumValue("ССП")
	ССП("ССП"),
	@XmlEnumValue("ССНП")
	ССНП("ССНП"),
	/**
	 * This constant's name differs in case from its text, so name() and value() give different
	 * strings. JAXB writes and reads the XmlEnumValue text, and fromValue matches that text too.
	 */
	@XmlEnumValue("Спирт")
	СПИРТ("Спирт");

	private final String value;

	ProductType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	public static ProductType fromValue(String v) {
		for (ProductType c : ProductType.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}
}
