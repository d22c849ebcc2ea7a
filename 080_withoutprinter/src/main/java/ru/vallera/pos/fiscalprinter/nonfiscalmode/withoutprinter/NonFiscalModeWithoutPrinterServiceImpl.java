/*
 * Non-fiscal mode service for running with no printer. The constructor fills the inherited data
 * and printer fields with a new FiscalPrinterData and an EmptyPrinter, so anything routed to the
 * printer is dropped. Licence calls are passed on to getInfo(), and the tax check always reports
 * false.
 */
package ru.vallera.pos.fiscalprinter.nonfiscalmode.withoutprinter;

import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.nonfiscalmode.AbstractNonFiscalModePrinter;
import ru.vallera.pos.fiscalprinter.nonfiscalmode.FiscalPrinterData;

public class NonFiscalModeWithoutPrinterServiceImpl extends AbstractNonFiscalModePrinter{

	/**
	 * Both inherited fields are set here, before any other method of this object can run.
	 */
	public NonFiscalModeWithoutPrinterServiceImpl() {
		fiscalData = new FiscalPrinterData();
		printer = new EmptyPrinter();
	}
	
	@Override
	public void printLine(FontLine data) throws FiscalPrinterException {}

	@Override
	public void keyActivation(String serialNumber) {
		getInfo().keyActivation(serialNumber);
	}
	
	@Override
	public LicenseState getLicenseState(int expectedSerial) {
		return getInfo().getLicenseState(expectedSerial);
	}
	
	@Override
	public boolean isTax20Activate() {
		return false;
	}
}
