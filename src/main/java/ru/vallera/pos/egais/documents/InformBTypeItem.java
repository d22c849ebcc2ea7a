/*
 * Wraps the single BRegId string of a position in the product reference namespace. JAXB binds the
 * field itself, and the accessors just read and assign it without checks.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for InformBTypeItem (http://fsrar.ru/WEGAIS/ProductRef): the form B id of a position (format 1).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformBTypeItem", namespace = "http://fsrar.ru/WEGAIS/ProductRef", propOrder = {"bRegId"})
public class InformBTypeItem {

	// The field name must match the propOrder entry bRegId. If one is renamed without the other,
	// JAXB rejects the class when the context is built.
	@XmlElement(name = "BRegId", namespace = "http://fsrar.ru/WEGAIS/ProductRef", required = true)
	protected String bRegId;

	public String getBRegId() {
		return bRegId;
	}

	public void setBRegId(String value) {
		this.bRegId = value;
	}
}
