/*
 * Builds a sole-proprietor record for marshalling: a nested ФИО element and an ИННФЛ attribute,
 * with setters only. Файл uses it as the ИП option of a Подписант.
 */
package ru.cynelin.edo.documents.service.nschfdoppok;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A sole proprietor (XML type СвИПТип).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "СвИПТип", propOrder = {"фио"})
public class СвИПТип {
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
