package ru.vallera.viki.core.scenarios.catalog;

import ru.vallera.viki.catalog.tiles.TileType;

/**
 * The kind of tile chosen, and the group name entered for a group tile.
 */
public class SelectTileTypeResult {
	private final TileType tileType;
	private final String groupName;

	public SelectTileTypeResult(TileType tileType, String groupName) {
		this.tileType = tileType;
		this.groupName = groupName;
	}

	public TileType getTileType() {
		return tileType;
	}

	public String getGroupName() {
		return groupName;
	}
}
