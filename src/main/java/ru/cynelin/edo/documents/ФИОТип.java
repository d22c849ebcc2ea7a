package ru.cynelin.edo.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Surname, first name and patronymic of a person (XML type ФИОТип of the FNS formats).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ФИОТип")
public class ФИОТип {
	@XmlAttribute(name = "Фамилия")
	protected String фамилия;
	@XmlAttribute(name = "Имя")
	protected String имя;
	@XmlAttribute(name = "Отчество")
	protected String отчество;

	public String getФамилия() {
		return фамилия;
	}

	public String getИмя() {
		return имя;
	}

	public String getОтчество() {
		return отчество;
	}
}
