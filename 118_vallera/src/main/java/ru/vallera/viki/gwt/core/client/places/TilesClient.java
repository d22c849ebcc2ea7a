/*
 * Client side of the tile grid: it fires tile click, clear and long-press events, returns the
 * tiles as an UpdateTilesTask and replaces one group's tiles by id.
 */
package ru.vallera.viki.gwt.core.client.places;

import java.util.List;

import ru.vallera.viki.gwt.core.client.commons.HasEventSourceClient;
import ru.vallera.viki.gwt.core.client.dto.Tile;
import ru.vallera.viki.gwt.core.client.eventsources.TilesEventSource;
import ru.vallera.viki.gwt.core.client.tasks.UpdateTilesTask;

public interface TilesClient extends HasEventSourceClient<TilesEventSource>{
	
	public void fireTileClickEvent(Tile tile);
	public void fireTileClearEvent(Tile tile);
	public void fireLongPress();
	public UpdateTilesTask getTiles();
	public void updateTilesGroup(int tilesGroupId, List<Tile> tiles);
}
