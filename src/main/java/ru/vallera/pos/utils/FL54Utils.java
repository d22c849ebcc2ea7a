package ru.vallera.pos.utils;

import java.util.ArrayList;
import java.util.List;

import ru.vallera.pos.check.PositionEntity;

/**
 * Receipt rules of the federal law 54-FZ.
 */
public final class FL54Utils {

	private FL54Utils() {
	}

	/**
	 * Merges positions of the same goods at the same price into the first of them (its quantity
	 * grows); deleted and non-collapsible positions stay as they are. Returns the positions left.
	 */
	public static List<PositionEntity> convolutePositions(List<PositionEntity> positions) {
		List<PositionEntity> result = new ArrayList<>();
		for (PositionEntity position : positions) {
			PositionEntity same = null;
			if (position.isCollapsible() && !position.getDeleted()) {
				same = result.stream()
					.filter(r -> r.isCollapsible() && !r.getDeleted() && r.isGoodsEquals(position) && r.isDiscountPriceEquals(position))
					.findFirst().orElse(null);
			}
			if (same != null) {
				same.collapse(position);
			} else {
				result.add(position);
			}
		}
		return result;
	}
}
