package ru.vallera.pos.bank.exception;

/**
 * The terminal needs its properties loaded before work.
 */
public class BankNeedLoadPropertiesException extends BankException {

	private static final long serialVersionUID = 1L;

	public BankNeedLoadPropertiesException() {
		super();
	}
}
