/*
 * Chooses the dynamic strategy when there are exactly two rows and at least one has a percent, and
 * the static strategy otherwise, including for null rows.
 */
package ru.garveza.setv6.discounts.plugins;

import java.util.Collection;

class GenerateSetsStrategyFactory {

	static GenerateSetsStrategy getStrategy(Collection<Row> rows) {
		if (isDiscountOnSecondPosition(rows)) {
			return new GenerateDynamicSets();
		} else {
			return new GenerateStaticSets();
		}
	}

	private static boolean isDiscountOnSecondPosition(Collection<Row> rows) {
		if (rows == null || rows.size() != 2) {
			return false;
		}
		for (Row r: rows) {
			if (r.getPercent() != null) {
				return true;
			}
		}
		return false;
	}

}
