/*
 * Receives one invoice from a response; JAXB fills the fields directly, so the class has getters
 * only, and orderId, amount and state are null when their elements are missing.
 */
package ru.cynelin.internet.objects.check;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Исходящий счёт (invoice) по заказу: его сумма и состояние.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OutInvoice {

	@XmlElement(name = "orderid")
	private Long orderId;
	@XmlElement(name = "amount")
	private BigDecimal amount;
	@XmlElement(name = "state")
	private State state;

	public Long getOrderId() {
		return orderId;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public State getState() {
		return state;
	}

	@Override
	public String toString() {
		return "OutInvoice{orderId=" + orderId + ", amount=" + amount + ", state=" + state + '}';
	}

	/**
	 * Состояние счёта.
	 */
	public enum State {
		UNPAID("Счёт не оплачен"),
		PAID("Счёт оплачен"),
		REJECTED("Счёт отклонён"),
		CHECK_ABSENT("Чек по счёту отсутствует"),
		ORDER_NOT_FOUND("Заказ не найден");

		/**
		 * Text for display only; toString prints the constant name instead.
		 */
		private final String description;

		State(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}
}
