package ru.vallera.pos.check.exception;

import ru.vallera.pos.CashException;

/**
 * The shift is over (or the date changed): nothing is sold until it is closed.
 */
public class ShiftMustCloseException extends CashException {
	private static final long serialVersionUID = 1L;

	public ShiftMustCloseException(String message) {
		super(message);
	}
}
