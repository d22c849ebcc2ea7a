/*
 * A distinct CashException type; the constructor passes the message on and keeps nothing.
 */
package ru.vallera.pos.check.exception;

import ru.vallera.pos.CashException;

public class PaymentAlreadyAddedException extends CashException {
	private static final long serialVersionUID = 1L;

	public PaymentAlreadyAddedException(String message) {
		super(message);
	}
}
