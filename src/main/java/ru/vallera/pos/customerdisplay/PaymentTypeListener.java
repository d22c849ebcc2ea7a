package ru.vallera.pos.customerdisplay;

/**
 * Told which way to pay the buyer chose on the customer display. Listeners that do not care about the
 * choice keep the default, which ignores it.
 */
public interface PaymentTypeListener {

	default void onPaymentTypeSelect(CustomerDisplayPaymentType paymentType) {
	}
}
