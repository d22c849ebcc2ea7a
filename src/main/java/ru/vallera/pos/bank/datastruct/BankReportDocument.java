package ru.vallera.pos.bank.datastruct;

import java.util.List;

import ru.vallera.pos.fiscalprinter.datastruct.documents.FiscalDocument;

/**
 * One bank slip (daily log or service operation report) to print line by line.
 */
public class BankReportDocument extends FiscalDocument {

	private final List<String> slip;

	public BankReportDocument(List<String> slip) {
		this.slip = slip;
	}

	public List<String> getSlip() {
		return slip;
	}
}
