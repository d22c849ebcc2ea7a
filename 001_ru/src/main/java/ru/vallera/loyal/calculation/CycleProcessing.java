/*
 * Calculates advertising actions on a purchase in stages. First all actions that are not
 * works-any-time are calculated together through DirectProcessing. Then each works-any-time action
 * is calculated alone, in priority order, on a discount-free copy of the purchase as accumulated
 * so far, and its discounts, applied actions and results are merged back, splitting original
 * positions where the calculation split them. Finally empty discounts are removed, position sums
 * are recalculated and, when the fiscal printer firmware can split positions, the purchase is
 * passed to the FL54 tuner; the printer bean is looked up once and cached in a static field.
 */
package ru.vallera.loyal.calculation;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.check.discount.AdvertisingActionResultEntity;
import ru.vallera.loyal.check.discount.AppliedActionInfo;
import ru.vallera.loyal.check.discount.DiscountBatchEntity;
import ru.vallera.loyal.check.discount.DiscountPositionEntity;
import ru.vallera.loyal.check.discount.DiscountPurchaseEntity;
import ru.vallera.loyal.interfaces.ILoyTechProcess;
import ru.vallera.loyal.model.ActionSelectCondition;
import ru.vallera.pos.currency.CurrencyHandler;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.viki.dependencies.VikiBundleManager;

/**
 * Цикл обработки - фасад
 */
class CycleProcessing {

	private static final Logger log = LoggerFactory.getLogger(CycleProcessing.class);
	/**
	 * Shared by all calls and used only at the very end of calculate.
	 */
	private static final PurchaseTuner purchaseTuner = new FL54Tuner();
	/**
	 * Filled lazily by getFiscalPrinter and reused afterwards.
	 */
	private static FiscalPrinter fiscalPrinter;

	/**
	 * Null positions and positions without an id sort after all others; the rest ascend by id.
	 */
	private static final Comparator<Position> BY_ID_COMPARATOR = (o1, o2) -> {
		if (o1 == null || o1.getId() == null) {
			return 1;
		} else if (o2 == null || o2.getId() == null) {
			return -1;
		} else {
			return Long.compare(o1.getId(), o2.getId());
		}
	};

	/**
	 * Готовит копию чека для очередного расчета:
	 * 1) Обнулить все скидки от рассчитанного варианта чека, чтобы они не участвовали в расчетах на следующих итерациях
	 * 2) Обнулить все поля типа discountValue; в позициях со скидками поле BatchEntity = null,
	 * поле cost - кэшировать в originalCost и пересчитать по сумме позиции.
	 * @return копия чека без скидок
	 */
	private static Purchase splitPurchase(Purchase originalPurchase, CurrencyHandler currencyHandler) {
		// The reset below is done on the copy; results calculated on it are later merged back into
		// originalPurchase by mergePurchase.
		Purchase result = originalPurchase.clone();

		// Обнулить все скидки от рассчитанного варианта чека, чтобы они не участвовали в расчетах на следующих итерациях
		result.setAppliedActionsInfo(null);
		result.setDiscounts(null);

		// Обнулить все поля типа discountValue в позициях
		result.setCheckSum(result.getCheckSum() - result.getDiscountValueTotal());
		result.setDiscountValue(0);
		result.setDiscountValueTotal(0);
		for (Position position : result.getPositions()) {
			if (position.getDiscountBatch() != null) {
				position.setOriginalCost(position.getCost());
				// With a zero or negative count no per-unit price can be derived, so the cost is
				// left unchanged and only an error is logged.
				if (position.getCount() <= 0) {
					log.error("splitPurchase: good [position: {}] quantity is non-positive [{}]!", position,
							position.getCount());
				} else {
					// The new unit cost is the position's discounted sum divided over its count,
					// rounded by the currency handler's sale-price rule.
					position.setCost(currencyHandler.roundEndPriceForSale(position.getSum(), position.getCount()));
				}
				// The batch is dropped only after the cost has been cached, so later steps treat
				// the position as undiscounted.
				position.setDiscountBatch(null);
			}
		}
		return result;
	}

	/**
	 * Устанавливает соответствие между оригинальными позициями чека до применения акций и новыми позициями
	 */
	private static Map<Position, List<Position>> getOriginalToCalculatedPositionsMapping(Purchase originalPurchase,
			Purchase calculatedPurchase) {
		// Every non-null original position gets a list, even if no calculated position ends up
		// mapped to it.
		Map<Position, List<Position>> result = new HashMap<>();
		for (Position pos : originalPurchase.getPositions()) {
			if (pos != null) {
				result.put(pos, new LinkedList<>());
			} else {
				log.error("getOriginalToCalculatedPositionsMapping: NULL was detected in the list of original positions!");
			}
		}

		// Lookup by id; original positions without an id can never be matched.
		Map<Long, Position> originalPositionIds = new HashMap<>();
		for (Position pos : originalPurchase.getPositions()) {
			if (pos == null || pos.getId() == null) {
				log.error("getOriginalToCalculatedPositionsMapping: Illegal position was detected in the list of original positions!");
			} else {
				originalPositionIds.put(pos.getId(), pos);
			}
		}

		// Child id to parent id for calculated positions, used to walk back through positions that
		// were split more than once.
		Map<Long, Long> calculatedPositionsParents = new HashMap<>();
		for (Position pos : calculatedPurchase.getPositions()) {
			if (pos == null || pos.getId() == null) {
				log.error("getOriginalToCalculatedPositionsMapping: Illegal position was detected in the list of calculated positions!");
			} else {
				calculatedPositionsParents.put(pos.getId(), pos.getParentId());
			}
		}

		for (Position pos : calculatedPurchase.getPositions()) {
			if (pos == null || pos.getId() == null) {
				continue;
			}
			// Same id as an original position: the calculated position is that original itself.
			if (originalPositionIds.containsKey(pos.getId())) {
				result.get(originalPositionIds.get(pos.getId())).add(pos);
				continue;
			}
			// позиции нет в исходном чеке - ищем ее предка среди исходных позиций по цепочке parentId
			Long parentId = pos.getParentId();
			// Walks up the parent chain until an original id is reached; for example calculated 12
			// with parent 11, whose parent is original 5, maps to 5. The walk ends at null when a
			// parent is absent from the calculated purchase.
			while (parentId != null && !originalPositionIds.containsKey(parentId)) {
				parentId = calculatedPositionsParents.get(parentId);
			}
			if (parentId != null) {
				result.get(originalPositionIds.get(parentId)).add(pos);
			} else {
				log.error("getOriginalToCalculatedPositionsMapping: original position of {} was NOT FOUND!", pos);
			}
		}
		return result;
	}

	/**
	 * Moves a calculated position's discount batch onto another position: the batch's discount
	 * value is added to the destination batch, each position discount is added, and the
	 * destination sum is lowered by that value.
	 */
	private static void dumpDiscounts(Position source, Position destination) {
		if (source == null || destination == null) {
			return;
		}
		if (source.getDiscountBatch() == null || source.getDiscountBatch().getDiscounts().isEmpty()) {
			return;
		}
		if (destination.getDiscountBatch() == null) {
			destination.setDiscountBatch(new DiscountBatchEntity());
		}
		long calculatedDiscountValue = source.getDiscountBatch().getDiscountValue();
		// A zero or negative value leaves the destination batch total unchanged.
		if (source.getDiscountBatch().getDiscountValue() > 0) {
			destination.getDiscountBatch()
					.setDiscountValue(destination.getDiscountBatch().getDiscountValue() + calculatedDiscountValue);
		}
		for (DiscountPositionEntity discount : source.getDiscountBatch().getDiscounts()) {
			destination.addPositionDiscount(discount, true);
		}
		destination.setSum(destination.getSum() - calculatedDiscountValue);
	}

	/**
	 * Сливает посчитанный чек с исходным чеком с применением сплита позиций. Забираются скидки на позиции и на чек,
	 * примененные акции и результаты рекламных акций
	 *
	 * @param originalPurchase   - исходный чек
	 * @param calculatedPurchase - рассчитанный чек, используется как вспомогательный
	 * @return - разделенный на позиции чек с перенесенными скидками
	 */
	private static Purchase mergePurchase(Purchase originalPurchase, Purchase calculatedPurchase,
			CurrencyHandler currencyHandler) {
		// New ids start one past the highest original id and rise by one for each split, so they
		// don't clash with existing positions.
		long maxId = DiscountCalculationUtils.getMaxPositionId(originalPurchase) + 1;

		Map<Position, List<Position>> originalToNewPositionsMappings = getOriginalToCalculatedPositionsMapping(originalPurchase,
				calculatedPurchase);
		Collection<Position> positionsToAdd = new LinkedList<>();
		for (Position pos : originalPurchase.getPositions()) {
			List<Position> calculatedPositions = originalToNewPositionsMappings.get(pos);
			if (calculatedPositions == null || calculatedPositions.isEmpty()) {
				continue;
			}
			// One calculated position: its discounts go straight onto the original.
			if (calculatedPositions.size() == 1) {
				dumpDiscounts(calculatedPositions.get(0), pos);
			} else { // по итогам расчета позиция раздвоилась! Сделаем на это позиции с примененными акциями!
				// After sorting, the calculated position with the lowest id puts its discounts on
				// the original position itself, and each later one on the position split off in
				// the step before.
				calculatedPositions.sort(BY_ID_COMPARATOR);

				Position posToAddDiscounts = pos;
				for (int i = 0; i < calculatedPositions.size(); i++) {
					dumpDiscounts(calculatedPositions.get(i), posToAddDiscounts);
					if (i < calculatedPositions.size() - 1) {
						// splitPosition receives the quantity beyond calculated position i's
						// count; for example, original count 5 whose first calculated position has
						// count 2 passes 3, and the returned position then takes the next
						// calculated position's discounts.
						long goodQuantityToSplitOff = posToAddDiscounts.getCount() - calculatedPositions.get(i).getCount();
						posToAddDiscounts = DiscountCalculationUtils
								.splitPosition(posToAddDiscounts, goodQuantityToSplitOff, currencyHandler, maxId++);
						// New positions are collected and appended after the loop, so the list
						// being iterated is not modified while it is iterated.
						positionsToAdd.add(posToAddDiscounts);
					}
				}
			}
		}
		originalPurchase.getPositions().addAll(positionsToAdd);

		// Скидка на уровне чека
		if (calculatedPurchase.getDiscounts() != null) {
			for (DiscountPurchaseEntity discount : calculatedPurchase.getDiscounts()) {
				originalPurchase.addPurchaseDiscount(discount);
			}
		}

		// применившиеся акции
		for (AppliedActionInfo appliedAction : calculatedPurchase.getAppliedActionsInfo()) {
			originalPurchase.getAppliedActionsInfo().add(appliedAction);
		}
		// Totals are added, not replaced, because each works-any-time step starts from a copy
		// whose totals were set to zero.
		originalPurchase.setDiscountValue(originalPurchase.getDiscountValue() + calculatedPurchase.getDiscountValue());
		originalPurchase.setDiscountValueTotal(
				originalPurchase.getDiscountValueTotal() + calculatedPurchase.getDiscountValueTotal());

		// результаты рекламных акций
		if (calculatedPurchase.getAdvertisingActionResults() != null) {
			for (AdvertisingActionResultEntity actionResult : calculatedPurchase.getAdvertisingActionResults()) {
				originalPurchase.addAdvertisingActionResult(actionResult);
			}
		}

		return originalPurchase;
	}

	/**
	 * The returned purchase may be a different object than the one passed in, since the
	 * DirectProcessing result and the tuner result replace the reference.
	 */
	static Purchase calculate(ILoyTechProcess techProcess, List<AdvertisingActionEntity> actions, Purchase originalPurchase) {

		// Only numbers the steps in the trace log.
		int calculationStep = 1;
		CurrencyHandler currencyHandler = techProcess.getProcessingSession().getCurrencyHandler();

		// Сначала посчитать все акции, кроме worksAnyTime
		List<AdvertisingActionEntity> list = AdvertisingActionUtils
				.selectActions(actions, ActionSelectCondition.makeNonWorksAnyTime());
		// With no such actions, the purchase goes on unchanged to the works-any-time stage.
		if (!list.isEmpty()) {
			if (log.isTraceEnabled()) {
				log.trace(String.format("\n\n ---> %d. %s \n ", calculationStep++, "Initial calculation step"));
				log.trace(list.size() + " actions for calculation: ");
				for (AdvertisingActionEntity action : list) {
					log.trace(action.toStringShort());
				}
				log.trace("Purchase for calculation:");
				log.trace("------------------------------");
				log.trace(originalPurchase.toStringShort());
				log.trace("------------------------------");
			}
			originalPurchase = DirectProcessing.calculate(techProcess, list, originalPurchase);
			if (log.isTraceEnabled()) {
				log.trace("------- Successfully calculated, purchase discounts on THIS step: -------");
				log.trace("------------------------------");
				log.trace(originalPurchase.toStringDiscountsOnly());
				log.trace("------------------------------");
			}
		}

		// Теперь посчитать и скинуть на тот же чек все акции WorksAnyTime, по одной в порядке приоритета
		List<AdvertisingActionEntity> worksAnyTimeActions = AdvertisingActionUtils
				.selectActions(actions, ActionSelectCondition.makeWorksAnyTime());
		if (!worksAnyTimeActions.isEmpty()) {

			// Non-round-discount actions come first, each group by ascending priority.
			worksAnyTimeActions.sort(AdvertisingActionUtils.BY_PRIORITY_COMPARATOR);
			if (log.isTraceEnabled()) {
				log.trace("WorksAnyTime actions calculation, total {} actions: ", worksAnyTimeActions.size());
				for (AdvertisingActionEntity action : worksAnyTimeActions) {
					log.trace(action.toString());
				}
			}
			for (AdvertisingActionEntity action : worksAnyTimeActions) {

				// Each action sees only the purchase accumulated so far with its discounts
				// cleared, so it does not build on discounts of earlier steps; its own result is
				// then merged into the accumulated purchase.
				Purchase purchaseToCalculate = splitPurchase(originalPurchase, currencyHandler);
				if (log.isTraceEnabled()) {
					log.trace(String.format("\n\n ---> %d. %s \n ", calculationStep++, "WorksAnyTime action calculation: "));
					log.trace("1 action for calculation: ");
					log.trace(action.toStringShort());
					log.trace("------- Purchase for calculation: -------");
					log.trace(purchaseToCalculate.toStringShort());
					log.trace("------------------------------");
				}
				purchaseToCalculate = DirectProcessing.calculate(techProcess, Collections.singletonList(action), purchaseToCalculate);
				if (log.isTraceEnabled()) {
					log.trace("Successfully calculated, purchase discounts on THIS step: ");
					log.trace("------------------------------");
					log.trace(purchaseToCalculate.toStringDiscountsOnly());
					log.trace("------------------------------");
				}

				originalPurchase = mergePurchase(originalPurchase, purchaseToCalculate, currencyHandler);
			}
		}
		// убрать пустые скидки и пересчитать суммы позиций
		PurchaseUtils.removeEmptyDiscounts(originalPurchase);
		PurchaseUtils.calcPositionSumsByDiscounts(originalPurchase, currencyHandler);

		// Any failure in the printer lookup or in tuning is logged, and the untuned purchase is
		// returned.
		try {
			if (getFiscalPrinter().getInfo().getFirmware().canSplitPositions()) {
				originalPurchase = purchaseTuner.tune(techProcess, actions, originalPurchase);
			}
		} catch (Exception e) {
			log.error("Error in tuning purchase for FL54", e);
		}

		// Ведем лог только сумм по скидкам
		if (log.isTraceEnabled()) {
			log.trace("All successfully calculated, FINAL purchase discounts");
			log.trace("------------------------------");
			log.trace(originalPurchase.toStringDiscountsOnly());
			log.trace("------------------------------");
		}

		return originalPurchase;
	}

	/**
	 * Looked up from the bundle manager on first use and kept in the static field for later calls.
	 */
	@NotNull
	private static FiscalPrinter getFiscalPrinter() {
		if (fiscalPrinter == null) {
			fiscalPrinter = VikiBundleManager.getBean(FiscalPrinter.class);
		}
		return fiscalPrinter;
	}
}
