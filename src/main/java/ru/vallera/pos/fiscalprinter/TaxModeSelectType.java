package ru.vallera.pos.fiscalprinter;

import ru.vallera.viki.lang.V;

/**
 * When the cashier picks the tax system of a receipt.
 */
public enum TaxModeSelectType {
	BEFORE_SUBTOTAL,
	ON_SUBTOTAL;

	public String getDescription() {
		return V.L("TaxModeSelectType." + name());
	}
}
