/*
 * Callbacks that let listeners follow the payments of a check: the start, addition and end of a
 * payment, notifications about it, completion with the change, and the outcome of a bank card
 * payment.
 */
package ru.vallera.pos.check.events;

import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.payments.PaymentEntity;

/**
 * Payments of the check; change is the sum given back (kopecks).
 */
public interface PaymentOperationsListener {

	void eventAddPayment(PurchaseEntity purchase, PaymentEntity payment);

	void eventAddCashlessPayment(PurchaseEntity purchase, PaymentEntity payment);

	void eventAddPaymentStart(PurchaseEntity purchase, PaymentEntity payment);

	void eventAddPaymentEnd(PurchaseEntity purchase, PaymentEntity payment);

	/**
	 * isInterrupted is a boxed Boolean, so an implementer may receive null and must not unbox it
	 * unchecked.
	 */
	void eventAddPaymentNotification(PaymentEntity payment, Boolean isInterrupted, String message);

	/**
	 * The change arrives as a boxed Long in kopecks, and an implementer should check it for null
	 * before doing arithmetic.
	 */
	void eventPaymentsComplete(PurchaseEntity purchase, Long change);

	void eventBankCardPaymentSuccess(AuthorizationData authorizationData);

	void eventBankCardPaymentFailed(AuthorizationData authorizationData);
}
