package ru.vallera.viki.gwt.places.sale;

import ru.vallera.viki.gwt.core.client.places.CommonPurchasePlaceClient;

/**
 * The purchase screen.
 */
public interface CommonPurchasePlace extends CommonPurchasePlaceManager, CommonPurchasePlaceClient {
}
