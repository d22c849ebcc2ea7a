package ru.vallera.viki.gwt.ui;

import ru.vallera.viki.gwt.places.sale.CommonPurchasePlace;

/**
 * The purchase screen; its mode (sale, refund, defer, packaging...) is the name of the place the
 * browser shows.
 */
class CommonPurchasePlaceImpl implements CommonPurchasePlace {

	private volatile String mode = "sale";

	@Override
	public String getPlaceName() {
		return mode;
	}

	@Override
	public void show(String mode) {
		this.mode = mode;
		show();
	}
}
