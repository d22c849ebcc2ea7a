package ru.vallera.pos.scales.exception;

import ru.vallera.pos.CashException;

/**
 * Failure of the scales module or of the exchange with the scales.
 */
public class ScalesException extends CashException {

	private static final long serialVersionUID = 1L;

	public ScalesException(String message) {
		super(message);
	}

	public ScalesException(Throwable cause) {
		super(cause);
	}
}
