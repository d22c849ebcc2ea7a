package ru.vallera.pos;

/**
 * Base error of the cash desk. Unchecked, so it may be thrown from lambdas and callers need not
 * declare it. The message is meant to be shown to the cashier.
 */
public class CashException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CashException() {
		super();
	}

	public CashException(String message) {
		super(message);
	}

	public CashException(String message, Throwable cause) {
		super(message, cause);
	}

	public CashException(Throwable cause) {
		super(cause);
	}
}
