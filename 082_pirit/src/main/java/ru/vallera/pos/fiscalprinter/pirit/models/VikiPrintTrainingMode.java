/*
 * Both shift-number overloads return the agent's current shift number and ignore the flag, as the
 * base class does.
 */
package ru.vallera.pos.fiscalprinter.pirit.models;

import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;

public class VikiPrintTrainingMode extends AbstractStartPirit {
	
	@Override
	public long getShiftNumber() throws FiscalPrinterException {
		return pa.getShiftNumber();
	}
	
	@Override
	public long getShiftNumber(boolean isShiftOpened) throws FiscalPrinterException {
		return pa.getShiftNumber();
	}
    
}
