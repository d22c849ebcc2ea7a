/*
 * A placeholder tile whose data is the shared TileData.EMPTY_TILE marker, set by the full
 * constructor and put back by reset instead of null.
 */
package ru.vallera.viki.gwt.core.client.dto;

/**
 * A free place of the tile grid.
 */
public class EmptyTile extends BaseTile<TileData> {

	public EmptyTile() {
	}

	public EmptyTile(int group, int column, int row, int index) {
		super(group, column, row, index, TileData.EMPTY_TILE);
	}

	@Override
	public void reset() {
		tileData = TileData.EMPTY_TILE;
	}

	@Override
	public String toString() {
		return "EmptyTile{group=" + getGroup() + ", index=" + getIndex() + ", column=" + getColumn() + ", row=" + getRow() + '}';
	}
}
