/*
 * Stores a tile's group, column, row, index and data for the Tile interface. Column and row have
 * setters, so a tile can be moved. Group and index keep their constructor values.
 */
package ru.vallera.viki.gwt.core.client.dto;

/**
 * Tile holding data of type T. It is empty while it holds no data or the shared empty data.
 */
public abstract class BaseTile<T extends TileData> implements Tile {

	private int group;
	private int column;
	private int row;
	private int index;
	protected T tileData;

	protected BaseTile() {
	}

	protected BaseTile(int group, int column, int row, int index, T tileData) {
		this.group = group;
		this.column = column;
		this.row = row;
		this.index = index;
		this.tileData = tileData;
	}

	@Override
	public int getGroup() {
		return group;
	}

	@Override
	public int getColumn() {
		return column;
	}

	@Override
	public int getRow() {
		return row;
	}

	@Override
	public void setColumn(int column) {
		this.column = column;
	}

	@Override
	public void setRow(int row) {
		this.row = row;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public T getTileData() {
		return tileData;
	}

	@Override
	public boolean isEmpty() {
		// This is a reference comparison, so only the shared EMPTY_TILE instance counts as empty,
		// and an equal but separate data object does not.
		return tileData == null || tileData == TileData.EMPTY_TILE;
	}
}
