package ru.vallera.viki.gwt.core.client.dto;

/**
 * Tile data of a tile that opens a tile group: the group's id (null while none).
 */
public class TileGroup extends TileData {

	private Integer groupId;

	public Integer getGroupId() {
		return groupId;
	}

	public TileGroup setGroupId(Integer groupId) {
		this.groupId = groupId;
		return this;
	}

	@Override
	public String toString() {
		return "TileGroup{groupId=" + groupId + ", name='" + getName() + "'}";
	}
}
