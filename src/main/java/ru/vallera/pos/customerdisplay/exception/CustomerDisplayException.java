package ru.vallera.pos.customerdisplay.exception;

import ru.vallera.pos.CashException;

/**
 * Error of the customer display module (a cash error: the factory test step lets it pass as CashException).
 */
public class CustomerDisplayException extends CashException {

	private static final long serialVersionUID = 1L;

	public CustomerDisplayException(String message) {
		super(message);
	}
}
