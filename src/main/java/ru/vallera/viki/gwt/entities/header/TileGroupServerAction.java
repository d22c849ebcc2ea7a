/*
 * Header tab action that carries a catalog tile group. The tab info and the enabled flag go to the
 * base with null as the third argument, and getGroup returns the group unchanged.
 */
package ru.vallera.viki.gwt.entities.header;

import ru.vallera.viki.catalog.tiles.CatalogTileGroup;
import ru.vallera.viki.gwt.core.client.dto.header.HeaderToolInfo;

/**
 * Header tab that opens a tile group.
 */
public class TileGroupServerAction extends HeaderToolServerAction {

	private final CatalogTileGroup group;

	public TileGroupServerAction(HeaderToolInfo info, boolean enabled, CatalogTileGroup group) {
		super(info, enabled, null);
		this.group = group;
	}

	public CatalogTileGroup getGroup() {
		return group;
	}
}
