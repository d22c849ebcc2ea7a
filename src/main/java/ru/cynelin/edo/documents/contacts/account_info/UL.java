/*
 * Reads an organization holder given as three attributes on the UL element. JAXB sets the fields
 * directly, and the getters return them as plain strings, null for any attribute the reply leaves
 * out.
 */
package ru.cynelin.edo.documents.contacts.account_info;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The account holder as a legal entity.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UL")
public class UL {
	@XmlAttribute(name = "OrganizationName")
	protected String organizationName;
	@XmlAttribute(name = "Inn")
	protected String inn;
	/**
	 * Kpp is kept as a string, like Inn, so no numeric conversion drops leading zeros.
	 */
	@XmlAttribute(name = "Kpp")
	protected String kpp;

	public String getOrganizationName() {
		return organizationName;
	}

	public String getInn() {
		return inn;
	}

	public String getKpp() {
		return kpp;
	}
}
