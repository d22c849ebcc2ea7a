package ru.vallera.viki.core.scenarios.purchase.payments;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.payments.CashPaymentEntity;

/**
 * A payment to add to a purchase: the sum handed over (or refunded) and the change to give back.
 * Sums are in hundredths.
 */
public class AddPaymentParams {
	private final PurchaseEntity purchase;
	private long sumToPayOrRefund;
	private final long change;

	private AddPaymentParams(PurchaseEntity purchase, long sumToPayOrRefund, long change) {
		this.purchase = purchase;
		this.sumToPayOrRefund = sumToPayOrRefund;
		this.change = change;
	}

	/**
	 * Pays what is left unpaid, without change.
	 */
	public static AddPaymentParams payFullSum(PurchaseEntity purchase) {
		return new AddPaymentParams(purchase, purchase.calculateNotPaidPayableSum(), 0);
	}

	/**
	 * The given sum is handed over; what exceeds the unpaid rest is the change.
	 */
	public static AddPaymentParams payWithChange(PurchaseEntity purchase, long sum) {
		return new AddPaymentParams(purchase, sum, Math.max(0, sum - purchase.calculateNotPaidPayableSum()));
	}

	/**
	 * A purchase already paid: the change is that of its cash payments.
	 */
	public static AddPaymentParams finishedPurchase(PurchaseEntity purchase) {
		long change = purchase.getPayments().stream()
				.filter(p -> p instanceof CashPaymentEntity)
				.mapToLong(p -> ((CashPaymentEntity) p).getChange())
				.sum();
		return new AddPaymentParams(purchase, 0, change);
	}

	public PurchaseEntity getPurchase() {
		return purchase;
	}

	public long getSumToPayOrRefund() {
		return sumToPayOrRefund;
	}

	public void setSumToPayOrRefund(long sumToPayOrRefund) {
		this.sumToPayOrRefund = sumToPayOrRefund;
	}

	public long getChange() {
		return change;
	}
}
