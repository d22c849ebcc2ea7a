package ru.vallera.viki.gwt.places.sale;

import ru.vallera.viki.gwt.places.DefaultPlaceManager;

/**
 * The purchase screen, shown in one of its modes (sale, refund, defer...).
 */
public interface CommonPurchasePlaceManager extends DefaultPlaceManager {

	/**
	 * Shows the purchase screen in the given mode.
	 */
	void show(String mode);
}
