package ru.vallera.viki.catalog.tiles;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.lang.V;

/**
 * A tab of quick tiles (order numbers 0-4) or a group of tiles inside a tab (order number = group id):
 * a grid of rows x columns cells. The summarize-mode tab holds no tiles.
 */
public class CatalogTileGroup {

	private final int orderNumber;
	private final boolean summarizeMode;
	private final int columns;
	private final List<CatalogTile> tiles = new ArrayList<>();
	private String name;

	public CatalogTileGroup(boolean summarizeMode) {
		this.orderNumber = -1;
		this.summarizeMode = summarizeMode;
		this.columns = 0;
	}

	public CatalogTileGroup(int orderNumber, int rows, int columns) {
		this.orderNumber = orderNumber;
		this.summarizeMode = false;
		this.columns = columns;
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				tiles.add(new CatalogTile(orderNumber, row, column));
			}
		}
	}

	public int getOrderNumber() {
		return orderNumber;
	}

	public String getName() {
		return name;
	}

	public CatalogTileGroup setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * The name, or a default one for a tab without a name.
	 */
	public String getDisplayName() {
		if (summarizeMode) {
			return V.L("Catalog.Tiles.SummarizeTab");
		}
		return StringUtils.isNotEmpty(name) ? name : V.L("Catalog.Tiles.Tab", orderNumber + 1);
	}

	public boolean isSummarizeMode() {
		return summarizeMode;
	}

	public boolean notSummarizeMode() {
		return !summarizeMode;
	}

	/**
	 * Cells in row-major order.
	 */
	public List<CatalogTile> getTiles() {
		return tiles;
	}

	public CatalogTile getTile(int row, int column) {
		return tiles.get(row * columns + column);
	}

	public void setTile(CatalogTile tile) {
		tiles.set(tile.getRowIndex() * columns + tile.getColumnIndex(), tile);
	}
}
