package ru.cynelin.edo.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A private person taking part in the deal (XML type СвФЛТип): name and taxpayer number.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "СвФЛТип", propOrder = {"фио"})
public class IndividualParticipantInfo {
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
