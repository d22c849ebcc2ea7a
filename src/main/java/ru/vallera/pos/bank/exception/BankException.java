package ru.vallera.pos.bank.exception;

import ru.vallera.pos.CashException;
import ru.vallera.pos.bank.datastruct.AuthorizationData;

/**
 * Failure of a bank operation. May carry the terminal's answer (with its slips) when the
 * terminal declined the operation.
 */
public class BankException extends CashException {

	private static final long serialVersionUID = 1L;

	private AuthorizationData authorizationData;

	public BankException() {
		super();
	}

	public BankException(String message) {
		super(message);
	}

	public BankException(String message, Throwable cause) {
		super(message, cause);
	}

	public BankException(Throwable cause) {
		super(cause);
	}

	/**
	 * The message is the terminal's message.
	 */
	public BankException(AuthorizationData authorizationData) {
		this(authorizationData != null ? authorizationData.getMessage() : null, authorizationData);
	}

	public BankException(String message, AuthorizationData authorizationData) {
		super(message);
		this.authorizationData = authorizationData;
	}

	public AuthorizationData getAuthorizationData() {
		return authorizationData;
	}
}
