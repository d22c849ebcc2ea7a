package ru.vallera.viki.gwt.places.common;

import ru.vallera.viki.gwt.core.client.places.PanicPlaceClient;

/**
 * The panic screen.
 */
public interface PanicPlace extends PanicPlaceManager, PanicPlaceClient {
}
