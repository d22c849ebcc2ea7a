/*
 * Tile listener: product presses and tile-group changes by posId must be handled; group, clear and
 * empty-tile events default to doing nothing.
 */
package ru.vallera.viki.core.events;

import ru.vallera.viki.gwt.core.client.dto.GroupTile;
import ru.vallera.viki.gwt.core.client.dto.ProductTile;
import ru.vallera.viki.gwt.core.client.dto.Tile;

public interface TileEventListener {
	void productTilePressed(ProductTile tile);
	default void groupTilePressed(GroupTile tile) {}
	default void clearTile(Tile tile) {}
	default void emptyTilePressed(Tile tile) {}
	void onTileGroupChange(Integer posId);
}
