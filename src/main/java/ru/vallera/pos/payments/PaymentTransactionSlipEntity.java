/*
 * Maps one printed slip of a payment transaction to a row: its text, keyed by the transaction id
 * plus a slip number. The link to the transaction reuses the key's id_transaction column and is
 * never written itself.
 */
package ru.vallera.pos.payments;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The text of one slip printed for a payment transaction.
 */
@Entity
@Table(name = "CH_Payment_Transaction_Slip")
public class PaymentTransactionSlipEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private PaymentTransactionSlipEntityPK paymentTransactionSlipEntityPK;

	@ManyToOne
	@JoinColumn(name = "id_transaction", insertable = false, updatable = false)
	private PaymentTransactionEntity paymentTransaction;

	@Column(name = "text")
	private String text;

	protected PaymentTransactionSlipEntity() {
	}

	public PaymentTransactionSlipEntity(PaymentTransactionEntity paymentTransaction, int slipNumber, String text) {
		// The transaction's id is copied into the key here, so the transaction should already have
		// its id; a null id is stored as is and leaves the key without a transaction.
		this.paymentTransactionSlipEntityPK = new PaymentTransactionSlipEntityPK(paymentTransaction.getId(), slipNumber);
		this.paymentTransaction = paymentTransaction;
		this.text = text;
	}

	public PaymentTransactionSlipEntityPK getPaymentTransactionSlipEntityPK() {
		return paymentTransactionSlipEntityPK;
	}

	public String getText() {
		return text;
	}
}
