package ru.vallera.pos.fiscalprinter.exception;

/**
 * A print template could not be found, read or made.
 */
public class FiscalPrinterTemplateException extends FiscalPrinterException {

	private static final long serialVersionUID = 1L;

	public FiscalPrinterTemplateException(String message) {
		super(message);
	}

	public FiscalPrinterTemplateException(String message, Throwable cause) {
		super(message, cause);
	}
}
