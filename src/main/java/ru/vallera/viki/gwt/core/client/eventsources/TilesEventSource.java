package ru.vallera.viki.gwt.core.client.eventsources;

import ru.vallera.viki.gwt.core.client.tasks.UpdateTileTask;
import ru.vallera.viki.gwt.core.client.tasks.UpdateTilesGroupTask;
import ru.vallera.viki.gwt.core.client.tasks.UpdateTilesTask;

/**
 * What the tiles of the sale screen send to the browser.
 */
public interface TilesEventSource extends EventSource {

	void updateTile(UpdateTileTask task);

	void updateTilesGroup(UpdateTilesGroupTask task);

	void updateTiles(UpdateTilesTask task);
}
