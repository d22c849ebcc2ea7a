/*
 * Marks its case by type alone: the message goes to CashException and nothing else is stored.
 */
package ru.vallera.pos.check.exception;

import ru.vallera.pos.CashException;

public class ProductMustSingleInCheckException extends CashException {
	private static final long serialVersionUID = 1L;

	public ProductMustSingleInCheckException(String message) {
		super(message);
	}
}
