/*
 * Replaces each position flagged by FL54LoyUtils.isProblematic with two or more positions whose
 * quantities add up to the original count. splitPosition carves off the quantity given by the
 * remainder of sum times the quantity multiplier divided by count. splitDiscounts then divides
 * every discount by quantity. Next the two sums are balanced, first by shifting discount through
 * increaseDiscount and then by moving any leftover directly between the sums. Parts still flagged
 * are split again recursively, and tune links each piece that got a new id to its source through
 * parentId.
 */
package ru.vallera.loyal.calculation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.check.discount.DiscountBatchEntity;
import ru.vallera.loyal.check.discount.DiscountPositionEntity;
import ru.vallera.loyal.check.discount.DiscountType;
import ru.vallera.loyal.crutches.FL54LoyUtils;
import ru.vallera.loyal.interfaces.ILoyTechProcess;
import ru.vallera.pos.currency.CurrencyHandler;
import ru.vallera.utils.BigDecimalConverter;

public class FL54SplitPositionsTuner implements PurchaseTuner {
	private final Logger logger = LoggerFactory.getLogger(FL54SplitPositionsTuner.class);

	@Override
	public Purchase tune(ILoyTechProcess techProcess, List<AdvertisingActionEntity> actions, Purchase purchase) {
		CurrencyHandler currencyHandler = techProcess.getProcessingSession().getCurrencyHandler();
		// Only the currency handler is needed; this tuner does not use the action list.
		return tune(currencyHandler, purchase);
	}

	/**
	 * Builds a new position list and installs it on the purchase, so order is kept and each
	 * flagged position is replaced in place by its pieces.
	 */
	public Purchase tune(CurrencyHandler currencyHandler, Purchase purchase) {
		List<Position> positions = new ArrayList<>();
		for (Position pos : purchase.getPositions()) {
			if (FL54LoyUtils.isProblematic(pos, currencyHandler)) {
				logger.warn("{} is problematic according to FL54, try to split it", pos);
				// New ids are counted from the highest position id in the purchase at the moment
				// of this call.
				splitPosition(currencyHandler, pos, DiscountCalculationUtils.getMaxPositionId(purchase))
						.forEach(p -> {
							// A piece that kept the source's id gets no parent link to itself.
							if (!Objects.equals(pos.getId(), p.getId())) {
								p.setParentId(pos.getId());
							}
							positions.add(p);
						});
			} else {
				positions.add(pos);
			}
		}
		purchase.setPositions(positions);
		return purchase;
	}

	/**
	 * maxId is the highest id already taken, and new pieces get ids above it. On a zero remainder,
	 * or on any exception, the position comes back unchanged as a single-element list.
	 */
	private List<Position> splitPosition(CurrencyHandler currencyHandler, Position position, long maxId) {
		long originalQuantity = position.getCount();
		// Example with multiplier 1000: sum 1000 and count 3000 give 1000000 % 3000 = 1000 to
		// split off and 2000 left.
		long goodQuantityToSplitOff = position.getSum() * BigDecimalConverter.getQuantityMultiplier()
				% originalQuantity;
		long quantityLeft = originalQuantity - goodQuantityToSplitOff;
		// оба значения должны быть ненулевыми, одно из них - не целое
		if (goodQuantityToSplitOff == 0 || goodQuantityToSplitOff >= originalQuantity) {
			// A zero remainder means the sum divides evenly by the count, so there is nothing to
			// split off.
			logger.warn("Unable to distribute discount: to-split-off-count [{}] vs original-count [{}]",
					goodQuantityToSplitOff, originalQuantity);
			return Collections.singletonList(position);
		}
		try {
			Position cloned = position.cloneWithDisc();  // Остаток приладим здесь
			Position newPosition = cloned.cloneWithDisc();  // Не нужно, но так проще
			newPosition.setNumber(cloned.getNumber());  // Тоже не ахти
			newPosition.setCount(goodQuantityToSplitOff);
			cloned.setCount(quantityLeft);

			// Discounts are split before the sums are set, because splitDiscounts rebuilds both
			// sums from cost minus the new discount values; the lines below then overwrite them.
			splitDiscounts(currencyHandler, cloned, newPosition, originalQuantity, goodQuantityToSplitOff,
					quantityLeft);

			// The split-off part is priced at the original unit price rounded up. cloned takes the
			// rest, so the two sums still add up to the original sum.
			long newPositionProjectedEndPrice =
					currencyHandler.roundUp(1. * position.getSum()
							* BigDecimalConverter.getQuantityMultiplier() / originalQuantity);
			newPosition.setSum(
					currencyHandler.getPositionSum(newPositionProjectedEndPrice, newPosition.getCount()));
			cloned.setSum(position.getSum() - newPosition.getSum());
			if (FL54LoyUtils.isProblematic(cloned, currencyHandler)
					|| FL54LoyUtils.isProblematic(newPosition, currencyHandler)) {
				// Пытаемся увести сумму, если это возможно

				// Фактически реализуем подбор СУММЫ под нашу цену за единицу и количество позиции
				long clonedProjectedSum = currencyHandler.getPositionSum(cloned.getEndPrice(currencyHandler),
						cloned.getCount());
				// discountsToAdd is how far cloned's sum lies from the sum its own end price
				// implies. increaseDiscount moves up to that much discount between the parts, with
				// cloned as its first argument.
				long discountsToAdd = cloned.getSum() - clonedProjectedSum;
				increaseDiscount(cloned, newPosition, discountsToAdd);
				// Whatever increaseDiscount could not cover is moved directly between the two
				// sums, but only while newPosition's sum stays above zero. The combined sum is
				// unchanged either way.
				long delta = cloned.getSum() - clonedProjectedSum;
				if (delta > 0 && newPosition.getSum() - delta > 0) {
					newPosition.setSum(newPosition.getSum() - delta);
					cloned.setSum(cloned.getSum() + delta);
				} else if (delta < 0 && newPosition.getSum() + delta > 0) {
					newPosition.setSum(newPosition.getSum() + delta);
					cloned.setSum(cloned.getSum() - delta);
				}
			}
			List<Position> result = new ArrayList<>();
			// A cloned part that is still flagged is split again with ids counted from maxId + 1.
			// maxId is then advanced by the number of pieces from cloned, and the result becomes
			// newPosition's id.
			if (FL54LoyUtils.isProblematic(cloned, currencyHandler)) {
				result.addAll(splitPosition(currencyHandler, cloned, maxId + 1));
			} else {
				result.add(cloned);
			}
			maxId += result.size();
			newPosition.setId(maxId);
			if (FL54LoyUtils.isProblematic(newPosition, currencyHandler)) {
				result.addAll(splitPosition(currencyHandler, newPosition, maxId));
			} else {
				result.add(newPosition);
			}
			// The logged sum and count deltas against the original are both 0 when the split
			// conserved them.
			logger.debug("{} has splitted into\n{\n\t{},\n\t{}\n}, sum delta = {}, count delta = {}, position is {}, new position is {}",
					position,
					cloned,
					newPosition,
					position.getSum() - cloned.getSum() - newPosition.getSum(),
					position.getCount() - cloned.getCount() - newPosition.getCount(),
					BooleanUtils.toString(FL54LoyUtils.isProblematic(cloned, currencyHandler), "isProblematic",
							"valid"),
					BooleanUtils.toString(FL54LoyUtils.isProblematic(newPosition, currencyHandler), "isProblematic",
							"valid"));
			return result;
		} catch (Exception e) {
			logger.error("Cannot correct position", e);
			return Collections.singletonList(position);
		}
	}

	/**
	 * Moves discount between two positions that share actions, keeping each discount pair, both
	 * batch totals and both sums in step. A positive amount raises the first argument's discounts
	 * and lowers its sum, taking from the matching discount on the second; a negative amount does
	 * the reverse. Each step is capped by the discount being drained, so part of the amount can
	 * stay unmoved.
	 */
	private void increaseDiscount(Position newPosition, Position position, long discountsToAdd) {
		if (newPosition == null
				|| newPosition.getDiscountBatch() == null
				|| position == null
				|| position.getDiscountBatch() == null) {
			return;
		}
		long left = discountsToAdd;
		if (left == 0) {
			return;
		}
		for (DiscountPositionEntity dpe : newPosition.getDiscountBatch().getDiscounts()) {
			if (dpe == null
					|| dpe.getAdvertisingActionGUID() == null
					|| dpe.getValueCalculated() == null) {
				continue;
			}
			// The counterpart is matched by action GUID and card number; discounts with no match
			// or no calculated value are skipped.
			DiscountPositionEntity counterpart = FL54LoyUtils.getDiscount(position,
					dpe.getAdvertisingActionGUID(), dpe.getCardNumber());
			if (counterpart == null) {
				continue;
			}
			if (counterpart.getValueCalculated() == null) {
				continue;
			}
			if (left < 0) {
				// Уменьшаем скидку
				long toReduce = Math.min(Math.abs(left), dpe.getValueCalculated());
				dpe.setValueCalculated(dpe.getValueCalculated() - toReduce);
				counterpart.setValueCalculated(counterpart.getValueCalculated() + toReduce);
				left += toReduce;
				newPosition.getDiscountBatch()
						.setDiscountValue(newPosition.getDiscountBatch().getDiscountValue() - toReduce);
				newPosition.setSum(newPosition.getSum() + toReduce);
				position.getDiscountBatch()
						.setDiscountValue(position.getDiscountBatch().getDiscountValue() + toReduce);
				position.setSum(position.getSum() - toReduce);
			} else {
				// Увеличиваем скидку
				long toIncrease = Math.min(left, counterpart.getValueCalculated());
				dpe.setValueCalculated(dpe.getValueCalculated() + toIncrease);
				counterpart.setValueCalculated(counterpart.getValueCalculated() - toIncrease);
				left -= toIncrease;
				newPosition.getDiscountBatch()
						.setDiscountValue(newPosition.getDiscountBatch().getDiscountValue() + toIncrease);
				newPosition.setSum(newPosition.getSum() - toIncrease);
				position.getDiscountBatch()
						.setDiscountValue(position.getDiscountBatch().getDiscountValue() - toIncrease);
				position.setSum(position.getSum() + toIncrease);
			}
			if (left == 0) {
				break;
			}
		}
	}

	/**
	 * position keeps quantityLeft and newPosition gets goodQuantityToSplitOff. Each discount is
	 * cloned and its calculated value divided between the two by quantity.
	 */
	private void splitDiscounts(CurrencyHandler currencyHandler, Position position, Position newPosition,
			long originalQuantity, long goodQuantityToSplitOff, long quantityLeft) {
		if (position.getDiscountBatch() == null) {
			return;
		}
		List<DiscountPositionEntity> allDiscounts = position.getDiscountBatch().getDiscounts();
		// Dropping the batch and re-adding each discount through addPositionDiscount rebuilds the
		// batch that the loop below reads.
		position.setDiscountBatch(null);
		for (DiscountPositionEntity dpe : allDiscounts) {
			position.addPositionDiscount(dpe, true);
		}
		newPosition.setDiscountBatch(new DiscountBatchEntity());
		for (DiscountPositionEntity dpe : position.getDiscountBatch().getDiscounts()) {
			if (dpe == null) {
				continue;
			}
			DiscountPositionEntity splitDiscount = dpe.cloneLight();
			dpe.setCount(quantityLeft);
			splitDiscount.setCount(goodQuantityToSplitOff);
			// Example: value 100 with 2000 left of 3000 gives position the handler's rounding of
			// 66.67. The clone takes the difference, so the two always add up to 100.
			Long originalValueCalculated = dpe.getValueCalculated();
			dpe.setValueCalculated(originalValueCalculated == null ? null
					: currencyHandler.round((1. * originalValueCalculated * quantityLeft) / originalQuantity));
			splitDiscount.setValueCalculated(originalValueCalculated == null ? null
					: originalValueCalculated - dpe.getValueCalculated());
			newPosition.getDiscountBatch().getDiscounts().add(splitDiscount);
			splitDiscount.setDiscountBatch(newPosition.getDiscountBatch());
			//тип скидки теперь - сумма
			dpe.setType(DiscountType.SUM);
			// Both halves become fixed-sum discounts equal to their calculated share, and a null
			// share becomes 0.
			dpe.setValue((dpe.getValueCalculated() == null) ? 0 : dpe.getValueCalculated());
			splitDiscount.setType(DiscountType.SUM);
			splitDiscount.setValue((splitDiscount.getValueCalculated() == null) ? 0 :
					splitDiscount.getValueCalculated());
		}
		//пересчитываем общую скидку по позиции
		DiscountCalculationUtils.editDiscountValueInPosition(position);
		DiscountCalculationUtils.editDiscountValueInPosition(newPosition);
		//теперь округляем сумму позиций до копеек
		position.setSum((currencyHandler.getPositionSum(position.getCost(), position.getCount()) -
				position.getDiscountValue()));
		// Each sum is rebuilt as the handler's position sum for cost and count, minus the discount
		// value just recomputed.
		newPosition.setSum((currencyHandler.getPositionSum(newPosition.getCost(),
				newPosition.getCount()) - newPosition.getDiscountValue()));
	}
}
