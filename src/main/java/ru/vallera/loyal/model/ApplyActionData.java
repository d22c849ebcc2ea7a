package ru.vallera.loyal.model;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.loyal.check.Purchase;

/**
 * An action and the copy of the purchase with the discounts it gave.
 */
public class ApplyActionData {

	private final AdvertisingActionEntity action;
	private final Purchase purchase;

	public ApplyActionData(AdvertisingActionEntity action, Purchase purchase) {
		this.action = action;
		this.purchase = purchase;
	}

	public AdvertisingActionEntity getAction() {
		return action;
	}

	public Purchase getPurchase() {
		return purchase;
	}

	@Override
	public String toString() {
		return "ApplyActionData[" + (action == null ? null : action.getGuid()) + "]";
	}
}
