/*
 * With no constructor declared, it is built only through the implicit no-argument one.
 */
package ru.vallera.pos.check.exception;

import ru.vallera.pos.CashException;

public class PaymentMoreThenCheckSumException extends CashException {
	private static final long serialVersionUID = 1L;
}
