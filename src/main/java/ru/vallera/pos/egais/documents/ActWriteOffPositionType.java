/*
 * Carries one write-off position between Java and XML. With field access, JAXB reads and writes
 * the three fields directly and emits them in propOrder sequence: Identity, Quantity, InformB. The
 * getters and setters serve code that builds or reads the act.
 */
package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ActWriteOffPositionType (http://fsrar.ru/WEGAIS/ActWriteOff): a position of a write-off act (format 1).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActWriteOffPositionType", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff", propOrder = {"identity", "quantity", "informB"})
public class ActWriteOffPositionType {

	@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff", required = true)
	protected String identity;

	// BigDecimal keeps the quantity exact. JAXB writes it in plain form, so a value of 1E+1
	// appears as 10.
	@XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff", required = true)
	protected BigDecimal quantity;

	@XmlElement(name = "InformB", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff", required = true)
	protected InformBType informB;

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

	public InformBType getInformB() {
		return informB;
	}

	public void setInformB(InformBType value) {
		this.informB = value;
	}
}
