package ru.vallera.loyal.calculation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.check.discount.DiscountBatchEntity;
import ru.vallera.loyal.check.discount.DiscountPositionEntity;
import ru.vallera.loyal.check.discount.DiscountPurchaseEntity;
import ru.vallera.loyal.crutches.FL54LoyUtils;
import ru.vallera.loyal.interfaces.ILoyTechProcess;
import ru.vallera.loyal.model.LoyMetrics;
import ru.vallera.pos.currency.CurrencyHandler;

/**
 * Calculation of discount values (kopecks) from what the actions give, and their limits.
 */
class DiscountCalculationUtils {

	private DiscountCalculationUtils() {
	}

	/**
	 * Full sum of the position before discounts.
	 */
	private static long fullSum(Position position, CurrencyHandler currencyHandler) {
		return currencyHandler.round(1D * position.getCost() * position.getCount() / LoyMetrics.COUNT_PRECISION);
	}

	/**
	 * The discount in kopecks the position discount gives on its count of the position's goods: a
	 * percent (hundredths) of their cost, a sum, or the difference to a fixed price. Never more than
	 * the position's full sum.
	 */
	static long calcDiscountValue(DiscountPositionEntity discount, Position position, CurrencyHandler currencyHandler) {
		if (discount.getType() == null) {
			return discount.getValueCalculated() == null ? 0L : discount.getValueCalculated();
		}
		long value = discount.getValue() == null ? 0L : discount.getValue();
		long count = discount.getCount() == null ? position.getCount() : Math.min(discount.getCount(), position.getCount());
		long result;
		switch (discount.getType()) {
			case PERCENT:
				result = currencyHandler.round(1D * position.getCost() * count / LoyMetrics.COUNT_PRECISION * value / LoyMetrics.PERCENT_PRECISION);
				break;
			case PRICE:
				result = currencyHandler.round(1D * Math.max(0L, position.getCost() - value) * count / LoyMetrics.COUNT_PRECISION);
				break;
			case ROUND:
				result = discount.getValueCalculated() == null ? 0L : discount.getValueCalculated();
				break;
			default:
				result = value;
				break;
		}
		return Math.max(0L, Math.min(result, fullSum(position, currencyHandler)));
	}

	/**
	 * Puts a copy of the discount on the position with the value it still may give (the position's
	 * sum less positionDiscount, already given).
	 *
	 * @return the position's discount with this one
	 */
	static long addPosDiscount(Position position, DiscountPositionEntity discount, long positionDiscount, CurrencyHandler currencyHandler) {
		long value = Math.min(calcDiscountValue(discount, position, currencyHandler), fullSum(position, currencyHandler) - positionDiscount);
		value = Math.max(0L, value);
		DiscountPositionEntity copy = discount.cloneLight();
		copy.setValueCalculated(value);
		position.addPositionDiscount(copy);
		position.getDiscountBatch().setDiscountValue(positionDiscount + value);
		return positionDiscount + value;
	}

	/**
	 * As addPosDiscount, but a discount that gives nothing more is not put.
	 */
	static long putPositionDiscount(Position position, DiscountPositionEntity discount, long positionDiscount, CurrencyHandler currencyHandler) {
		long value = Math.min(calcDiscountValue(discount, position, currencyHandler), fullSum(position, currencyHandler) - positionDiscount);
		if (value <= 0L) {
			return positionDiscount;
		}
		return addPosDiscount(position, discount, positionDiscount, currencyHandler);
	}

	/**
	 * Puts a copy of the purchase discount on the purchase with the value it gives on what is left
	 * of the check sum after positionDiscounts and purchaseDiscount: a sum, a percent (hundredths)
	 * or the rounding down to a multiple of the value.
	 *
	 * @return the purchase discount with this one
	 */
	static long addPurchaseDiscount(Purchase purchase, DiscountPurchaseEntity discount, long positionDiscounts, long purchaseDiscount,
			CurrencyHandler currencyHandler) {
		long checkSum = purchase.getCheckSum() == null ? 0L : purchase.getCheckSum();
		long rest = Math.max(0L, checkSum - positionDiscounts - purchaseDiscount);
		long value = discount.getValue() == null ? 0L : discount.getValue();
		long result;
		switch (discount.getType() == null ? ru.vallera.loyal.check.discount.DiscountType.SUM : discount.getType()) {
			case PERCENT:
				result = currencyHandler.round(1D * (checkSum - positionDiscounts) * value / LoyMetrics.PERCENT_PRECISION);
				break;
			case ROUND:
				result = value > 0L ? rest % value : 0L;
				break;
			default:
				result = value;
				break;
		}
		result = Math.max(0L, Math.min(result, rest));
		DiscountPurchaseEntity copy = discount.clone();
		copy.setValueCalculated(result);
		purchase.addPurchaseDiscount(copy);
		return purchaseDiscount + result;
	}

	/**
	 * Copies the discounts of the calculated copy onto the purchase (positions matched by id/number).
	 */
	static void applyDiscount(Purchase original, Purchase calculated, CurrencyHandler currencyHandler) {
		for (Position position : original.getPositions()) {
			Position source = calculated.getPositionById(position.getId(), position.getNumber());
			if (source == null || source.getDiscountBatch() == null) {
				continue;
			}
			for (DiscountPositionEntity discount : source.getDiscountBatch().getDiscounts()) {
				position.addPositionDiscount(discount, true);
			}
			editDiscountValueInPosition(position);
		}
		if (calculated.getDiscounts() != null) {
			for (DiscountPurchaseEntity discount : calculated.getDiscounts()) {
				original.addPurchaseDiscount(discount.clone());
			}
		}
		original.getAppliedActionsInfo().addAll(calculated.getAppliedActionsInfo());
	}

	/**
	 * Sets the discount of the position (and of its batch) to the sum of its discounts.
	 */
	static void editDiscountValueInPosition(Position position) {
		long value = 0L;
		if (position.getDiscountBatch() != null) {
			for (DiscountPositionEntity discount : position.getDiscountBatch().getDiscounts()) {
				value += discount.getValueCalculated() == null ? 0L : discount.getValueCalculated();
			}
			position.getDiscountBatch().setDiscountValue(value);
		}
		position.setDiscountValue(value);
	}

	/**
	 * Totals of the purchase: the positions' discounts, the purchase discounts and all together.
	 */
	static void calcDiscountValue(Purchase purchase, ILoyTechProcess techProcess) {
		long positionsDiscount = 0L;
		for (Position position : purchase.getPositions()) {
			editDiscountValueInPosition(position);
			positionsDiscount += position.getDiscountValue();
		}
		long purchaseDiscount = 0L;
		if (purchase.getDiscounts() != null) {
			for (DiscountPurchaseEntity discount : purchase.getDiscounts()) {
				purchaseDiscount += discount.getValueCalculated() == null ? 0L : discount.getValueCalculated();
			}
		}
		purchase.setDiscountValue(purchaseDiscount);
		purchase.setDiscountValueTotal(positionsDiscount + purchaseDiscount);
	}

	/**
	 * The discount the position still may get under the sale restrictions of its goods (0 when
	 * none).
	 */
	static long getPositionAvailableDiscount(Position position, ILoyTechProcess techProcess, DiscountPositionEntity discount) {
		CurrencyHandler currencyHandler = techProcess.getProcessingSession().getCurrencyHandler();
		long given = 0L;
		if (position.getDiscountBatch() != null) {
			for (DiscountPositionEntity d : position.getDiscountBatch().getDiscounts()) {
				given += d.getValueCalculated() == null ? 0L : d.getValueCalculated();
			}
		}
		return Math.max(0L, fullSum(position, currencyHandler) - given - minSum(position, techProcess, currencyHandler));
	}

	private static long minSum(Position position, ILoyTechProcess techProcess, CurrencyHandler currencyHandler) {
		long minPrice = FL54LoyUtils.getMinPrice(position, currencyHandler, techProcess, new java.util.Date());
		return minPrice <= 0L ? 0L : currencyHandler.getPositionSum(minPrice, position.getCount());
	}

	/**
	 * The discount each discountable position with a positive sum may still get, by its index among
	 * such positions: its sum less its discount and, unless ignoreRestrictions, its restricted
	 * minimal sum.
	 */
	static Map<Integer, Long> getDiscountCeilings(Purchase purchase, ILoyTechProcess techProcess, boolean ignoreRestrictions) {
		CurrencyHandler currencyHandler = techProcess.getProcessingSession().getCurrencyHandler();
		Map<Integer, Long> result = new HashMap<>();
		int i = 0;
		for (Position position : purchase.getPositions()) {
			if (position == null || !position.isDiscountable() || position.getSum() <= 0L) {
				continue;
			}
			long ceiling = fullSum(position, currencyHandler) - position.getDiscountValue();
			if (!ignoreRestrictions) {
				ceiling -= minSum(position, techProcess, currencyHandler);
			}
			result.put(i++, Math.max(0L, ceiling));
		}
		return result;
	}

	/**
	 * Cuts the discounts of each position whose action uses restrictions down to what the sale
	 * restrictions of its goods allow (last discounts first).
	 */
	static void applyMaxPercentDiscountRestriction(Purchase purchase, ILoyTechProcess techProcess) {
		CurrencyHandler currencyHandler = techProcess.getProcessingSession().getCurrencyHandler();
		for (Position position : purchase.getPositions()) {
			DiscountBatchEntity batch = position.getDiscountBatch();
			if (batch == null || batch.getDiscounts().isEmpty()) {
				continue;
			}
			long excess = position.getDiscountValue() - (fullSum(position, currencyHandler) - minSum(position, techProcess, currencyHandler));
			List<DiscountPositionEntity> discounts = new ArrayList<>(batch.getDiscounts());
			for (int i = discounts.size() - 1; i >= 0 && excess > 0L; i--) {
				DiscountPositionEntity discount = discounts.get(i);
				AdvertisingActionEntity action = techProcess.getAdvertisingAction(discount.getAdvertisingActionGUID());
				if (action != null && Boolean.FALSE.equals(action.getUseRestrictions()) || discount.getValueCalculated() == null) {
					continue;
				}
				long cut = Math.min(excess, discount.getValueCalculated());
				discount.setValueCalculated(discount.getValueCalculated() - cut);
				excess -= cut;
			}
			editDiscountValueInPosition(position);
		}
		calcDiscountValue(purchase, techProcess);
	}

	static long getMaxPositionId(Purchase purchase) {
		long result = 0L;
		for (Position position : purchase.getPositions()) {
			if (position.getId() != null && position.getId() > result) {
				result = position.getId();
			}
		}
		return result;
	}

	/**
	 * Splits quantity off the position into a new position (id newId) without discounts; the
	 * position keeps the rest and its discounts.
	 *
	 * @return the new position
	 */
	static Position splitPosition(Position position, long quantity, CurrencyHandler currencyHandler, long newId) {
		Position result = position.cloneWithDisc();
		result.setId(newId);
		result.setParentId(position.getId());
		result.setDiscountBatch(null);
		result.setDiscountValue(0L);
		result.setCount(quantity);
		result.setSum(currencyHandler.getPositionSum(position.getCost(), quantity));
		position.setCount(position.getCount() - quantity);
		position.setSum(position.getSum() - result.getSum());
		return result;
	}
}
