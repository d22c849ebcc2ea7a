/*
 * Third-version write-off position: adds two optional elements, SumSale and MarkCodeInfo, to the
 * Identity, Quantity and InformF1F2 of the second version. Elements are written in propOrder
 * sequence, so SumSale falls between Quantity and InformF1F2, and MarkCodeInfo comes last.
 */
package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ActWriteOffPositionType (http://fsrar.ru/WEGAIS/ActWriteOff_v3): a position of a write-off act.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActWriteOffPositionType", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3", propOrder = {"identity", "quantity", "sumSale", "informF1F2", "markCodeInfo"})
public class ActWriteOffPositionType3 {

	@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3", required = true)
	protected String identity;

	@XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3", required = true)
	protected BigDecimal quantity;

	// Not required. A null sumSale is omitted on output, and an input document without SumSale
	// leaves the field null, so readers must check it before doing arithmetic.
	@XmlElement(name = "SumSale", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3")
	protected BigDecimal sumSale;

	// Uses InformF1F22, not the InformF1F2 type of the second version, even though the element
	// name is the same.
	@XmlElement(name = "InformF1F2", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3", required = true)
	protected InformF1F22 informF1F2;

	// Also optional, and null when the element is absent.
	@XmlElement(name = "MarkCodeInfo", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3")
	protected MarkCodeInfoType2 markCodeInfo;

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

	public BigDecimal getSumSale() {
		return sumSale;
	}

	public void setSumSale(BigDecimal value) {
		this.sumSale = value;
	}

	public InformF1F22 getInformF1F2() {
		return informF1F2;
	}

	public void setInformF1F2(InformF1F22 value) {
		this.informF1F2 = value;
	}

	public MarkCodeInfoType2 getMarkCodeInfo() {
		return markCodeInfo;
	}

	public void setMarkCodeInfo(MarkCodeInfoType2 value) {
		this.markCodeInfo = value;
	}
}
