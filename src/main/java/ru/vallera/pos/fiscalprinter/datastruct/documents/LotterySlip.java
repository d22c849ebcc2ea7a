package ru.vallera.pos.fiscalprinter.datastruct.documents;

/**
 * The slip the lottery gave for a ticket sold in the check, printed after the check line by line.
 */
public class LotterySlip extends SimpleServiceDocument {

	private final String printerBIOSVersion;

	public LotterySlip(String slip, String printerBIOSVersion) {
		addTextLines(slip);
		this.printerBIOSVersion = printerBIOSVersion;
	}

	public String getPrinterBIOSVersion() {
		return printerBIOSVersion;
	}
}
