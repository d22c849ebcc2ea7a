package ru.vallera.loyal.calculation;

import java.util.HashSet;
import java.util.Set;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.check.discount.DiscountPositionEntity;
import ru.vallera.loyal.check.discount.DiscountPurchaseEntity;
import ru.vallera.pos.currency.CurrencyHandler;

/**
 * Operations on the purchase of the loyalty calculation.
 */
public class PurchaseUtils {

	private PurchaseUtils() {
	}

	/**
	 * Removes every discount of the purchase and of its positions.
	 */
	public static void removeAllDiscounts(Purchase purchase) {
		if (purchase == null) {
			return;
		}
		purchase.setDiscounts(null);
		purchase.getAppliedActionsInfo().clear();
		purchase.setDiscountValue(0L);
		purchase.setDiscountValueTotal(0L);
		for (Position position : purchase.getPositions()) {
			position.setDiscountBatch(null);
			position.setDiscountValue(0L);
		}
	}

	/**
	 * Removes the discounts that give nothing, and the discounts of positions that take none.
	 */
	public static void removeEmptyDiscounts(Purchase purchase) {
		if (purchase.getDiscounts() != null) {
			purchase.getDiscounts().removeIf(d -> d.getValueCalculated() == null || d.getValueCalculated() <= 0L);
		}
		for (Position position : purchase.getPositions()) {
			if (position.getDiscountBatch() != null) {
				position.getDiscountBatch().getDiscounts().removeIf(d -> d.getValueCalculated() == null || d.getValueCalculated() <= 0L);
				if (position.getDiscountBatch().getDiscounts().isEmpty()) {
					position.setDiscountBatch(null);
				}
			}
		}
	}

	/**
	 * Removes the discounts of positions that are not discountable or whose goods take no discounts.
	 */
	public static void removeUndiscountableDiscounts(Purchase purchase) {
		for (Position position : purchase.getPositions()) {
			if (!position.isDiscountable() || (position.getGoods() != null && position.getGoods().getProductType() != null
					&& !position.getGoods().getProductType().isDiscountApplicable())) {
				position.setDiscountBatch(null);
				position.setDiscountValue(0L);
			}
		}
	}

	public static Set<String> getManualActionsGuids(Purchase purchase) {
		return purchase.getManualActionGuids();
	}

	/**
	 * Guids of the actions that gave a discount to the purchase or to its positions.
	 */
	public static Set<String> getAppliedActionsGuids(Purchase purchase) {
		Set<String> result = new HashSet<>();
		if (purchase.getDiscounts() != null) {
			for (DiscountPurchaseEntity discount : purchase.getDiscounts()) {
				result.add(discount.getAdvertisingActionGUID());
			}
		}
		for (Position position : purchase.getPositions()) {
			if (position.getDiscountBatch() != null) {
				for (DiscountPositionEntity discount : position.getDiscountBatch().getDiscounts()) {
					result.add(discount.getAdvertisingActionGUID());
				}
			}
		}
		return result;
	}

	/**
	 * A copy of the purchase without discounts, for the actions to be tried on.
	 */
	public static Purchase getCloneCollapsedPurchase(Purchase purchase) {
		Purchase result = purchase.clone();
		removeAllDiscounts(result);
		return result;
	}

	/**
	 * A copy of the purchase with its discounts, for the action to put its discounts on.
	 */
	public static Purchase getClonePurchase(Purchase purchase, AdvertisingActionEntity action) {
		return purchase.clone();
	}

	/**
	 * Quantity of the position no discount covers yet.
	 */
	public static long getPositionFreeDiscountsCount(Position position) {
		long result = position.getCount();
		if (position.getDiscountBatch() != null) {
			for (DiscountPositionEntity discount : position.getDiscountBatch().getDiscounts()) {
				result -= discount.getCount() == null ? 0L : discount.getCount();
			}
		}
		return Math.max(0L, result);
	}

	/**
	 * Sets each position's sum to its full sum less its discount.
	 */
	public static void calcPositionSumsByDiscounts(Purchase purchase, CurrencyHandler currencyHandler) {
		for (Position position : purchase.getPositions()) {
			DiscountCalculationUtils.editDiscountValueInPosition(position);
			position.setSum(currencyHandler.getPositionSum(position.getCost(), position.getCount()) - position.getDiscountValue());
		}
	}

	public static String toString(Purchase purchase, CurrencyHandler currencyHandler) {
		return purchase == null ? "null" : purchase.toStringDetailed();
	}
}
