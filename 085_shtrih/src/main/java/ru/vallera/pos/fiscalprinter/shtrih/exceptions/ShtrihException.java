/*
 * Gives the Shtrih printer driver its own exception type, so callers can catch Shtrih failures
 * apart from other printer errors. Each constructor passes its arguments unchanged to the matching
 * FiscalPrinterException constructor, and the class keeps no state of its own.
 */
package ru.vallera.pos.fiscalprinter.shtrih.exceptions;

import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterExceptionType;

/**
 * Exception for Shtrih Fiscal Printer
 */
public class ShtrihException extends FiscalPrinterException {
    private static final long serialVersionUID = 1L;

    public ShtrihException() {
        super();
    }

    public ShtrihException(String message) {
        super(message);
    }

    /**
     * The error type and numeric code go to the parent together; this constructor does no checks
     * of its own.
     */
    public ShtrihException(String message, CashErrorType errorType, int errorCode) {
        super(message, errorType, errorCode);
    }

    public ShtrihException(String message, Throwable cause) {
        super(message, cause);
    }

    public ShtrihException(String message, CashErrorType cashErrorType) {
        super(message, cashErrorType);
    }

    public ShtrihException(String message, CashErrorType cashErrorType, FiscalPrinterExceptionType exceptionType) {
        super(message, cashErrorType, exceptionType);
    }

}
