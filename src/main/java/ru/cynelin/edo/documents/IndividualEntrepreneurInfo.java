/*
 * Holds a person's ФИО element and ИННФЛ attribute read from XML. JAXB fills the fields directly
 * because access is FIELD, and the getters return them unchanged, or null when absent.
 */
package ru.cynelin.edo.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A sole proprietor (XML type СвИПТип): name and taxpayer number.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "СвИПТип", propOrder = {"фио"})
public class IndividualEntrepreneurInfo {
	@XmlElement(name = "ФИО")
	protected ФИОТип фио;
	@XmlAttribute(name = "ИННФЛ")
	protected String иннфл;

	public ФИОТип getФИО() {
		return фио;
	}

	public String getИННФЛ() {
		return иннфл;
	}
}
