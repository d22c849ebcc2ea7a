/*
 * Reads a name given entirely as attributes rather than child elements. Each getter returns null
 * when its attribute is missing, for example MiddleName for a person who has none.
 */
package ru.cynelin.edo.documents.contacts.account_info;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A person's name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PersonNameType")
public class PersonNameType {
	@XmlAttribute(name = "LastName")
	protected String lastName;
	@XmlAttribute(name = "FirstName")
	protected String firstName;
	@XmlAttribute(name = "MiddleName")
	protected String middleName;

	public String getLastName() {
		return lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getMiddleName() {
		return middleName;
	}
}
