/*
 * Passes its message and cause straight to BankException and carries no terminal answer, so
 * getAuthorizationData returns null.
 */
package ru.vallera.pos.bank.exception;

/**
 * The terminal could not carry out the command.
 */
public class BankExecutionException extends BankException {

	private static final long serialVersionUID = 1L;

	public BankExecutionException(String message) {
		super(message);
	}

	public BankExecutionException(String message, Throwable cause) {
		super(message, cause);
	}

	public BankExecutionException(Throwable cause) {
		super(cause);
	}
}
