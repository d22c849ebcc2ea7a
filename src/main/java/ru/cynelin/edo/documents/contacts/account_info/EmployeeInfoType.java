/*
 * Reads the employee data: a nested Name element parsed into PersonNameType and a Position
 * attribute. JAXB fills both through the fields, and the getters expose them.
 */
package ru.cynelin.edo.documents.contacts.account_info;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The employee who works in the account: name and position.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EmployeeInfoType", propOrder = {"name"})
public class EmployeeInfoType {
	@XmlElement(name = "Name")
	protected PersonNameType name;
	// Position is kept as plain text and is null when the attribute is absent.
	@XmlAttribute(name = "Position")
	protected String position;

	public PersonNameType getName() {
		return name;
	}

	public String getPosition() {
		return position;
	}
}
