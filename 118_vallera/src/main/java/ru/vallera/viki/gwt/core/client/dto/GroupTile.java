/*
 * Holds a tile on a grid that carries group data (a TileGroup), with its group, column, row and
 * index kept by BaseTile. It can be built from raw coordinates or copied from another Tile's
 * position. The tile counts as empty when its data has no group id, and reset replaces the data
 * with a new TileGroup.
 */
package ru.vallera.viki.gwt.core.client.dto;

public class GroupTile extends BaseTile<TileGroup> {

    private static final long serialVersionUID = -9120671909391677281L;

    @SuppressWarnings("UnusedDeclaration")
    public GroupTile() {

    }

    public GroupTile(int group, int column, int row, int index, TileGroup tileData) {
        super(group, column, row, index, tileData);
    }

    /**
     * Copies only the four position values from the original tile; its own data is not carried
     * over and is replaced by the given group.
     */
    public GroupTile(Tile original, TileGroup group) {
        this(original.getGroup(), original.getColumn(), original.getRow(), original.getIndex(), group);
    }

    @Override
    public boolean isEmpty() {
        // Relies on the tile data being non-null, which reset and the constructors with data
        // provide.
        return getTileData().getGroupId() == null;
    }

    @Override
    public void reset() {
        tileData = new TileGroup();
    }

    @Override
    public String toString() {
        return "GroupTile{" +
                "group=" + getGroup() +
                ", index=" + getIndex() +
                ", column=" + getColumn() +
                ", row=" + getRow() +
                ", tileData=" + getTileData() +
                '}';
    }

}
