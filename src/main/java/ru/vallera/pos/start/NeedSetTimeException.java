package ru.vallera.pos.start;

import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;

/**
 * The printer clock cannot be set by the program: the cashier must set the time.
 */
public class NeedSetTimeException extends FiscalPrinterException {

	public NeedSetTimeException() {
		super("Необходимо установить дату и время");
	}
}
