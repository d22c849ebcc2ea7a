/*
 * Carries a message up to CashException and adds no state or behaviour.
 */
package ru.vallera.pos.check.exception;

import ru.vallera.pos.CashException;

public class CheckSumLimitException extends CashException {
	private static final long serialVersionUID = 1L;

	public CheckSumLimitException(String message) {
		super(message);
	}
}
