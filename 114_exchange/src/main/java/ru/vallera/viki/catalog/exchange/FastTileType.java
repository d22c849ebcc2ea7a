/*
 * Tells a node apart as a group of child tiles or a product tile.
 */
package ru.vallera.viki.catalog.exchange;

public enum FastTileType {
    GROUP,
    PRODUCT
}
