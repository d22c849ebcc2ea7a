/*
 * A CashException subtype whose only constructor passes the message straight to the parent.
 */
package ru.vallera.pos.check.exception;

import ru.vallera.pos.CashException;

public class CheckNotValidException extends CashException {
	private static final long serialVersionUID = 1L;

	public CheckNotValidException(String message) {
		super(message);
	}
}
