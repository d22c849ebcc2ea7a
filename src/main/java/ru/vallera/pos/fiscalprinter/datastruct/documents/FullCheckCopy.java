package ru.vallera.pos.fiscalprinter.datastruct.documents;

import ru.vallera.pos.check.PurchaseEntity;

/**
 * A full copy of a receipt printed again, with the total in words.
 */
public class FullCheckCopy extends Check {

	private static final long serialVersionUID = 1L;

	private String currencySum;

	public FullCheckCopy(PurchaseEntity purchase, Cashier cashier) {
		super(purchase, cashier);
	}

	public String getCurrencySum() {
		return currencySum;
	}

	public void setCurrencySum(String currencySum) {
		this.currencySum = currencySum;
	}
}
