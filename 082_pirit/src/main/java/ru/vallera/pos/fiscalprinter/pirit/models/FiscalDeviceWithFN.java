/*
 * Forwards the unsent-document count, current FN report and document printing to the agent instead
 * of the base class's zero and no-op defaults.
 */
package ru.vallera.pos.fiscalprinter.pirit.models;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;

/**
 Реализация для устройств со встроенным ФН
 */
public class FiscalDeviceWithFN extends AbstractStartPirit {
    
    protected final Logger log = LoggerFactory.getLogger(FiscalDeviceWithFN.class);

    @Override
    public long getUnsentOfdDocumentsCount() throws FiscalPrinterException {
        // Needs setPiritAgent called first, since pa is otherwise null.
        return pa.getUnsentOfdDocumentsCount();
    }

    @Override
    public void printCurrentFNReport(Cashier cashier) throws FiscalPrinterException {
        pa.printCurrentFNReport(cashier);
    }

    @Override
    public void printFNDocument(long docNumber) throws FiscalPrinterException {
        pa.printFNDocument(docNumber);
    }

}
