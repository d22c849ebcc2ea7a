package ru.vallera.viki.touch.scenarios.shifts;

import ru.vallera.viki.lang.V;

/**
 * Documents the cashier may reprint from the shift screen; listed in this order, a disabled one is shown greyed.
 */
public enum PrintDocumentType {
	LAST_SHIFT("PrintCopy.LastShift"),
	LAST_PURCHASE_COPY("PrintCopy.LastPurchaseCopy"),
	PURCHASE_COPY("PrintCopy.PurchaseCopy"),
	RECEIPT("PrintCopy.Receipt"),
	REFUND("PrintCopy.Refund");

	private final String titleKey;
	private volatile boolean enabled = true;

	PrintDocumentType(String titleKey) {
		this.titleKey = titleKey;
	}

	public String getTitle() {
		return V.L(titleKey);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
