package ru.vallera.pos.bank.exception;

/**
 * No connection with the terminal or the bank host.
 */
public class BankCommunicationException extends BankException {

	private static final long serialVersionUID = 1L;

	public BankCommunicationException(String message) {
		super(message);
	}

	public BankCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
