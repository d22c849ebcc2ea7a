/*
 * Implements ReceiptPrinter so that every output call is accepted and discarded: the document,
 * line, barcode, font, drawer and cut methods have empty bodies and throw nothing. Query methods
 * return fixed answers (a 40-character row, no barcode support, a closed drawer and a normal
 * status), so callers carry on as if a working printer were attached.
 */
package ru.vallera.pos.fiscalprinter.nonfiscalmode.withoutprinter;

import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.nonfiscalmode.ReceiptPrinter;

/**
 * Пустой принтер, который ничего не делает - для режима без принтера
 */
public class EmptyPrinter implements ReceiptPrinter {

	private static final int MAX_CHAR_ROW = 40;
	
	@Override
	public void openDocument() {

	}

	@Override
	public void closeDocument() {

	}

	@Override
	public void printLine(String text) throws FiscalPrinterException {
		
	}

	@Override
	public int getMaxCharRow(Font font) {
		// Every font, including null, gets the same width, because the argument is ignored.
		return MAX_CHAR_ROW;
	}

	@Override
	public void printBarcode(BarCode barCode) throws FiscalPrinterException {

	}

	@Override
	public boolean isBarCodeSupported() {
		return false;
	}

	@Override
	public void setFont(Font font) throws FiscalPrinterException {

	}

	@Override
	public void openCashDrawer() throws FiscalPrinterException {

	}

	@Override
	public boolean isCashDrawerOpen() throws FiscalPrinterException {
		return false;
	}

	@Override
	public void skipAndCut() throws FiscalPrinterException {

	}

	@Override
	public StatusFP getStatus() throws FiscalPrinterException {
		return StatusFP.normalStatus();
	}

}
