/*
 * Mapped field by field to the posid, token, orderid and amount elements; amount can only be set,
 * not read through a getter, while the order id has both accessors.
 */
package ru.cynelin.internet.objects.init;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Оплата по платежному токену покупателя: касса, токен, сумма; в ответе - заказ.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TokenPayment {

	@XmlElement(name = "posid")
	private String posId;
	@XmlElement(name = "token")
	private String token;
	/**
	 * Boxed Long so that, when orderid is absent, the field stays null rather than 0, and a null
	 * value is left out of the written XML.
	 */
	@XmlElement(name = "orderid")
	private Long orderId;
	@XmlElement(name = "amount")
	private BigDecimal amount;

	public String getPosId() {
		return posId;
	}

	public void setPosId(String posId) {
		this.posId = posId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Long getOrderId() {
		return orderId;
	}

	public void setOrderId(Long orderId) {
		this.orderId = orderId;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
}
