package ru.vallera.pos.start;

import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;

/**
 * The printer clock differs from the system time and can be synchronised only after the shift is
 * closed.
 */
public class NeedCloseShiftToSyncTimeException extends FiscalPrinterException {

	public NeedCloseShiftToSyncTimeException() {
		super("Необходимо закрыть смену для синхронизации времени");
	}
}
