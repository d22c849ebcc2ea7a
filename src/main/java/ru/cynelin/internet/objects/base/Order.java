package ru.cynelin.internet.objects.base;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * An order of the cash in a refund or a rejection: the cash (pos id), the order id and the sum.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Order {

	@XmlElement(name = "posid")
	private String posId;
	@XmlElement(name = "orderid")
	private long orderId;
	@XmlElement(name = "amount")
	private BigDecimal amount;

	public String getPosId() {
		return posId;
	}

	public void setPosId(String posId) {
		this.posId = posId;
	}

	public long getOrderId() {
		return orderId;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	/**
	 * The order id as the sale's reference number keeps it.
	 */
	public void setOrderId(String orderId) {
		this.orderId = Long.parseLong(orderId.trim());
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
}
