package ru.vallera.viki.gwt.core.client.places;

/**
 * What the browser sends to the purchase screen (nothing beyond its parts).
 */
public interface CommonPurchasePlaceClient {
}
