/*
 * Composite key of a slip row: transaction id plus slip number. Equality and hash code use both
 * fields, so two keys with the same pair count as the same slip.
 */
package ru.vallera.pos.payments;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a slip: its transaction and its number within the transaction.
 */
@Embeddable
public class PaymentTransactionSlipEntityPK implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "id_transaction")
	private Long paymentTransactionId;

	@Column(name = "slip_number")
	private int slipNumber;

	protected PaymentTransactionSlipEntityPK() {
	}

	PaymentTransactionSlipEntityPK(Long paymentTransactionId, int slipNumber) {
		this.paymentTransactionId = paymentTransactionId;
		this.slipNumber = slipNumber;
	}

	/**
	 * Changing the id changes the hash code, so set it before the key is put into a hash-based set
	 * or map.
	 */
	public void setPaymentTransactionId(Long paymentTransactionId) {
		this.paymentTransactionId = paymentTransactionId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PaymentTransactionSlipEntityPK)) {
			return false;
		}
		PaymentTransactionSlipEntityPK pk = (PaymentTransactionSlipEntityPK) o;
		return slipNumber == pk.slipNumber && Objects.equals(paymentTransactionId, pk.paymentTransactionId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(paymentTransactionId, slipNumber);
	}
}
