package ru.vallera.pos.fiscalprinter.mercury.exceptions;

import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;

/**
 * An error of the Mercury driver service or of the exchange with it; the code is the service's
 * result code.
 */
public class MercuryPrinterException extends FiscalPrinterException {

	private static final long serialVersionUID = 1L;

	public MercuryPrinterException(String message) {
		super(message, CashErrorType.FISCAL_ERROR);
	}

	public MercuryPrinterException(String message, long errorCode) {
		super(message, CashErrorType.FISCAL_ERROR, errorCode);
	}

	public MercuryPrinterException(String message, CashErrorType errorType, long errorCode, StatusFP.Status status) {
		super(message, errorType, errorCode, status);
	}
}
