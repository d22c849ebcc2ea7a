/*
 * Carries tiles split into lists by integer key, together with a per-group count passed to the
 * constructor. The no-argument constructor leaves the map null and the count 0.
 */
package ru.vallera.viki.gwt.core.client.dto;

import java.util.List;
import java.util.Map;

public class TilesInfo extends Info {

    private Map<Integer, List<Tile>> tileList;
    private int tilePerGroup;

    public TilesInfo() {
    }

    public TilesInfo(Map<Integer, List<Tile>> tileList, int tilesPerGroup) {
        this.tileList = tileList;
        this.tilePerGroup = tilesPerGroup;
    }

    public Map<Integer, List<Tile>> getTileList() {
        return tileList;
    }

    @Override
    public String toString() {
        return "TilesInfo{" +
                "tileList=" + tileList +
                '}';
    }

    public int getTilePerGroup() {
        return tilePerGroup;
    }
}
