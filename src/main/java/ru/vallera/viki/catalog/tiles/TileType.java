package ru.vallera.viki.catalog.tiles;

/**
 * What a cell of the quick tiles grid holds.
 */
public enum TileType {
	EMPTY, PRODUCT, GROUP
}
