/*
 * A subtype of FiscalPrinterException that adds nothing but its own type; each constructor passes
 * its arguments to the parent constructor of the same form, so leaving out the severity keeps
 * NOT_CRITICAL_ERROR.
 */
package ru.vallera.pos.fiscalprinter.exception;

import ru.vallera.pos.CashErrorType;

public class FiscalPrinterConfigException extends FiscalPrinterException {

	private static final long serialVersionUID = 1L;

	public FiscalPrinterConfigException(String message) {
		super(message);
	}

	public FiscalPrinterConfigException(String message, CashErrorType errorType) {
		super(message, errorType);
	}

	public FiscalPrinterConfigException(String message, CashErrorType errorType, Throwable cause) {
		super(message, errorType, cause);
	}
}
