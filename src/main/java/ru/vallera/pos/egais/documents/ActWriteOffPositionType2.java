/*
 * Second-version write-off position: the same Identity and Quantity as the first version, but
 * InformF1F2 takes the place of InformB as the third element. JAXB binds the fields directly and
 * writes them in propOrder sequence.
 */
package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ActWriteOffPositionType (http://fsrar.ru/WEGAIS/ActWriteOff_v2): a position of a write-off act.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActWriteOffPositionType", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v2", propOrder = {"identity", "quantity", "informF1F2"})
public class ActWriteOffPositionType2 {

	// required = true makes the element mandatory in a schema generated from this class. JAXB does
	// not enforce it by itself, so a null field is simply left out when marshalling.
	@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v2", required = true)
	protected String identity;

	@XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v2", required = true)
	protected BigDecimal quantity;

	@XmlElement(name = "InformF1F2", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v2", required = true)
	protected InformF1F2 informF1F2;

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String value) {
		this.identity = value;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal value) {
		this.quantity = value;
	}

	public InformF1F2 getInformF1F2() {
		return informF1F2;
	}

	public void setInformF1F2(InformF1F2 value) {
		this.informF1F2 = value;
	}
}
