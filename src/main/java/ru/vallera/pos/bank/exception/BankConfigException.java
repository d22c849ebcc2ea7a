package ru.vallera.pos.bank.exception;

/**
 * The bank module is configured wrongly.
 */
public class BankConfigException extends BankException {

	private static final long serialVersionUID = 1L;

	public BankConfigException(String message) {
		super(message);
	}
}
