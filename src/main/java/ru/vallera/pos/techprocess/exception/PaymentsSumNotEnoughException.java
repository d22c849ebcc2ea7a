package ru.vallera.pos.techprocess.exception;

import ru.vallera.pos.CashException;

/**
 * The payments do not cover the receipt sum.
 */
public class PaymentsSumNotEnoughException extends CashException {

	private static final long serialVersionUID = 1L;

	public PaymentsSumNotEnoughException() {
		super();
	}

	public PaymentsSumNotEnoughException(String message) {
		super(message);
	}
}
