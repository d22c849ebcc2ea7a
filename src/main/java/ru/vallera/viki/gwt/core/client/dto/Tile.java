package ru.vallera.viki.gwt.core.client.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A tile of the sale screen: its place (tile group, column, row, index) and what it holds.
 */
public interface Tile extends IsSerializable {

	int getGroup();

	int getColumn();

	int getRow();

	void setColumn(int column);

	void setRow(int row);

	int getIndex();

	TileData getTileData();

	boolean isEmpty();

	default boolean notEmpty() {
		return !isEmpty();
	}

	/**
	 * Drops what the tile holds.
	 */
	void reset();
}
