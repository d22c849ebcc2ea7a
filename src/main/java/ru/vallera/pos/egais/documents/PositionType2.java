/*
 * Describes one position of a waybill act in the first ActTTNSingle format, recording the real
 * quantity against a position identity and an InformBRegId value. The Java name differs from the
 * XML type name PositionType. Other classes use that XML name too, in other namespaces, and the
 * namespace keeps them distinct for JAXB.
 */
package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PositionType (http://fsrar.ru/WEGAIS/ActTTNSingle): a position with differences of a waybill act (format 1).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PositionType", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle", propOrder = {"identity", "realQuantity", "informBRegId"})
public class PositionType2 {

	@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle", required = true)
	protected String identity;

	// BigDecimal keeps the decimal text exact. For example, a quantity of 12.500 round-trips with
	// scale 3 and no binary rounding.
	@XmlElement(name = "RealQuantity", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle", required = true)
	protected BigDecimal realQuantity;

	@XmlElement(name = "InformBRegId", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle", required = true)
	protected String informBRegId;

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String value) {
		this.identity = value;
	}

	public BigDecimal getRealQuantity() {
		return realQuantity;
	}

	public void setRealQuantity(BigDecimal value) {
		this.realQuantity = value;
	}

	public String getInformBRegId() {
		return informBRegId;
	}

	public void setInformBRegId(String value) {
		this.informBRegId = value;
	}
}
