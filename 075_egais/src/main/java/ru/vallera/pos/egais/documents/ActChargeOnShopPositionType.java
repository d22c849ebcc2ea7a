/*
 * Maps one shop charge-on position, with its identity, product and quantity, to elements in the
 * ActChargeOnShop_v2 namespace. The getters and setters only read and assign the fields that JAXB
 * binds directly.
 */
package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty propOrder leaves element order open, so Identity, Product and Quantity may come in any
 * order when read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActChargeOnShopPositionType", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2", propOrder = {

})
public class ActChargeOnShopPositionType {

	@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2", required = true)
	protected String identity;

	@XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2", required = true)
	protected ProductInfoV2 product;

	@XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ActChargeOnShop_v2", required = true)
	protected BigDecimal quantity;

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

}
