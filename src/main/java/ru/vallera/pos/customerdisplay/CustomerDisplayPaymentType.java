package ru.vallera.pos.customerdisplay;

/**
 * A way to pay the buyer may choose on the customer display.
 */
public enum CustomerDisplayPaymentType {
	CASH,
	CASHLESS,
	QR_CODE
}
