/*
 * Holds per-model behaviour for a Pirit fiscal printer. Subclasses override the hooks, while the
 * defaults either forward to the shared PiritAgent or do nothing. The agent must be injected with
 * setPiritAgent before any forwarding method is called, because pa starts null and a call would
 * throw NullPointerException. The model stays UNKNOWN until setModel replaces it.
 */
package ru.vallera.pos.fiscalprinter.pirit.models;

import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.pirit.PiritAgent;
import ru.vallera.pos.fiscalprinter.pirit.PiritModel;

public abstract class AbstractStartPirit {

	/** Экземпляр {@link PiritAgent} */
	PiritAgent pa;
	
	/** Модель ККТ */
	private PiritModel piritModel = PiritModel.UNKNOWN;
	
	public void setPiritAgent(PiritAgent piritAgent) {
		this.pa = piritAgent;
	}

	/**
	 * Returns the agent's shift number whatever the flag says, the same value as the no-argument
	 * overload.
	 */
	public long getShiftNumber(boolean isShiftOpened) throws FiscalPrinterException {
		return pa.getShiftNumber();
	}

    public long getShiftNumber() throws FiscalPrinterException {
        return pa.getShiftNumber();
    }

    public void afterZReport() throws FiscalPrinterException {}

	public long getLastFiscalDocumentNumber() throws FiscalPrinterException {
		return pa.getLastFiscalDocumentNumber();
	}
	
	public boolean hasEklz() {
		return false;
	}

	public void initFpCounters() {
	}
	
    public void setModel(PiritModel piritModel) {
    	this.piritModel = piritModel;
    }

    public PiritModel getPiritModel() {
    	return piritModel;
    }
    
	public void openShiftInFN(Cashier cashier) throws FiscalPrinterException {
		pa.openShiftInFN(cashier);
	}

    /**
     * Zero by default, so models without this counter report nothing pending; FiscalDeviceWithFN
     * forwards to the agent instead.
     */
    public long getUnsentOfdDocumentsCount() throws FiscalPrinterException {
        return 0;
    }

    public void printCurrentFNReport(Cashier cashier) throws FiscalPrinterException {
    }

    public void printFNDocument(long docNumber) throws FiscalPrinterException {
    }
}
