package ru.vallera.pos.settings.packaging;

/**
 * Labels printed on the receipt (fiscal) printer of the cash; it has no system print service.
 */
public class ReceiptPrinter extends DefaultPrintService {
	public ReceiptPrinter() {
		super(null);
	}

	@Override
	public String getName() {
		return "Чековый принтер";
	}

	@Override
	public boolean isDPLPrinter() {
		return false;
	}
}
