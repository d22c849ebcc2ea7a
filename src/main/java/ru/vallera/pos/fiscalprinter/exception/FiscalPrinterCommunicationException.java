/*
 * A separate FiscalPrinterException subtype, so a catch block can single out this type; its three
 * constructors pass the message, CashErrorType and cause to the matching parent constructor.
 */
package ru.vallera.pos.fiscalprinter.exception;

import ru.vallera.pos.CashErrorType;

public class FiscalPrinterCommunicationException extends FiscalPrinterException {

	private static final long serialVersionUID = 1L;

	public FiscalPrinterCommunicationException(String message) {
		super(message);
	}

	public FiscalPrinterCommunicationException(String message, CashErrorType errorType) {
		super(message, errorType);
	}

	public FiscalPrinterCommunicationException(String message, CashErrorType errorType, Throwable cause) {
		super(message, errorType, cause);
	}
}
