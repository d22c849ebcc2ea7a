/*
 * A CashException whose one constructor forwards the message unchanged; no state of its own.
 */
package ru.vallera.pos.check.exception;

import ru.vallera.pos.CashException;

public class InvalidPositionCountException extends CashException {
	private static final long serialVersionUID = 1L;

	public InvalidPositionCountException(String message) {
		super(message);
	}
}
