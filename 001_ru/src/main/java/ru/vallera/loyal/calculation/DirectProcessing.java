/*
 * Computes a purchase's discounts directly from a list of advertising actions, leaving out the
 * bonus-as-discount ones. calculate filters the actions and passes them to calculateStep.
 * calculateStep tests each action on a collapsed working copy of the purchase. The external
 * condition plugins can veto an action, and the apply-object plugins mark it on a clone made for
 * that action. calculateStep then settles how the actions interact and copies the surviving
 * discounts back onto the caller's purchase. Receipt-wide discounts are spread over positions by
 * distributeDiscounts, with getDiscountDistribution giving proportional shares under per-position
 * ceilings, and position sums are recomputed at the end.
 */
package ru.vallera.loyal.calculation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.discounts.ActionType;
import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.discounts.ApplyMode;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.check.discount.DiscountBatchEntity;
import ru.vallera.loyal.check.discount.DiscountPositionEntity;
import ru.vallera.loyal.check.discount.DiscountPurchaseEntity;
import ru.vallera.loyal.check.discount.DiscountType;
import ru.vallera.loyal.interfaces.IApplyObjectPlugin;
import ru.vallera.loyal.interfaces.IExternalConditionPlugin;
import ru.vallera.loyal.interfaces.ILoyTechProcess;
import ru.vallera.loyal.model.ActionSelectCondition;
import ru.vallera.loyal.model.ApplyActionData;
import ru.vallera.pos.currency.CurrencyHandler;

class DirectProcessing {

	private static final Logger log = LoggerFactory.getLogger(DirectProcessing.class);

	/**
	 * Entry point for one pass. Only actions accepted by the non-bonus-discount select condition
	 * reach calculateStep, and the purchase returned is the same object that was passed in,
	 * changed in place.
	 */
	static Purchase calculate(ILoyTechProcess techProcess, List<AdvertisingActionEntity> actions, Purchase purchase) {
		long stopWatch = System.currentTimeMillis();
		log.trace("entering calculate(ILoyTechProcess, AdvertisingActionEntity[], Purchase). The arguments are: techProcess [{}], actions [{}], purchase [{}]",
					techProcess, actions, purchase);
		log.trace("no need to perform \"bonuses as a discount\" routine!");
		List<AdvertisingActionEntity> nonBonusActions = AdvertisingActionUtils.selectActions(actions, ActionSelectCondition.makeNonBonusDiscountActions());
		Purchase result = calculateStep(techProcess, nonBonusActions, purchase);
		log.trace("leaving calculate(ILoyTechProcess, AdvertisingActionEntity[], Purchase). The result is: {}; it took {} [ms]",
					result, System.currentTimeMillis() - stopWatch);
		return result;
	}

	/**
	 * Works on two purchases: originalPurchase, which receives the final result, and a collapsed
	 * clone shared as the working copy for all actions. Each accepted action also gets its own
	 * clone, paired with it in an ApplyActionData.
	 */
	private static Purchase calculateStep(ILoyTechProcess techProcess, List<AdvertisingActionEntity> actions, Purchase originalPurchase) {
		calculateStepSetUp(techProcess);

		// Existing discounts are stripped first, so an empty or null action list returns the
		// purchase with no discounts rather than stale ones.
		PurchaseUtils.removeAllDiscounts(originalPurchase);

		if (actions == null || actions.isEmpty()) {
			return originalPurchase;
		}

		CurrencyHandler currencyHandler = techProcess.getProcessingSession().getCurrencyHandler();
		Set<String> applyManualAction = PurchaseUtils.getManualActionsGuids(originalPurchase);
		log.trace("manual actions detected: {}", applyManualAction);
		Purchase purchase = PurchaseUtils.getCloneCollapsedPurchase(originalPurchase);

		List<ApplyActionData> discountActions = new ArrayList<ApplyActionData>();
		for (AdvertisingActionEntity action : actions) {
			// A MANUAL action takes part only when its guid is among the manual action guids read
			// from the purchase; actions in any other mode go on to the plugin checks.
			if (action.getMode() == ApplyMode.MANUAL && !applyManualAction.contains(action.getGuid())) {
				continue;
			}

			List<IExternalConditionPlugin> pluginsConditions = techProcess.getExternalConditionPlugins(action.getGuid());

			CalculateSession session = new CalculateSession();
			session.setLoyTechProcess(techProcess);
			session.setCurrencyHandler(currencyHandler);
			boolean apply = true;
			// Every non-null condition plugin must return true. The first false result or thrown
			// exception rejects the action, and a null plugin list imposes no condition.
			if (pluginsConditions != null) {
				for (IExternalConditionPlugin plugin : pluginsConditions) {
					if (plugin != null) {
						try {
							if (!plugin.isConditionExecuted(session, purchase, action)) {
								apply = false;
								break;
							}
						} catch (Exception e) {
							log.error("Exception in plugin.isConditionExecuted for plugin {}", plugin.getPluginType(), e);
							apply = false;
							break;
						}
					}
				}
			}
			if (!apply) {
				continue;
			}

			Purchase clonePurchase = PurchaseUtils.getClonePurchase(purchase, action);
			apply = false;
			List<IApplyObjectPlugin> pluginsApplyObjects = techProcess.getApplyObjectPlugins(action.getGuid());
			if (pluginsApplyObjects != null) {
				// Each apply-object plugin gets its list index as a long. All plugins run even
				// after one has succeeded, and a single success is enough to accept the action.
				for (int pluginNumber = 0; pluginNumber < pluginsApplyObjects.size(); pluginNumber++) {
					IApplyObjectPlugin plugin = pluginsApplyObjects.get(pluginNumber);
					if (plugin != null) {
						if (plugin.getApplyObjects(session, clonePurchase, action.getGuid(), (long) pluginNumber)) {
							apply = true;
						}
					}
				}
			}

			// An action whose apply-object plugin list is null or empty is never accepted, because
			// apply stays false.
			if (apply) {
				PurchaseUtils.removeUndiscountableDiscounts(clonePurchase);
				discountActions.add(new ApplyActionData(action, clonePurchase));
			}
			//если ни один плагин не нашёл объектов применения, action более не нужен
			if (pluginsApplyObjects != null && !pluginsApplyObjects.isEmpty() && !apply) {
				cleanRedundantActions(purchase, action);
			}
		}
		// The working copy is cleared again, so discounts left on it by the plugin passes do not
		// reach doActionsInteraction; each action's clone keeps its own results.
		PurchaseUtils.removeAllDiscounts(purchase);

		log.trace("Purchases for all actions successfully calculated\nMake POSITION action interaction each other and PURCHASE action interaction each other. Purchase: {}\ndiscount-actions: {}",
				PurchaseUtils.toString(originalPurchase, currencyHandler), discountActions);
		InteractionUtils.doActionsInteraction(discountActions, purchase, techProcess);
		//тут мы разотрем все даже ошибочные скидки на позициях
		PurchaseUtils.removeAllDiscounts(originalPurchase);

		// Order matters: the discounts settled on the working copy are moved onto the emptied
		// original, their values are computed, and only then is the maximum-percent restriction
		// applied to those values.
		DiscountCalculationUtils.applyDiscount(originalPurchase, purchase, currencyHandler);
		DiscountCalculationUtils.calcDiscountValue(originalPurchase, techProcess);
		DiscountCalculationUtils.applyMaxPercentDiscountRestriction(originalPurchase, techProcess);
		log.trace("Discount values successfully calculated, total purchase discount = {}\nMake POSITION and PURCHASE action interaction each other. Purchase so far is: {}",
				originalPurchase.getDiscountValueTotal(), PurchaseUtils.toString(originalPurchase, currencyHandler));

		// Discount values are recomputed only when the position/purchase interaction returns true.
		if (InteractionUtils.doPositionPurchaseInteraction(originalPurchase, techProcess)) {
			DiscountCalculationUtils.calcDiscountValue(originalPurchase, techProcess);
		}
		
		if (log.isTraceEnabled()) {
			log.trace("Successfully done, total purchase discount = {}\nApplying non-discount action results\nPurchase now looks like: {}",
						Objects.toString(originalPurchase.getDiscountValueTotal(), ""), PurchaseUtils.toString(originalPurchase, currencyHandler));
		}
		//скидка от действий не влияет на скидку, по этому добавляем их послее обсчета основной
		Set<String> appliedActionsGuids = PurchaseUtils.getAppliedActionsGuids(originalPurchase);
		// Only action clones whose action guid is among the guids applied on the final purchase
		// add their advertising action results, so actions that dropped out add nothing; null
		// entries and null parts are skipped.
		for (ApplyActionData aad : discountActions) {
			if ((aad != null) && (aad.getPurchase() != null) && (aad.getAction() != null)) {
				if (appliedActionsGuids.contains(aad.getAction().getGuid())) {
					if (! aad.getPurchase().getAdvertisingActionResults().isEmpty()) {
						log.trace("adding \"secondary\" action results of action [guid: {}] to the result", aad.getAction().getGuid());
						originalPurchase.getAdvertisingActionResults().addAll(aad.getPurchase().getAdvertisingActionResults());
					}
				}
			}
		}
		
		// Values and the percent restriction are computed once more after the results are added
		// and before receipt-wide discounts are distributed.
		DiscountCalculationUtils.calcDiscountValue(originalPurchase, techProcess);
		DiscountCalculationUtils.applyMaxPercentDiscountRestriction(originalPurchase, techProcess);
		log.trace("Successfully done, total purchase discount = {}\nCalc costs with discount for positions\nRemove empty discounts, collapse similar advertising action results and distribute purchase action discounts",
				originalPurchase.getDiscountValueTotal());

		PurchaseUtils.removeEmptyDiscounts(originalPurchase);
		distributeDiscounts(originalPurchase, techProcess);
 
		DiscountCalculationUtils.calcDiscountValue(originalPurchase, techProcess);
		// Each position sum becomes the currency handler's sum for its cost and count minus its
		// discount value; for example, 1000 with a discount value of 150 gives 850.
		for (Position position : originalPurchase.getPositions()) {
			position.setSum(currencyHandler.getPositionSum(position.getCost(), position.getCount()) - position.getDiscountValue());
		}

		calculateStepCleanUp(techProcess);

		log.trace("Successfully done, final purchase discount = {}", originalPurchase.getDiscountValueTotal());
		return originalPurchase;
	}

	/**
	 * Resets the session's already-in-sets value to null so a step starts without it.
	 */
	private static void calculateStepSetUp(ILoyTechProcess techProcess) {
		techProcess.getProcessingSession().setAlreadyInSets(null);
	}

	private static void calculateStepCleanUp(ILoyTechProcess techProcess) {
		techProcess.getProcessingSession().setAlreadyInSets(null);
	}

	/**
	 * Drops the action's entry from the working purchase's applied-actions info after its
	 * apply-object plugins found nothing.
	 */
	private static void cleanRedundantActions(Purchase purchase, AdvertisingActionEntity action) {
		purchase.deleteActionFromAppliedActionsInfo(action.getGuid());
	}
	
	/**
	 * Turns each receipt-wide discount with a positive calculated value into position-level
	 * discounts over positions that are non-null, discountable and have a positive sum. Whenever
	 * the receipt is not null, its receipt-wide list is then cleared, whether or not anything was
	 * distributed. Entries with a null or zero value are only logged, and the clear removes them.
	 */
	static void distributeDiscounts(Purchase receipt, ILoyTechProcess techProcess) {
		long stopWatch = System.currentTimeMillis();
		log.trace("entering distributeDiscounts(Purchase). The argument is: receipt [{}]", receipt);
		if ((receipt == null) || (receipt.getDiscounts() == null) || receipt.getDiscounts().isEmpty() || (receipt.getPositions() == null) || receipt.getPositions().isEmpty()) {
			log.trace("distributeDiscounts: seems, that the receipt [{}] has no discounts - so, there is nothing to distribute", receipt);
		} else {
			List<DiscountPurchaseEntity> discountsToDistributeList = new ArrayList<>();
			for (DiscountPurchaseEntity discount : receipt.getDiscounts()) {
				if ((discount.getValueCalculated() != null) && (discount.getValueCalculated() > 0L)) {
					discountsToDistributeList.add(discount);
				} else {
					log.warn("distributeDiscounts: an illegal (empty: giving zero discount) entry [{}] was detected in the collection of receipt-wide discounts of receipt [{}]",
								discount, receipt);
				}
			}
			// The filtering works on a copy, so the receipt's own position list is unchanged;
			// indexes of this filtered list are the keys used with the ceilings and the draft
			// distribution.
			List<Position> positions = new LinkedList<>(receipt.getPositions());
			positions.removeIf(pos -> (pos == null) || !pos.isDiscountable() || (pos.getSum() <= 0L));

			if (discountsToDistributeList.isEmpty() || positions.isEmpty()) {
				log.warn("distributeDiscounts: can't distribute discounts of the receipt [{}]: either the collection of discounts [{}] to distribute is EMPTY, or the the cllection of positions [{}] those discounts allowed to distribute over is EMPTY!",
							receipt, discountsToDistributeList, positions);
			} else {
				log.trace("about to try to distribute discounts: \n\t{}\nover positions:\n\t{}", discountsToDistributeList, positions);
				CurrencyHandler currencyHandler = techProcess.getProcessingSession().getCurrencyHandler();
				for (DiscountPurchaseEntity discount: discountsToDistributeList) {
					log.trace("trying to distribute [{}] \"copecks\" given by action [guid: {}]", discount.getValueCalculated(), discount.getAdvertisingActionGUID());

					AdvertisingActionEntity advAction = techProcess.getAdvertisingAction(discount.getAdvertisingActionGUID());
					// Restrictions are ignored only when the action is found and its
					// useRestrictions flag is exactly FALSE; a null flag or an action that is not
					// found keeps them.
					boolean ignoreRestrictions = (advAction != null) && Boolean.FALSE.equals(advAction.getUseRestrictions());

					// Ceilings are fetched for each discount because ignoreRestrictions can differ
					// between actions.
					Map<Integer, Long> discountCeilings = DiscountCalculationUtils.getDiscountCeilings(receipt, techProcess, ignoreRestrictions); 

					Position maxPricePosition = null;
					// A ROUND discount goes whole to one position when some position can take all
					// of it; otherwise it is spread proportionally, like every other type.
					if (discount.getType() == DiscountType.ROUND) {
						log.trace("distributeDiscounts: trying to find the position to dump all ROUNDING discount into...");
						maxPricePosition = getMaxPricePositionForDiscount(positions, discountCeilings, discount);
					}

					if (maxPricePosition != null) {
						storeDiscountDistribution(maxPricePosition, discount.getValueCalculated(), discount);
					} else {
						log.trace("distributeDiscounts: размазываем скидку на позиции");					
						Map<Integer, Long> draftDistribution = getDiscountDistribution(receipt, positions, discountCeilings, discount, currencyHandler);
						storeDiscountDistribution(positions, draftDistribution, discount);
					}
				}
			}
		}
		if (receipt != null) {
			receipt.getDiscounts().clear();
		}
		log.trace("leaving distributeDiscounts(Purchase). It took {} [ms]", System.currentTimeMillis() - stopWatch);
	}

	/**
	 * Picks the largest-sum position among those whose ceiling is missing or at least the discount
	 * value; with equal sums the earlier one wins, because the comparison is strict. Example: sums
	 * 500, 800, 800 with ceilings 1000, 10, 1000 and a discount of 20 pick the third position.
	 * Returns null when none qualifies.
	 */
	private static Position getMaxPricePositionForDiscount(List<Position> positions, Map<Integer, Long> discountCeilings, DiscountPurchaseEntity discount) {
		Position foundPos = null;
		for (int i = 0; i < positions.size(); i++) {
			Position pos = positions.get(i);
			if (((discountCeilings == null) || (discountCeilings.get(i) == null) || (discountCeilings.get(i) >= discount.getValueCalculated())) &&
					((foundPos == null) || (foundPos.getSum() < pos.getSum()))) {
				foundPos = pos;
			}
		}
		return foundPos;
	}

	/**
	 * Relies on draftDistribution having an entry for every index of positions, which
	 * getDiscountDistribution fills in with zeros up front.
	 */
	private static void storeDiscountDistribution(List<Position> positions, Map<Integer, Long> draftDistribution, DiscountPurchaseEntity discount) {
		for(int i = 0; i < positions.size(); i++) {
			storeDiscountDistribution(positions.get(i), draftDistribution.get(i), discount);
		}
	}

	/**
	 * Only a positive share creates an entry. The position gets a discount batch if it has none. A
	 * new position discount copies the card number, action guid, type and nominal value from the
	 * receipt-wide discount and takes the share as its calculated value. The batch's total grows
	 * by the share.
	 */
	private static void storeDiscountDistribution(Position position, Long discountValue, DiscountPurchaseEntity discount) {
		log.trace("distributeDiscount: [{}] discount copecks given by action [guid: {}] were distributed on position [{}]",
				discountValue, discount.getAdvertisingActionGUID(), position);
		if (discountValue > 0L) {
			DiscountBatchEntity discountBatch = position.getDiscountBatch();
			if (discountBatch == null) {
				discountBatch = new DiscountBatchEntity();
				position.setDiscountBatch(discountBatch);
			}
			DiscountPositionEntity distributedPosDiscount = new DiscountPositionEntity();
			distributedPosDiscount.setCardNumber(discount.getCardNumber());
			distributedPosDiscount.setAdvertisingActionGUID(discount.getAdvertisingActionGUID());
			distributedPosDiscount.setCount(position.getCount());
			distributedPosDiscount.setDescription(DiscountPurchaseEntity.class.getSimpleName());
			distributedPosDiscount.setDiscountBatch(discountBatch);
			distributedPosDiscount.setActionType(ActionType.DEFAULT);
			distributedPosDiscount.setType(discount.getType());
			distributedPosDiscount.setValue(discount.getValue());
			distributedPosDiscount.setValueCalculated(discountValue);
			discountBatch.getDiscounts().add(distributedPosDiscount);
			discountBatch.setDiscountValue(discountBatch.getDiscountValue() + discountValue);
		}
	}

	/**
	 * Splits the calculated value in proportion to position sums and rounds each share, adding
	 * each rounding remainder to the next share so the errors do not pile up. Positions with a
	 * ceiling of zero or less get nothing. When a share reaches a position's ceiling, that
	 * position is fixed at its ceiling, the ceiling amount is taken off the discount, and the pass
	 * restarts over the rest. Example: 100 over sums 300, 300, 400 with ceilings 20, 500, 500
	 * fixes the first at 20, then spreads 80 over 700, about 34.29 and 45.71 before rounding.
	 */
	private static Map<Integer, Long> getDiscountDistribution(Purchase receipt, List<Position> positions, Map<Integer, Long> discountCeilings,
			DiscountPurchaseEntity discount, CurrencyHandler currencyHandler) {
		Set<Integer> nonDiscountablePositions = new HashSet<>();
		long discountablePositionsSum = 0L;

		for (int i = 0; i < positions.size(); i++) {
			if (discountCeilings.get(i) <= 0L) {
				nonDiscountablePositions.add(i);
			} else {
				discountablePositionsSum += positions.get(i).getSum();
			}
		}

		Map<Integer, Long> draftDistribution = new HashMap<>();
		for (int i = 0; i < positions.size(); i++) {
			draftDistribution.put(i, 0L);
		}
		Long currentDiscount = discount.getValueCalculated();
		// The loop ends either at the break after a full pass with no ceiling hit, or when every
		// position is fixed and the discountable sum is zero.
		while (discountablePositionsSum > 0L) {
			// delta tracks what this pass has not placed yet; it starts again at each restart,
			// because shares from an interrupted pass are recomputed.
			long delta = currentDiscount;
			
			double remainder = 0d;
			boolean iterationFailed = false;

			for (int i = 0; i < positions.size(); i++) {
				if (!nonDiscountablePositions.contains(i)) {
					double preciseDiscount = ((1.0d * currentDiscount * positions.get(i).getSum()) / discountablePositionsSum) + remainder;
					long roundedDiscount = currencyHandler.round(preciseDiscount);
					remainder = preciseDiscount - roundedDiscount;
					
					long discountCeiling = discountCeilings.get(i);
					// Equality also fixes the position, so a share exactly equal to the ceiling
					// still causes a restart.
					if (discountCeiling <= roundedDiscount) {
						draftDistribution.put(i, discountCeiling);
						nonDiscountablePositions.add(i);
						currentDiscount = currentDiscount - discountCeiling;
						iterationFailed  = true;
						break;
					} else {
						draftDistribution.put(i, roundedDiscount);
						delta -= roundedDiscount;
					}					
				}
			} // for

			if (iterationFailed) {
				// восстанавливаем общую сумму стоимости позиций, которые еще не минимизировали до нуля
				discountablePositionsSum = 0L;
				for (int i = 0; i < positions.size(); i++) {
					if (!nonDiscountablePositions.contains(i)) {
						discountablePositionsSum += positions.get(i).getSum();
					}
				}
				continue;	// по-новой
			}

			if (delta != 0L) {
				log.trace("distributeDiscounts: delta is: {}", delta);
				// A positive delta is what rounding left unplaced. It is added to positions in
				// order, each up to the smaller of its remaining room below its sum and below its
				// ceiling.
				if (delta > 0L) {
					for (int i = 0; i < positions.size(); i++) {
						long draft = draftDistribution.get(i);
						long reduction = Math.min(positions.get(i).getSum() - draft, discountCeilings.get(i) - draft);
						reduction = Math.min(reduction, delta);
						if (reduction > 0L) {
							draftDistribution.put(i, draft + reduction);
							delta -= reduction;
						}
						if (delta == 0L) {
							break;
						}
					}
				} else {
					// A negative delta means rounding placed too much, so the excess is taken back
					// from positions in order without lowering any share below zero.
					for (int i = 0; i < positions.size(); i++) {
						long draft = draftDistribution.get(i);
						if (draft > 0L) {
							long increase = Math.min(draft, -delta);
							draftDistribution.put(i, draft - increase);
							delta += increase;
						}
						if (delta == 0L) {
							break;
						}
					}
				}
			}
			if (delta != 0L) {
				log.error("distributeDiscounts: failed to distribute [{}] discount copecks (given by action [guid: {}]) over positions of receipt [{}]. Delta is: {}",
							currentDiscount, discount.getAdvertisingActionGUID(), receipt, delta);
			}
			break; // жесткая задача обсчитана. Завершаем.			
		} // while

		// The total placed is compared with currentDiscount; a mismatch is only logged, and the
		// draft is returned as it is.
		long reallyDistributedDiscount = 0L;
		for (Long d : draftDistribution.values()) {
			reallyDistributedDiscount += d;
		}
		if (currentDiscount.longValue() != reallyDistributedDiscount) {
			log.warn("failed to distribute COMPLETELY discount [{}] given by action [guid: {}] due to imposed restrictions. only [{}] were distributed successfully",
						currentDiscount, discount.getAdvertisingActionGUID(), reallyDistributedDiscount);
		}

		return draftDistribution;
	}
}
