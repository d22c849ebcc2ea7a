/*
 * A CashException subtype with nothing of its own: the constructor only hands the message to the
 * parent.
 */
package ru.vallera.pos.check.exception;

import ru.vallera.pos.CashException;

public class ChangeCountNotAvailableForProductTypeException extends CashException {
	private static final long serialVersionUID = 1L;

	public ChangeCountNotAvailableForProductTypeException(String message) {
		super(message);
	}
}
