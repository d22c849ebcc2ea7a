package ru.vallera.pos.techprocess.exception;

import ru.vallera.pos.CashException;

/**
 * The operation is not allowed in the current state of the receipt.
 */
public class UnresolveOperationInCurrentStateException extends CashException {

	private static final long serialVersionUID = 1L;

	public UnresolveOperationInCurrentStateException() {
		super();
	}

	public UnresolveOperationInCurrentStateException(String message) {
		super(message);
	}
}
