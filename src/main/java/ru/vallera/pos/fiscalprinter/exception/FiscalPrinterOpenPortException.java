/*
 * A subtype of FiscalPrinterException that only adds its own type; its constructors forward
 * message, severity and cause to the parent, so severity defaults to NOT_CRITICAL_ERROR.
 */
package ru.vallera.pos.fiscalprinter.exception;

import ru.vallera.pos.CashErrorType;

public class FiscalPrinterOpenPortException extends FiscalPrinterException {

	private static final long serialVersionUID = 1L;

	public FiscalPrinterOpenPortException(String message) {
		super(message);
	}

	public FiscalPrinterOpenPortException(String message, CashErrorType errorType) {
		super(message, errorType);
	}

	public FiscalPrinterOpenPortException(String message, CashErrorType errorType, Throwable cause) {
		super(message, errorType, cause);
	}
}
