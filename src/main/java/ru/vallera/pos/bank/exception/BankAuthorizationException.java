/*
 * Signals a declined operation, optionally carrying the terminal's answer. Each constructor passes
 * its arguments straight to BankException.
 */
package ru.vallera.pos.bank.exception;

import ru.vallera.pos.bank.datastruct.AuthorizationData;

/**
 * The bank declined the operation.
 */
public class BankAuthorizationException extends BankException {

	private static final long serialVersionUID = 1L;

	public BankAuthorizationException(String message) {
		super(message);
	}

	/**
	 * The message is taken from authorizationData and stays null when authorizationData is null.
	 */
	public BankAuthorizationException(AuthorizationData authorizationData) {
		super(authorizationData);
	}

	public BankAuthorizationException(String message, AuthorizationData authorizationData) {
		super(message, authorizationData);
	}
}
