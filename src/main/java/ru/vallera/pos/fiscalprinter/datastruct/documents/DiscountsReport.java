package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.util.ArrayList;
import java.util.List;

import ru.vallera.pos.check.PurchaseEntity;

/**
 * The discounts the advertising actions gave on a check: per position and on the whole check.
 */
public class DiscountsReport extends FiscalDocument {

	private final PurchaseEntity purchase;
	private long totalDiscountSum;
	private final List<AdvertisingAction4Purchase> purchaseActions = new ArrayList<>();
	/** every position discount, zero ones too */
	private final List<AdvertisingAction4Position> allPositionActions = new ArrayList<>();
	/** the position discounts with a positive amount */
	private final List<AdvertisingAction4Position> positionActions = new ArrayList<>();

	public DiscountsReport(PurchaseEntity purchase) {
		this.purchase = purchase;
	}

	public long getTotalDiscountSum() {
		return totalDiscountSum;
	}

	public void setTotalDiscountSum(long totalDiscountSum) {
		this.totalDiscountSum = totalDiscountSum;
	}

	public List<AdvertisingAction4Purchase> getPurchaseActions() {
		return purchaseActions;
	}

	public List<AdvertisingAction4Position> getAllPositionActions() {
		return allPositionActions;
	}

	public List<AdvertisingAction4Position> getPositionActions() {
		return positionActions;
	}
}
