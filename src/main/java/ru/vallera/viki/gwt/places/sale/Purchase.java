package ru.vallera.viki.gwt.places.sale;

import ru.vallera.viki.gwt.core.client.commons.HasEventSourceClient;
import ru.vallera.viki.gwt.core.client.eventsources.PurchaseEventSource;
import ru.vallera.viki.gwt.core.client.places.PurchaseClient;

/**
 * The purchase of the sale screen.
 */
public interface Purchase extends PurchaseManager, PurchaseClient, HasEventSourceClient<PurchaseEventSource> {
}
