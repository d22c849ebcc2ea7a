/*
 * Adds nothing to CashException but its type; the message goes straight to the parent.
 */
package ru.vallera.pos.check.exception;

import ru.vallera.pos.CashException;

public class MaxGoodsCountException extends CashException {
	private static final long serialVersionUID = 1L;

	public MaxGoodsCountException(String message) {
		super(message);
	}
}
