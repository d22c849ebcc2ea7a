/*
 * Adjusts positions that FL54LoyUtils.isProblematic still flags by moving money between a
 * position's sum and its discounts. For each flagged position, correctPosition compares the stored
 * sum with the sum the currency handler rebuilds from the rounded end price and count. When the
 * sum must grow, the gap is first taken out of rounding-action discounts. Otherwise, or if those
 * discounts are too small, the position's remainder is pushed into its first non-rounding
 * discount. If neither path applies, only the position sum is overwritten and the discounts stay
 * as they were.
 */
package ru.vallera.loyal.calculation;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.check.discount.DiscountBatchEntity;
import ru.vallera.loyal.check.discount.DiscountEntity;
import ru.vallera.loyal.check.discount.DiscountPositionEntity;
import ru.vallera.loyal.crutches.FL54LoyUtils;
import ru.vallera.loyal.interfaces.ILoyTechProcess;
import ru.vallera.loyal.model.ActionSelectCondition;
import ru.vallera.pos.currency.CurrencyHandler;
import ru.vallera.utils.BigDecimalConverter;

public class FL54FinalDiscountTuner implements PurchaseTuner {
	private static final Logger logger = LoggerFactory.getLogger(FL54FinalDiscountTuner.class);

	/**
	 * The two selectors are each other's negation, so no action can pass both.
	 */
	private static final Predicate<AdvertisingActionEntity> ROUNDING_SELECTOR = ActionSelectCondition.makeRoundingActionsSelector();
	private static final Predicate<AdvertisingActionEntity> NON_ROUNDING_SELECTOR = ROUNDING_SELECTOR.negate();

	@Override
	public Purchase tune(ILoyTechProcess techProcess, List<AdvertisingActionEntity> actions, Purchase purchase) {
		CurrencyHandler currencyHandler = techProcess.getProcessingSession().getCurrencyHandler();
		// Positions are edited in place and the same purchase object is returned; positions that
		// are not flagged are left untouched.
		for (Position position : purchase.getPositions()) {
			if (FL54LoyUtils.isProblematic(position, currencyHandler)) {
				correctPosition(position, purchase, actions, currencyHandler);
			}
		}
		return purchase;
	}

	private void correctPosition(Position position, Purchase purchase, List<AdvertisingActionEntity> actions, CurrencyHandler currencyHandler) {
		// The calculated sum comes from rounding the end price for the current sum and count, then
		// turning it back into a position sum. Delta is positive when the stored sum lies below it
		// and negative when it lies above.
		long positionCalculatedSum = currencyHandler.getPositionSum(
				currencyHandler.roundEndPriceForSale(position.getSum(), position.getCount()),
				position.getCount());
		long delta = positionCalculatedSum - position.getSum();
		logger.debug("{} has end sum = {}, but correct sum = {}, delta is {}", position, position.getSum(), positionCalculatedSum, delta);
		DiscountBatchEntity discountBatch = position.getDiscountBatch();
		if (discountBatch != null) {
			try {
				//попытаемся скорректировать округляющие
				if (delta > 0) {
					Set<String> roundingActionGuids = FL54LoyUtils.getActionGuids(actions, ROUNDING_SELECTOR);
					List<DiscountPositionEntity> roundingActions = discountBatch.getDiscounts().stream()
							.filter(d -> (d.getAdvertisingActionGUID() != null && roundingActionGuids.contains(d.getAdvertisingActionGUID())))
							.collect(Collectors.toList());
					if (!roundingActions.isEmpty()) {
						long discountSum = roundingActions.stream().mapToLong(DiscountEntity::getValueCalculated).sum();
						//все хорошо лишь если уменьшенная сумма скидки сама заведомо не уйдет в ноль
						if (discountSum - delta > 0) {
							//видимо, коррекция позиции произошла вообще из-за нее и именно поэтому надо распределить только по ней
							discountBatch.setDiscountValue(discountBatch.getDiscountValue() - delta);
							// Together with the batch change above, the position sum and the
							// purchase discount total move by the same delta, so all three stay
							// consistent.
							position.setSum(position.getSum() + delta);
							purchase.setDiscountValueTotal(purchase.getDiscountValueTotal() - delta);
							// Delta is spent in list order. With delta 3 and rounding discounts of
							// 2 and 5, the first drops to 0 and the second to 4, and the loop
							// stops once delta reaches 0. The check above guarantees the total is
							// large enough.
							for (DiscountPositionEntity discount : roundingActions) {
								long remain = Math.min(delta, discount.getValueCalculated());
								discount.setValueCalculated(discount.getValueCalculated() - remain);
								delta -= remain;
								if (delta == 0) {
									break;
								}
							}
							logger.debug("{} has corrected with decreasing rounding discount, isProblematic = {}",
									position, FL54LoyUtils.isProblematic(position, currencyHandler));
							return;
						}
					}
				}
				//не удалось подкорректировать округляющие скидки, придется взять какую-то другую
				Set<String> nonRoundingActionGuids = FL54LoyUtils.getActionGuids(actions, NON_ROUNDING_SELECTOR);
				// Reached when delta is zero or negative, when no rounding discount matches, or
				// when the rounding discounts cannot absorb delta.
				List<DiscountPositionEntity> nonRoundingActions = discountBatch.getDiscounts().stream()
						.filter(d -> (d.getAdvertisingActionGUID() != null && nonRoundingActionGuids.contains(d.getAdvertisingActionGUID())))
						.collect(Collectors.toList());
				if (!nonRoundingActions.isEmpty()) {
					// calcPrice is the unit price truncated by integer division. Remainder is the
					// amount by which the stored sum exceeds the sum rebuilt from that price. The
					// position sum drops by that amount, while the batch, the first non-rounding
					// discount and the purchase total rise by it.
					long calcPrice = position.getSum() * BigDecimalConverter.getQuantityMultiplier() /
							position.getCount();
					long remainder = position.getSum() - currencyHandler.getPositionSum(calcPrice,
							position.getCount());
					logger.debug("Remainder for price {} is {}", calcPrice, remainder);
					position.setSum(position.getSum() - remainder);
					discountBatch.setDiscountValue(discountBatch.getDiscountValue() + remainder);
					DiscountPositionEntity discountPositionEntity = nonRoundingActions.get(0);
					discountPositionEntity.setValueCalculated(discountPositionEntity.getValueCalculated() + remainder);
					purchase.setDiscountValueTotal(purchase.getDiscountValueTotal() + remainder);
					logger.debug("{} corrected with increasing discount, isProblematic = {}",
							position, FL54LoyUtils.isProblematic(position, currencyHandler));
					return;
				}
			} catch (Exception e) {
				// Any exception falls through to the sum-only fallback below.
				logger.error("Cannot correct position", e);
			}
		}
		logger.warn("Position cannot be corrected using discounts, will correct only sum");
		// Fallback for positions without a discount batch or without matching discounts. The sum
		// is forced to the calculated value, while the discounts and the purchase total keep their
		// values.
		position.setSum(positionCalculatedSum);
	}

}
