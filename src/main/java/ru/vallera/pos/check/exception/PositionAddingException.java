/*
 * A CashException type of its own; its constructor just hands the message up.
 */
package ru.vallera.pos.check.exception;

import ru.vallera.pos.CashException;

public class PositionAddingException extends CashException {
	private static final long serialVersionUID = 1L;

	public PositionAddingException(String message) {
		super(message);
	}
}
