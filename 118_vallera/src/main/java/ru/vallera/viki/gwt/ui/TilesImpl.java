/*
 * Passes tile data and events between the client and callers. Initial tiles are stored in an
 * awaiter and read back through getTiles. Later changes to one tile, one group or the whole layout
 * are wrapped in update tasks and sent to the event source. Clicks, clears and long presses from
 * the client go to the listeners set by the setters.
 */
package ru.vallera.viki.gwt.ui;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import ru.vallera.viki.executors.VikiValueAwaiter;
import ru.vallera.viki.gwt.core.client.dto.Tile;
import ru.vallera.viki.gwt.core.client.dto.TileInfo;
import ru.vallera.viki.gwt.core.client.dto.TilesGroupInfo;
import ru.vallera.viki.gwt.core.client.dto.TilesInfo;
import ru.vallera.viki.gwt.core.client.eventsources.TilesEventSource;
import ru.vallera.viki.gwt.core.client.tasks.UpdateTileTask;
import ru.vallera.viki.gwt.core.client.tasks.UpdateTilesGroupTask;
import ru.vallera.viki.gwt.core.client.tasks.UpdateTilesTask;
import ru.vallera.viki.gwt.main.HasEventSourceClientImpl;
import ru.vallera.viki.gwt.places.sale.Tiles;

class TilesImpl extends HasEventSourceClientImpl<TilesEventSource> implements Tiles {

	/**
	 * Filled when setInitialTiles runs; getTiles reads it through waitFor.
	 */
	private final VikiValueAwaiter<UpdateTilesTask> tilesAwaiter;

	private Consumer<Tile> tileEventListener;
	private Consumer<Tile> tileClearListener;

	private Runnable longPressHandler;

	TilesImpl() {
		this.tilesAwaiter = new VikiValueAwaiter<>("tilesAwaiter");
	}

	public void fireTileClickEvent(Tile tile) {
		tileEventListener.accept(tile);
	}

	public void fireTileClearEvent(Tile tile) {
		tileClearListener.accept(tile);
	}

	/**
	 * A long press with no handler set is ignored.
	 */
	public void fireLongPress() {
		if (longPressHandler != null) {
			longPressHandler.run();
		}
	}

	@Override
	public void setTileEventListener(Consumer<Tile> listener) {
		this.tileEventListener = listener;
	}

	@Override
	public void setTileClearListener(Consumer<Tile> listener) {
		this.tileClearListener = listener;
	}

	@Override
	public void setLongPressHandler(Runnable longPressHandler) {
		this.longPressHandler = longPressHandler;
	}

	/**
	 * The tiles map is keyed by integer, and tilesPerGroup is passed along unchanged in the
	 * TilesInfo.
	 */
	@Override
	public void setInitialTiles(Map<Integer, List<Tile>> initialTiles, int tilesPerGroup) {
		tilesAwaiter.set(new UpdateTilesTask(new TilesInfo(initialTiles, tilesPerGroup)));
	}

	public UpdateTilesTask getTiles() {
		return tilesAwaiter.waitFor();
	}

	/**
	 * Sends only this one tile, wrapped in a TileInfo, rather than the full layout.
	 */
	@Override
	public void updateTile(Tile tile) {
		UpdateTileTask event = new UpdateTileTask();
		event.setInfo(new TileInfo(tile));
		getEventSourceSync().updateTile(event);
	}

	@Override
	public void updateTilesGroup(int groupId, List<Tile> tiles) {
		UpdateTilesGroupTask event = new UpdateTilesGroupTask();
		TilesGroupInfo info = new TilesGroupInfo(groupId, tiles);
		event.setInfo(info);

		getEventSourceSync().updateTilesGroup(event);
	}

	/**
	 * Builds a task and sends it straight to the event source without touching the awaiter, so
	 * getTiles still returns the initial task.
	 */
	@Override
	public void updateTiles(Map<Integer, List<Tile>> initialTiles, int tilesPerGroup) {
		UpdateTilesTask event = new UpdateTilesTask();
		event.setInfo(new TilesInfo(initialTiles, tilesPerGroup));
		getEventSourceSync().updateTiles(event);
	}

}
