package ru.vallera.pos.kabinet;

import java.util.List;

/**
 * Minimum retail price tables sent by the cloud hub.
 */
public class MinRetailPriceMeta {

	private List<MinRetailPriceTable> tables;

	public List<MinRetailPriceTable> getTables() {
		return tables;
	}
}
