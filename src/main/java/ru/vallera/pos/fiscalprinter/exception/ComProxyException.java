/*
 * A FiscalPrinterException subtype that can be caught on its own; each constructor passes its
 * message, CashErrorType and cause to the parent unchanged.
 */
package ru.vallera.pos.fiscalprinter.exception;

import ru.vallera.pos.CashErrorType;

public class ComProxyException extends FiscalPrinterException {

	private static final long serialVersionUID = 1L;

	public ComProxyException(String message) {
		super(message);
	}

	public ComProxyException(String message, CashErrorType errorType) {
		super(message, errorType);
	}

	public ComProxyException(String message, CashErrorType errorType, Throwable cause) {
		super(message, errorType, cause);
	}
}
