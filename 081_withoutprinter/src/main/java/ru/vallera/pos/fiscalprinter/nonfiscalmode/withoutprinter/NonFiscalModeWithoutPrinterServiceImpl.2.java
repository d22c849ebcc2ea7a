package ru.vallera.pos.fiscalprinter.nonfiscalmode.withoutprinter;

import java.util.Optional;

import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.nonfiscalmode.AbstractNonFiscalModePrinter;
import ru.vallera.pos.fiscalprinter.nonfiscalmode.FiscalPrinterData;

/**
 * Заглушка для kkm сервиса, при использовании которой данные не выводятся на принтер
 */
public class NonFiscalModeWithoutPrinterServiceImpl extends AbstractNonFiscalModePrinter {

	/**
	 * Sets the inherited fiscalData and printer fields, so the base class holds an EmptyPrinter
	 * rather than null.
	 */
	public NonFiscalModeWithoutPrinterServiceImpl() {
		fiscalData = new FiscalPrinterData();
		printer = new EmptyPrinter();
	}

	@Override
	public void printLine(FontLine token) throws FiscalPrinterException {
		// заглушка, всегда ожидаемый результат при успешной печати
	}

	@Override
	public void keyActivation(String key) {
		getInfo().keyActivation(key);
	}

	@Override
	public LicenseState getLicenseState(int fnNumber) {
		// If getInfo() is null or gives no state, a new LicenseState for fnNumber is returned;
		// orElse builds it on every call.
		return Optional.ofNullable(getInfo()).map(info -> info.getLicenseState(fnNumber)).orElse(new LicenseState(fnNumber));
	}
}
