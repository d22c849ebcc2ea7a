/*
 * Captures a payment transaction's creation time and the text of each of its slips, in the
 * entity's order, when it is built.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.vallera.pos.payments.PaymentTransactionEntity;
import ru.vallera.pos.payments.PaymentTransactionSlipEntity;

/**
 * The slips (bank terminal receipts) of one payment transaction, for printing with the receipt.
 */
public class TransactionData {

	private final Date createTime;
	private final List<String> slips = new ArrayList<>();

	public TransactionData(PaymentTransactionEntity entity) {
		createTime = entity.getCreateTime();
		// entity must not be null; a null slip collection leaves the list empty instead of
		// failing.
		if (entity.getSlips() != null) {
			for (PaymentTransactionSlipEntity slip : entity.getSlips()) {
				slips.add(slip.getText());
			}
		}
	}

	public Date getCreateTime() {
		return createTime;
	}

	public List<String> getSlips() {
		// Returns the live list, so a caller's changes show up here.
		return slips;
	}
}
