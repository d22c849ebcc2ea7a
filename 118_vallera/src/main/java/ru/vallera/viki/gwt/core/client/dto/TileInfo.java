/*
 * Wraps one Tile as an Info; the no-argument constructor leaves tile null.
 */
package ru.vallera.viki.gwt.core.client.dto;

public class TileInfo extends Info {

	private Tile tile;

	public TileInfo(Tile tile) {
		this.tile = tile;
	}

	public TileInfo() {}

	public Tile getTile() {
		return tile;
	}

	@Override
	public String toString() {
		return "TileInfo{" +
				"tile=" + tile +
				'}';
	}
}
