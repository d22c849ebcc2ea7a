/*
 * Maps one position of a charge-on act between Java and XML in the ActChargeOn_v2 namespace. A
 * position holds an identity, a product, a quantity, optional alcohol-percent values, a required
 * InformF1F2 wrapper and optional mark code info. JAXB reads and writes the fields directly, so
 * the plain getters and setters serve only application code.
 */
package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The schema type name comes from this annotation, ActChargeOnPositionType, not from the class
 * name. The empty propOrder lets the child elements appear in any order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActChargeOnPositionType", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2", propOrder = {

})
public class ActChargeOnPositionType2 {

	@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2", required = true)
	protected String identity;

	@XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2", required = true)
	protected ProductInfoV2 product;

	@XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2", required = true)
	protected BigDecimal quantity;

	// No name is given, so the element name is the field name, alcPercent, in lower camel case
	// unlike the capitalized elements around it. The min and max fields below are named the same
	// way.
	@XmlElement(namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2")
	protected BigDecimal alcPercent;

	@XmlElement(namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2")
	protected BigDecimal alcPercentMin;

	@XmlElement(namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2")
	protected BigDecimal alcPercentMax;

	// This is not the register type itself but a one-field wrapper, so the XML nests InformF1F2Reg
	// inside an InformF1F2 element.
	@XmlElement(name = "InformF1F2", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2", required = true)
	protected InformF1F2 informF1F2;

	@XmlElement(name = "MarkCodeInfo", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2")
	protected MarkCodeInfoType markCodeInfo;

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String value) {
		this.identity = value;
	}

	public ProductInfoV2 getProduct() {
		return product;
	}

	public void setProduct(ProductInfoV2 value) {
		this.product = value;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal value) {
		this.quantity = value;
	}

	public BigDecimal getAlcPercent() {
		return alcPercent;
	}

	public void setAlcPercent(BigDecimal value) {
		this.alcPercent = value;
	}

	public BigDecimal getAlcPercentMin() {
		return alcPercentMin;
	}

	public void setAlcPercentMin(BigDecimal value) {
		this.alcPercentMin = value;
	}

	public BigDecimal getAlcPercentMax() {
		return alcPercentMax;
	}

	public void setAlcPercentMax(BigDecimal value) {
		this.alcPercentMax = value;
	}

	public InformF1F2 getInformF1F2() {
		return informF1F2;
	}

	public void setInformF1F2(InformF1F2 value) {
		this.informF1F2 = value;
	}

	public MarkCodeInfoType getMarkCodeInfo() {
		return markCodeInfo;
	}

	public void setMarkCodeInfo(MarkCodeInfoType value) {
		this.markCodeInfo = value;
	}

	// An anonymous type (empty name), so it exists only as the inline content of InformF1F2.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"informF1F2Reg",})
	public static class InformF1F2 {

		@XmlElement(name = "InformF1F2Reg", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2", required = true)
		protected InformF1F2RegType informF1F2Reg;

		public InformF1F2RegType getInformF1F2Reg() {
			return informF1F2Reg;
		}

		public void setInformF1F2Reg(InformF1F2RegType value) {
			this.informF1F2Reg = value;
		}

	}

}
