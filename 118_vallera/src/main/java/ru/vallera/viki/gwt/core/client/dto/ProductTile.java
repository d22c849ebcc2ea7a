/*
 * Holds a tile on a grid that carries product data (a TileProduct), with its group, column, row
 * and index kept by BaseTile. It can be built from raw coordinates or copied from another Tile's
 * position. Unlike GroupTile, it does not override isEmpty.
 */
package ru.vallera.viki.gwt.core.client.dto;

public class ProductTile extends BaseTile<TileProduct> {

    private static final long serialVersionUID = -6022035793091169249L;

    @SuppressWarnings("UnusedDeclaration")
    public ProductTile() {

    }

    public ProductTile(int group, int column, int row, int index, TileProduct tile) {
        super(group, column, row, index, tile);
    }

    public ProductTile(Tile original, TileProduct product) {
        // Copies only the four position values from the original tile and pairs them with the
        // given product.
        this(original.getGroup(), original.getColumn(), original.getRow(), original.getIndex(), product);
    }

    @Override
    public void reset() {
        // A new TileProduct replaces the old data object instead of clearing it in place, so any
        // code still holding the previous object keeps its values.
        tileData = new TileProduct();
    }

    @Override
    public String toString() {
        return "ProductTile{" +
                "group=" + getGroup() +
                ", index=" + getIndex() +
                ", column=" + getColumn() +
                ", row=" + getRow() +
                ", tileData=" + getTileData() +
                '}';
    }
}
