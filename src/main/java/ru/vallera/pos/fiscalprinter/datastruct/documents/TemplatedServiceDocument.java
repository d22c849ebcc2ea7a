package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.util.Map;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.templates.parser.Document;

/**
 * A service document printed by its own template from its own values, with the receipt's totals
 * and an optional barcode at the end.
 */
public class TemplatedServiceDocument extends FiscalDocument implements ServiceDocument {

	private static final long serialVersionUID = 1L;

	private final transient Document template;
	private final transient Map<String, Object> dataset;
	private final transient PurchaseEntity purchase;
	private final BarCode barcode;

	public TemplatedServiceDocument(Document template, Map<String, Object> dataset, PurchaseEntity purchase, BarCode barcode) {
		this.template = template;
		this.dataset = dataset;
		this.purchase = purchase;
		this.barcode = barcode;
	}

	public Document getTemplate() {
		return template;
	}

	public Map<String, Object> getDataset() {
		return dataset;
	}

	public PurchaseEntity getPurchase() {
		return purchase;
	}

	public BarCode getBarcode() {
		return barcode;
	}
}
