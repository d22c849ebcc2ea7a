package ru.vallera.pos.fiscalprinter.exception;

import ru.vallera.pos.CashException;
import ru.vallera.pos.registration.RegistrationErrorCode;

/**
 * The registration data or the device state forbid the registration (fiscalization) or the closing of
 * the fiscal storage; the code says why. Not a {@link FiscalPrinterException}: callers catch both.
 */
public class FiscalPrinterRegistrationException extends CashException {

	private static final long serialVersionUID = 1L;

	private final RegistrationErrorCode errorCode;

	public FiscalPrinterRegistrationException(String message, RegistrationErrorCode errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public FiscalPrinterRegistrationException(String message, RegistrationErrorCode errorCode, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public RegistrationErrorCode getErrorCode() {
		return errorCode;
	}
}
