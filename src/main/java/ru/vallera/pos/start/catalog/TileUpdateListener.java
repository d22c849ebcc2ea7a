package ru.vallera.pos.start.catalog;

import java.util.Set;

import ru.vallera.pos.kabinet.KabinetProductMeta;

/**
 * Told by the catalog service when goods shown on tiles change.
 */
public interface TileUpdateListener {

	void notifyUpsert(KabinetProductMeta productMeta);

	/**
	 * @param items item codes of the deleted goods
	 */
	void notifyDelete(Set<String> items);
}
