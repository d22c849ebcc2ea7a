/*
 * Carries one group of tiles under an integer group id, as an Info; toString prints only the id,
 * not the tiles.
 */
package ru.vallera.viki.gwt.core.client.dto;

import java.util.List;

public class TilesGroupInfo extends Info {

    private int groupId;
    private List<Tile> tiles;

    public TilesGroupInfo() {
    }

    public TilesGroupInfo(int groupId, List<Tile> tiles) {
        this.groupId = groupId;
        this.tiles = tiles;
    }

    public int getGroupId() {
        return groupId;
    }

    public List<Tile> getTiles() {
        return tiles;
    }

    @Override
    public String toString() {
        return "TilesGroupInfo{" +
                "groupId=" + groupId +
                '}';
    }
}
