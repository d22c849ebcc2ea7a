/*
 * Holds the two alternative holder shapes under ClientData: a UL element for an organization or an
 * Ip element for a person.
 */
package ru.cynelin.edo.documents.contacts.account_info;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The account holder: a legal entity or a sole proprietor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClientData", propOrder = {"ul", "ip"})
public class ClientData {
	// A field is null when its element is missing, and nothing here requires exactly one of the
	// two to be present.
	@XmlElement(name = "UL")
	protected UL ul;
	@XmlElement(name = "Ip")
	protected Ip ip;

	public UL getUL() {
		return ul;
	}

	public Ip getIp() {
		return ip;
	}
}
