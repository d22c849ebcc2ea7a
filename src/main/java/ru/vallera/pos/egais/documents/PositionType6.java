/*
 * Records one position of a waybill act in the ActTTNSingle_v2 format: the position identity, the
 * real quantity and an InformF2RegId value, all required in the schema. Compared with
 * PositionType2, only the last element changes, from InformBRegId to InformF2RegId, so the two
 * classes cannot stand in for each other across formats.
 */
package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PositionType (http://fsrar.ru/WEGAIS/ActTTNSingle_v2): a position with differences of a waybill act.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PositionType", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v2", propOrder = {"identity", "realQuantity", "informF2RegId"})
public class PositionType6 {

	@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v2", required = true)
	protected String identity;

	// A BigDecimal keeps the received amount exact. For example, 9.000 stays 9.000 rather than
	// becoming 9.
	@XmlElement(name = "RealQuantity", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v2", required = true)
	protected BigDecimal realQuantity;

	@XmlElement(name = "InformF2RegId", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v2", required = true)
	protected String informF2RegId;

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

	public String getInformF2RegId() {
		return informF2RegId;
	}

	public void setInformF2RegId(String value) {
		this.informF2RegId = value;
	}
}
