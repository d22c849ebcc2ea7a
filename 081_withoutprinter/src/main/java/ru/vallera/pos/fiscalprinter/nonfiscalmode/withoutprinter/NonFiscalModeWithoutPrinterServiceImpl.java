/*
 * Non-fiscal mode service with no device: the constructor fills the inherited fiscalData and
 * printer fields, the printer with an EmptyPrinter, and printLine drops its input. License
 * activation and lookup are handed to the object returned by getInfo().
 */
package ru.vallera.pos.fiscalprinter.nonfiscalmode.withoutprinter;

import java.util.Optional;

import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.nonfiscalmode.AbstractNonFiscalModePrinter;
import ru.vallera.pos.fiscalprinter.nonfiscalmode.FiscalPrinterData;

/**
 * Нефискальный режим без принтера: печать ничего не выводит
 */
public class NonFiscalModeWithoutPrinterServiceImpl extends AbstractNonFiscalModePrinter {
	
	public NonFiscalModeWithoutPrinterServiceImpl() {
		super();
		fiscalData = new FiscalPrinterData();
		printer = new EmptyPrinter();
	}

	@Override
	public void printLine(FontLine fontLine) throws FiscalPrinterException {
		
	}
	
	@Override
	public void keyActivation(String path) {
		getInfo().keyActivation(path);
	}

	@Override
	public LicenseState getLicenseState(int licenseCode){
		// If getInfo() is null, or it returns null for this code, a new LicenseState built from
		// licenseCode is returned instead.
		return Optional.ofNullable(getInfo())
				.map(info-> info.getLicenseState(licenseCode))
				.orElse(new LicenseState(licenseCode));
	}
	
}
