/*
 * Builds a name as three attributes on one element for marshalling. It has setters only, so JAXB
 * reads the values from the fields, and any attribute left null is omitted.
 */
package ru.cynelin.edo.documents.service.izvpol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Surname, first name and patronymic of a person (XML type ФИОТип).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ФИОТип")
public class ФИОТип {
	@XmlAttribute(name = "Фамилия")
	protected String фамилия;
	@XmlAttribute(name = "Имя")
	protected String имя;
	/**
	 * Leave this null when there is no patronymic, and the Отчество attribute is not written.
	 */
	@XmlAttribute(name = "Отчество")
	protected String отчество;

	public void setФамилия(String value) {
		this.фамилия = value;
	}

	public void setИмя(String value) {
		this.имя = value;
	}

	public void setОтчество(String value) {
		this.отчество = value;
	}
}
