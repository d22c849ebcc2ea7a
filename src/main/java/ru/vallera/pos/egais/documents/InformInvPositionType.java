/*
 * Describes one position of the inventory registration reply: its Identity, the form A
 * registration id and a nested InformBType with the form B data. They are written in the order
 * propOrder fixes. JAXB uses the three fields directly, so the accessors run only when application
 * code calls them.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for InformInvPositionType (http://fsrar.ru/WEGAIS/ActInventoryInformBReg): a position of the inventory registration reply (format 1).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformInvPositionType", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformBReg", propOrder = {"identity", "informARegId", "informB"})
public class InformInvPositionType {

	@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformBReg", required = true)
	protected String identity;

	@XmlElement(name = "InformARegId", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformBReg", required = true)
	protected String informARegId;

	// This is a nested element, not a string. If it is null, the InformB element is omitted on
	// output even though it is marked required.
	@XmlElement(name = "InformB", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformBReg", required = true)
	protected InformBType informB;

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String value) {
		this.identity = value;
	}

	public String getInformARegId() {
		return informARegId;
	}

	public void setInformARegId(String value) {
		this.informARegId = value;
	}

	public InformBType getInformB() {
		return informB;
	}

	public void setInformB(InformBType value) {
		this.informB = value;
	}
}
