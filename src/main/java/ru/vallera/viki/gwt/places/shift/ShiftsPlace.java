package ru.vallera.viki.gwt.places.shift;

import ru.vallera.viki.gwt.core.client.places.ShiftsPlaceClient;

/**
 * The shift screen.
 */
public interface ShiftsPlace extends ShiftsPlaceManager, ShiftsPlaceClient {
}
