/*
 * Carries the data of an order's payment session. agentId has only a getter and reaches its field
 * through JAXB field access, while posId, orderId and amount are filled through setters before
 * marshalling.
 */
package ru.cynelin.internet.objects.init;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Данные сессии оплаты заказа: агент, касса, заказ и сумма.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CreateSession {

	@XmlElement(name = "agentid")
	private String agentId;
	@XmlElement(name = "posid")
	private String posId;
	/**
	 * A primitive, so an order id that was never set is written as 0.
	 */
	@XmlElement(name = "orderid")
	private long orderId;
	@XmlElement(name = "amount")
	private BigDecimal amount;

	public String getAgentId() {
		return agentId;
	}

	public String getPosId() {
		return posId;
	}

	public void setPosId(String posId) {
		this.posId = posId;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
}
