package ru.vallera.pos.techprocess;

/**
 * States of the current receipt in the tech process: no receipt, waiting for goods, discounts
 * counted, taking payments, registering on the printer.
 */
public enum StatePurchase {
	CLEAR, WAIT_GOODS, DISCOUNT, PAYMENTS, REG_CHECK;
}
