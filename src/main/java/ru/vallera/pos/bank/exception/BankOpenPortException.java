package ru.vallera.pos.bank.exception;

/**
 * The port of the terminal could not be opened.
 */
public class BankOpenPortException extends BankException {

	private static final long serialVersionUID = 1L;

	public BankOpenPortException(String message) {
		super(message);
	}
}
