package ru.vallera.pos.fiscalprinter;

/**
 * Told by the fiscal printer module about events the UI shows.
 */
public interface FiscalPrinterListener {

	/**
	 * Documents not yet sent to the OFD were found in the fiscal storage.
	 */
	void onCheckUnsentDocuments();
}
