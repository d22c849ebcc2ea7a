/*
 * Shift report document built on FiscalDocument, with flags for an X report, a Z report or a copy,
 * plus who opened the shift, the document number and the shift number. setZReport and setCashier
 * return this so they can be chained; the other setters return nothing.
 */
package ru.vallera.pos.fiscalprinter;

import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FiscalDocument;

/**
 * An X or Z report of a shift.
 */
public class Report extends FiscalDocument {

	private static final long serialVersionUID = 1L;

	private boolean xReport;
	private boolean zReport;
	private boolean copy;
	private Cashier shiftOpener;
	private Long documentNumber;
	private Long shiftNum;

	public boolean isXReport() {
		return xReport;
	}

	public void setXReport(boolean xReport) {
		this.xReport = xReport;
	}

	public boolean isZReport() {
		return zReport;
	}

	public Report setZReport(boolean zReport) {
		this.zReport = zReport;
		return this;
	}

	/**
	 * Overridden only to narrow the return type to Report, so the call can follow setZReport in a
	 * chain; storing the cashier is left to the parent.
	 */
	@Override
	public Report setCashier(Cashier cashier) {
		super.setCashier(cashier);
		return this;
	}

	public boolean isCopy() {
		return copy;
	}

	public Cashier getShiftOpener() {
		return shiftOpener;
	}

	public void setShiftOpener(Cashier shiftOpener) {
		this.shiftOpener = shiftOpener;
	}

	public Long getDocumentNumber() {
		return documentNumber;
	}

	public void setDocumentNumber(Long documentNumber) {
		this.documentNumber = documentNumber;
	}

	public Long getShiftNum() {
		return shiftNum;
	}

	public void setShiftNum(Long shiftNum) {
		this.shiftNum = shiftNum;
	}
}
