package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of the payment dialog: the caption (text), the purchase sum, and the banknotes offered as
 * quick sums.
 */
public class PaymentDialogInfo extends TextInfo {

	private String purchaseSum;
	private int[] notes;

	@Override
	public PaymentDialogInfo setText(String text) {
		super.setText(text);
		return this;
	}

	public String getPurchaseSum() {
		return purchaseSum;
	}

	public PaymentDialogInfo setPurchaseSum(String purchaseSum) {
		this.purchaseSum = purchaseSum;
		return this;
	}

	public int[] getNotes() {
		return notes;
	}

	public PaymentDialogInfo setNotes(int[] notes) {
		this.notes = notes;
		return this;
	}
}
