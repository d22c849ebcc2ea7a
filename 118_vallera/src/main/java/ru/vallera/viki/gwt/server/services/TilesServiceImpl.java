/*
 * Links the tile screen to the client obtained through GwtUIClient::getFastTilesClient. Tile
 * clicks, tile clears and long presses are forwarded to getClientSync(), and getTiles reads the
 * client's current UpdateTilesTask. Updates for a single tile, a tile group or the full set leave
 * through sendEvent as separate task types.
 */
package ru.vallera.viki.gwt.server.services;

import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.core.client.dto.Tile;
import ru.vallera.viki.gwt.core.client.eventsources.TilesEventSource;
import ru.vallera.viki.gwt.core.client.places.TilesClient;
import ru.vallera.viki.gwt.core.client.tasks.UpdateTileTask;
import ru.vallera.viki.gwt.core.client.tasks.UpdateTilesGroupTask;
import ru.vallera.viki.gwt.core.client.tasks.UpdateTilesTask;
import ru.vallera.viki.gwt.server.rpc.TilesService;

public class TilesServiceImpl extends EventSourceService<TilesClient, TilesEventSource> implements TilesService, TilesEventSource {
	public TilesServiceImpl() {
		super(GwtUIClient::getFastTilesClient);
	}

	@Override
	public void fireTileClickEvent(final Tile tile) {
		// The Tile object is passed as received; the client decides what a click on it means.
		getClientSync().fireTileClickEvent(tile);
	}

	@Override
	public void fireLongPress() {
		// Unlike clicks and clears, a long press carries no tile.
		getClientSync().fireLongPress();
	}

	@Override
	public void fireTileClearEvent(final Tile tile) {
		getClientSync().fireTileClearEvent(tile);
	}

	@Override
	public UpdateTilesTask getTiles() {
		// Returns the client's current tile set as an UpdateTilesTask, the same type that
		// updateTiles sends.
		return getClientSync().getTiles();
	}

	public void updateTile(final UpdateTileTask event) {
		sendEvent(event);
	}

	public void updateTilesGroup(final UpdateTilesGroupTask event) {
		sendEvent(event);
	}

	public void updateTiles(final UpdateTilesTask event) {
		sendEvent(event);
	}

	@Override
	protected TilesEventSource getInvoker() {
		return this;
	}
}
