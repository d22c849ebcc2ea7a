/*
 * Reads a person-holder record: a nested PersonName element and an Inn attribute. Both are bound
 * by field, so the getters return exactly what JAXB set.
 */
package ru.cynelin.edo.documents.contacts.account_info;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The account holder as a sole proprietor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Ip", propOrder = {"personName"})
public class Ip {
	@XmlElement(name = "PersonName")
	protected PersonNameType personName;
	// Inn is stored as a string, so its leading zeros and length are kept as sent.
	@XmlAttribute(name = "Inn")
	protected String inn;

	public PersonNameType getPersonName() {
		return personName;
	}

	public String getInn() {
		return inn;
	}
}
