/*
 * Extends CashException with four facts about a fiscal printer failure: severity, device error
 * code, printer status and document state. The richer constructors chain through this(...), so
 * each one first sets the message and severity and then adds its own field. Any field a
 * constructor does not set keeps its default. After construction only the severity can be changed,
 * through setErrorType; the other three fields are fixed once the exception is built.
 */
package ru.vallera.pos.fiscalprinter.exception;

import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.CashException;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;

/**
 * An error of the fiscal printer. Carries how serious it is ({@link CashErrorType}), the device's own
 * error code where the device gave one, the printer state and what is known of the document.
 */
public class FiscalPrinterException extends CashException {

	private static final long serialVersionUID = 1L;

	/**
	 * Every constructor without a CashErrorType argument leaves this at NOT_CRITICAL_ERROR,
	 * including those that take only a cause.
	 */
	private CashErrorType errorType = CashErrorType.NOT_CRITICAL_ERROR;
	/**
	 * Stays 0 unless one of the constructors taking an error code was used.
	 */
	private long errorCode;
	/**
	 * Null unless one of the two constructors taking a StatusFP.Status was used.
	 */
	private StatusFP.Status fiscalPrinterStatus;
	private FiscalPrinterExceptionType exceptionType = FiscalPrinterExceptionType.UNKNOWN;

	public FiscalPrinterException() {
		super();
	}

	public FiscalPrinterException(String message) {
		super(message);
	}

	public FiscalPrinterException(Throwable cause) {
		super(cause);
	}

	public FiscalPrinterException(String message, Throwable cause) {
		super(message, cause);
	}

	public FiscalPrinterException(String message, CashErrorType errorType) {
		super(message);
		this.errorType = errorType;
	}

	public FiscalPrinterException(String message, CashErrorType errorType, Throwable cause) {
		super(message, cause);
		this.errorType = errorType;
	}

	public FiscalPrinterException(String message, CashErrorType errorType, long errorCode) {
		this(message, errorType);
		this.errorCode = errorCode;
	}

	public FiscalPrinterException(String message, CashErrorType errorType, long errorCode, StatusFP.Status fiscalPrinterStatus) {
		this(message, errorType, errorCode);
		this.fiscalPrinterStatus = fiscalPrinterStatus;
	}

	public FiscalPrinterException(String message, CashErrorType errorType, StatusFP.Status fiscalPrinterStatus) {
		this(message, errorType);
		this.fiscalPrinterStatus = fiscalPrinterStatus;
	}

	/**
	 * The only constructor that sets the document state; all the others leave it UNKNOWN.
	 */
	public FiscalPrinterException(String message, CashErrorType errorType, FiscalPrinterExceptionType exceptionType) {
		this(message, errorType);
		this.exceptionType = exceptionType;
	}

	public CashErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(CashErrorType errorType) {
		this.errorType = errorType;
	}

	public long getErrorCode() {
		return errorCode;
	}

	public StatusFP.Status getFiscalPrinterStatus() {
		return fiscalPrinterStatus;
	}

	public FiscalPrinterExceptionType getExceptionType() {
		return exceptionType;
	}
}
