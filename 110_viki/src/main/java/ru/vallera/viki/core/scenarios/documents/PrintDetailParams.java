/*
 * Bundles what is needed to print document details: the purchase, the document types that may be
 * chosen, an optional document number, and an optional mode to return to.
 */
package ru.vallera.viki.core.scenarios.documents;

import java.util.Collection;

import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.touch.scenarios.shifts.PrintDocumentType;

public class PrintDetailParams {
	private final PurchaseEntity purchase;
	private final Collection<PrintDocumentType> availableDocs;
	private final DocumentNumber documentNumber;
	private final ModeScenario returnMode;

	/**
	 * Leaves returnMode and documentNumber null, so callers of getReturnScenario and
	 * getDocumentNumber must handle null.
	 */
	public PrintDetailParams(PurchaseEntity purchase, Collection<PrintDocumentType> availableDocs) {
		this(null, purchase, null, availableDocs);
	}

	/**
	 * The return mode comes first here, but the document number comes third, before the list of
	 * document types.
	 */
	public PrintDetailParams(ModeScenario returnMode, PurchaseEntity purchase, DocumentNumber documentNumber, Collection<PrintDocumentType> availableDocs) {
		this.returnMode = returnMode;
		this.purchase = purchase;
		this.availableDocs = availableDocs;
		this.documentNumber = documentNumber;
	}

	public PurchaseEntity getPurchase() {
		return purchase;
	}

	public Collection<PrintDocumentType> getAvailableDocs() {
		return availableDocs;
	}

	public DocumentNumber getDocumentNumber() {
		return documentNumber;
	}

	/**
	 * Returns the returnMode field, which holds a ModeScenario.
	 */
	public ModeScenario getReturnScenario() {
		return returnMode;
	}
}
