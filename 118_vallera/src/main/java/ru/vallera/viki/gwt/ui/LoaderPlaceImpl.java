/*
 * Loader place named "loader". A bare duration is wrapped into LoaderInfo and LoaderEntity, and
 * each entity is handed to the GraveDigger with showWith as the callback that displays it.
 */
package ru.vallera.viki.gwt.ui;

import ru.vallera.viki.gwt.core.client.dto.LoaderInfo;
import ru.vallera.viki.gwt.core.client.eventsources.LoaderEventSource;
import ru.vallera.viki.gwt.entities.GraveDigger;
import ru.vallera.viki.gwt.entities.loader.LoaderEntity;
import ru.vallera.viki.gwt.main.HasEventSourceClientImpl;
import ru.vallera.viki.gwt.places.loader.LoaderPlace;

class LoaderPlaceImpl extends HasEventSourceClientImpl<LoaderEventSource> implements LoaderPlace {

	private GraveDigger graveDigger = new GraveDigger();

	@Override
	public String getPlaceName() {
		return "loader";
	}

	@Override
	public void showLoader(long duration) {
		showLoader(new LoaderEntity(new LoaderInfo(duration)));
	}

	@Override
	public void showLoader(LoaderEntity entity) {
		graveDigger.entityBorned(entity, this::showWith);
	}

}
