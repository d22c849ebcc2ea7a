/*
 * Adapts a fiscal printer to the cash drawer interface by forwarding status checks and open
 * commands to the printer given at construction.
 */
package ru.vallera.pos.cashdrawer.viafiscalprinter;

import ru.vallera.pos.cashdrawer.CashDrawer;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;

/**
 * Драйвер для работы с денежным ящиком, работающим и обслуживаемым через фискальный принтер.
 */
public class ServiceImpl implements CashDrawer {

	private FiscalPrinter fiscalPrinter;

	public ServiceImpl(FiscalPrinter fp) {
		fiscalPrinter = fp;
	}

	@Override
	public boolean isOpenDrawer() {
		// With no printer, the drawer is reported as closed.
		if (fiscalPrinter == null) {
            return false;
        }
        try {
            return fiscalPrinter.isMoneyDrawerOpen();
        } catch (FiscalPrinterException e) {
            // A printer error is reported as a closed drawer, so callers see the same result as
            // for a closed drawer.
            return false;
        }
	}

	@Override
	public void openDrawer() {
		if (fiscalPrinter == null) {
            return;
        }
        try {
            fiscalPrinter.openMoneyDrawer();
        } catch (FiscalPrinterException e) {
        	// A printer error ends the call quietly, so the caller sees no difference from a
        	// successful open.
        	return;
        }
	}

}
