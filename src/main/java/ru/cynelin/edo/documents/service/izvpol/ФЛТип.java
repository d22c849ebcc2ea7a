/*
 * Builds a person record with a nested ФИО element and an ИННФЛ attribute, with setters only. Файл
 * uses it for the ИП child of both УчастЭДО and ОтпрДок.
 */
package ru.cynelin.edo.documents.service.izvpol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A private person or sole proprietor (XML type ФЛТип).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ФЛТип", propOrder = {"фио"})
public class ФЛТип {
	@XmlElement(name = "ФИО")
	protected ФИОТип фио;
	@XmlAttribute(name = "ИННФЛ")
	protected String иннфл;

	public void setФИО(ФИОТип value) {
		this.фио = value;
	}

	public void setИННФЛ(String value) {
		this.иннфл = value;
	}
}
