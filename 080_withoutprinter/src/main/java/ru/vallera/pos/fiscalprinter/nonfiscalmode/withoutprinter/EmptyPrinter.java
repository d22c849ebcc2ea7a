/*
 * A ReceiptPrinter that produces no output. Calls to open, close, print, set the font, cut or open
 * the drawer return without effect, so receipt code can run with no device attached. Queries give
 * fixed answers: 40 characters per row, a closed drawer, normal status and no barcode support.
 */
package ru.vallera.pos.fiscalprinter.nonfiscalmode.withoutprinter;

import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.nonfiscalmode.ReceiptPrinter;

public class EmptyPrinter implements ReceiptPrinter {

	private static final int MAX_CHAR_ROW = 40;
	
	@Override
	public void openDocument()
	{
	}

	@Override
	public void closeDocument()
	{
	}

	@Override
	public void printLine(String data) throws FiscalPrinterException
	{
	}

	@Override
	public int getMaxCharRow(Font font)
	{
		// The font argument is ignored, so lines are laid out 40 characters wide whatever font is
		// passed.
		return MAX_CHAR_ROW;
	}

	@Override
	public void printBarcode(BarCode barCode) throws FiscalPrinterException
	{
	}

	@Override
	public void setFont(Font font) throws FiscalPrinterException
	{
	}

	@Override
	public void openCashDrawer() throws FiscalPrinterException
	{
	}

	@Override
	public boolean isCashDrawerOpen() throws FiscalPrinterException
	{
		// Always reports closed, which matches openCashDrawer doing nothing.
		return false;
	}

	@Override
	public void skipAndCut() throws FiscalPrinterException
	{
	}

	@Override
	public StatusFP getStatus() throws FiscalPrinterException
	{
		return StatusFP.normalStatus();
	}

	@Override
	public boolean isBarCodeSupported() {
		// Reports no barcode support, yet printBarcode still accepts calls and ignores them.
		return false;
	}

}
