package ru.vallera.loyal.calculation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.discounts.ActionType;
import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.loyal.check.CardInfo;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.check.discount.AppliedActionInfo;
import ru.vallera.loyal.check.discount.DiscountPositionEntity;
import ru.vallera.loyal.check.discount.DiscountPurchaseEntity;
import ru.vallera.loyal.interfaces.ILoyTechProcess;
import ru.vallera.loyal.model.ActionDiscountsData;
import ru.vallera.loyal.model.ApplyActionData;
import ru.vallera.loyal.model.LoyMetrics;
import ru.vallera.loyal.model.SetDiscountsData;
import ru.vallera.pos.currency.CurrencyHandler;

/**
 * Утилиты применения скидок, учитывающие взаимодействие рекламных акций.
 * 
 */
public class InteractionUtils {
	private static final Logger log = LoggerFactory.getLogger(InteractionUtils.class);

	/**
	 * Returns the set discount from the provided set of such, that matches an advertising action GUID and plugin
	 * number, or null if such is neither found in the set nor it's a correct GUID/pluginNumber
	 */
	private static SetDiscountsData peekSetDiscountsData(Collection<SetDiscountsData> setDataList, String actionGuid, Long pluginNumber) {
		if (CollectionUtils.isEmpty(setDataList)) {
			return null;
		}

		for (SetDiscountsData sdd : setDataList) {
			// A null actionGuid or pluginNumber never matches, because equals is called on the
			// stored values.
			if (sdd != null && sdd.getAdvertisingActionGUID() != null
					&& sdd.getAdvertisingActionGUID().equals(actionGuid)
					&& sdd.getPluginNumber() != null
					&& sdd.getPluginNumber().equals(pluginNumber)) {
				return sdd;
			}
		}
		return null;
	}

	/**
	 * Метод для сравнения наборных скидок (проверка на попадание под условие "набора" цен при каждом дисконте).
	 *
	 * Выполняет шаги
	 * 1) Проверка на попадание под условие набора текущей позиции (присваивает скидке объекта @see SetDiscountsData
	 * список позиций скидок, которые попадают в набор)
	 * 2) Последовательно обходит все позиции и удаляет наборы, скидки которых превышают количество или стоимость
	 * позиции
	 * 3) Пересчитывает скидки позиций, удаляя наборные скидки, которые более не образовывают набор
	 * 4) Убирает из позиций наборные скидки оставшихся наборов и возвращает эти наборы
	 *
	 * @param discountActions
	 *            - список обрабатываемых маркетинговых акций
	 * @param purchase
	 *            - покупка, для которой производим расчет
	 * @param techProcess
	 *            - обработчик чека
	 * @return список созданных наборов
	 */
	public static List<SetDiscountsData> compareSetsEachOther(List<ApplyActionData> discountActions, Purchase purchase,
			ILoyTechProcess techProcess) {
		final CurrencyHandler currencyHandler = techProcess.getProcessingSession().getCurrencyHandler();
		List<SetDiscountsData> setDataList = new ArrayList<>();
		// обход позиций покупки
		for (int positionNumber = 0; positionNumber < purchase.getPositions().size(); positionNumber++) {
			Position position = purchase.getPositions().get(positionNumber);
			// для каждой позиции пытаемся найти наборную скидку
			for (ApplyActionData applyActionData : discountActions) {
				// Clone positions are taken by index, so each action's purchase must list its
				// positions in the same order as purchase and have at least as many of them.
				Position clonePosition = applyActionData.getPurchase().getPositions().get(positionNumber);
				// Проверяем на Null позицию, просто на всякий.
				if ((clonePosition != null) && (clonePosition.getDiscountBatch() != null) && (clonePosition.getDiscountBatch().getDiscounts() != null)) {
					for (DiscountPositionEntity discount : clonePosition.getDiscountBatch().getDiscounts()) {
						if (discount.getActionType() == ActionType.SET_GOODS) {
							// A set discount counts only if it does not exceed the position total:
							// cost × count / LoyMetrics.COUNT_PRECISION, rounded by the currency
							// handler. Count is scaled by COUNT_PRECISION, so with cost 250 and a
							// count of 2 × COUNT_PRECISION the limit is 500.
							long setDiscount = DiscountCalculationUtils.calcDiscountValue(discount, position, currencyHandler);
							// если позиция попала в набор, добавляем ее в набор
							if (setDiscount <= currencyHandler.round(1D * position.getCost() * position.getCount() / LoyMetrics.COUNT_PRECISION)) {
								// смотрим, были ли уже скидки для такого набора
								SetDiscountsData alreadyThere = peekSetDiscountsData(setDataList, discount.getAdvertisingActionGUID(), discount.getPluginNumber());
								// peekSetDiscountsData never matches a null GUID or plugin number,
								// so each such discount opens a set of its own.
								if (alreadyThere == null) {
									// не было - создаем новый набор
									SetDiscountsData set = new SetDiscountsData(discount.getAdvertisingActionGUID(), discount.getPluginNumber());
									set.putPositionDiscount(position.getNumber(), discount);
									set.setSetDiscount(setDiscount);
									setDataList.add(set);
								}
								else {
									// уже были - добавляем скидку на текущую позицию к существующему набору
									alreadyThere.putPositionDiscount(position.getNumber(), discount);
									// The set keeps the total of its discounts over all positions.
									// compareSetsWithPositionDiscounts compares non-set discounts
									// against this total.
									setDiscount += alreadyThere.getSetDiscount();
									alreadyThere.setSetDiscount(setDiscount);
								}
							}
						}
					}
				}
			}
		}
		if (setDataList.isEmpty()) {
			// With no sets, nothing in purchase has been changed yet, and an immutable empty list
			// is returned.
			return Collections.emptyList();
		}

		// сортировка наборов
		setDataList.sort(SetDiscountsData.getComparator(techProcess));
		// обходим все позиции покупки
		// ищем в других скидки, которые попали в набор
		// те, которые не попали убираем
		for (Position position : purchase.getPositions()) {
			// количество товара позиции, уже занятое наборными скидками
			long currentCount = 0;
			long positionDiscount = 0;
			// A set removed through this iterator is dropped for every position. That includes
			// positions already handled, whose batches got its discount; the recount pass below
			// strips those leftovers.
			Iterator<SetDiscountsData> it = setDataList.iterator();
			// обходим наборные скидки
			while (it.hasNext()) {
				SetDiscountsData setDiscountsData = it.next();
				DiscountPositionEntity discount = setDiscountsData.getPositionDiscount(position.getNumber());
				// Если наборная скидка имеет привязку к текущей позиции.
				if (discount == null) {
					continue;
				}
				// если больше пытаемся задействовать позиций чека, то удаляем скидку
				if (discount.getCount() + currentCount > position.getCount()) {
					it.remove();
				}
				else {
					long setDiscount = DiscountCalculationUtils.calcDiscountValue(discount, position, currencyHandler);
					// Uses the same rounded position total as the first pass. positionDiscount is
					// the sum of set discounts already accepted on this position.
					if (positionDiscount + setDiscount > currencyHandler.round(1D * position.getCost() * position.getCount() / LoyMetrics.COUNT_PRECISION)) {
						// суммарная скидка превышает стоимость позиции - набор удаляем
						it.remove();
					}
					else {
						positionDiscount += setDiscount;
						currentCount += discount.getCount();
						// This writes the set discount into the purchase's own position, not into
						// an action's purchase.
						position.addPositionDiscount(discount);
					}
				}
			}
		}

		long positionDiscount;
		for (int i = 0; i < purchase.getPositions().size(); i++) {
			Position position = purchase.getPositions().get(i);
			// пересчитываем сумму скидки на позиции после удаленных скидок
			position.setDiscountValue(0);
			if ((position.getDiscountBatch() == null) || CollectionUtils.isEmpty(position.getDiscountBatch().getDiscounts())) {
				continue;
			}
			// невозможно использовать for each, т.к. производится удаление объектов из списка
			positionDiscount = 0;
			// Walks backwards so that remove(j) does not shift elements not yet visited.
			for (int j = position.getDiscountBatch().getDiscounts().size() - 1; j >= 0; j--) {
				DiscountPositionEntity discount = position.getDiscountBatch().getDiscounts().get(j);
				// если рассматриваем наборную скидку
				if (discount.getActionType() == ActionType.SET_GOODS) {
					boolean applySet = false;
					// то смотрим, остается ли она участвовать в наборе
					for (SetDiscountsData setData : setDataList) {
						// A discount stays if any remaining set with the same plugin number and
						// GUID covers this position.
						if ((setData.getPositionDiscount(position.getNumber()) != null) && setData.getPluginNumber().equals(discount.getPluginNumber())
								&& setData.getAdvertisingActionGUID().equals(discount.getAdvertisingActionGUID())) {
							// если участвует, то прибавляем сумму скидки к скидке этой позиции
							applySet = true;
							positionDiscount += DiscountCalculationUtils.calcDiscountValue(discount, position, currencyHandler);
							break;
						}
					}
					// если не участвует, то удаляем такую скидку из скидок позиции
					if (!applySet) {
						position.getDiscountBatch().getDiscounts().remove(j);
					}
				}
			}
			// Only surviving set discounts are summed; other discounts left in the batch do not
			// count toward this value.
			position.setDiscountValue(positionDiscount);
		}

		// Last pass: set discounts of surviving sets are taken off the positions and returned as
		// sets. The interaction methods then apply them again through setDiscounts.
		List<SetDiscountsData> result = new ArrayList<>();
		for (Position position : purchase.getPositions()) {
			if ((position.getDiscountBatch() != null) && (position.getDiscountBatch().getDiscounts() != null)) {
				// peekSetDiscountsData keeps one set per non-null GUID and plugin pair, so for
				// such discounts only one set matches and it.remove() runs once.
				for (Iterator<DiscountPositionEntity> it = position.getDiscountBatch().getDiscounts().iterator(); it.hasNext();) {
					DiscountPositionEntity discount = it.next();
					if (discount.getActionType() != ActionType.SET_GOODS) {
						continue;
					}
					for (SetDiscountsData setData : setDataList) {
						if (Objects.equals(setData.getPluginNumber(), discount.getPluginNumber())
								&& Objects.equals(setData.getAdvertisingActionGUID(), discount.getAdvertisingActionGUID())) {
							// One set spans many positions; the contains check keeps each set once
							// in the result.
							if (!result.contains(setData)) {
								result.add(setData);
							}
							// наборная скидка добавлена в список применяемых, удалим ее из позиции
							it.remove();
						}
					}
				}
			}
		}

		// A new ArrayList; compareSetsWithPositionDiscounts later shrinks it in place.
		return result;
	}

	/**
	 * Задает фактическую скидку на позиции применением "works anytime".
	 * 
	 * @param techProcess
	 *            - обработчик чека
	 * @param applyActions
	 *            - список обрабатываемых маркетинговых акций
	 * @param purchase
	 *            - покупка, для которой производим расчет
	 * @param setDiscounts
	 *            - набор скидок, участвующий в расчете
	 */
	private static void doPositionInteractionWorksAny(List<ApplyActionData> applyActions, ILoyTechProcess techProcess, Purchase purchase,
			List<SetDiscountsData> setDiscounts) {
		final CurrencyHandler currencyHandler = techProcess.getProcessingSession().getCurrencyHandler();
		long positionDiscount;
		for (int i = 0; i < purchase.getPositions().size(); i++) {
			Position position = purchase.getPositions().get(i);
			// Non-anytime discounts are added first and anytime ones after, each through
			// addPosDiscount with the running total.
			positionDiscount = 0;
			for (ApplyActionData applyActionData : applyActions) {
				if (applyActionData.getAction().getWorksAnytime()) {
					continue;
				}
				// Indexed by i like compareSetsEachOther, so the same position order is required.
				Position clonePosition = applyActionData.getPurchase().getPositions().get(i);
				if ((clonePosition.getDiscountBatch() != null) && (clonePosition.getDiscountBatch().getDiscounts() != null)) {
					for (DiscountPositionEntity discount : clonePosition.getDiscountBatch().getDiscounts()) {
						// если это наборная скидка, то проверяем, что она действительно применена
						if (discount.getActionType() == ActionType.SET_GOODS) {
							// A set discount counts only while its set is still in setDiscounts;
							// the anytime pass below has no such check.
							if (!SetDiscountsData.isSetDiscountApplied(setDiscounts, discount)) {
								continue;
							}
						}

						positionDiscount = DiscountCalculationUtils.addPosDiscount(position, discount, positionDiscount, currencyHandler);
					}
				}
			}

			// сначала обрабатываем не works anytime
			// после чего добавляем works anytime
			for (ApplyActionData applyActionData : applyActions) {
				if (!applyActionData.getAction().getWorksAnytime()) {
					continue;
				}
				Position clonePosition = applyActionData.getPurchase().getPositions().get(i);
				if ((clonePosition.getDiscountBatch() != null) && (clonePosition.getDiscountBatch().getDiscounts() != null)) {
					for (DiscountPositionEntity discount : clonePosition.getDiscountBatch().getDiscounts()) {
						positionDiscount = DiscountCalculationUtils.addPosDiscount(position, discount, positionDiscount, currencyHandler);
					}
				}
			}

			position.setDiscountValue(positionDiscount);
		}
	}

	/**
	 * Задает фактическую скидку на покупку применением "works anytime".
	 * 
	 * @param techProcess
	 *            - обработчик чека
	 * @param applyActions
	 *            - список обрабатываемых маркетинговых акций
	 * @param purchase
	 *            - покупка, для которой производим расчет
	 */
	private static void doPurchaseInteractionWorksAny(List<ApplyActionData> applyActions, ILoyTechProcess techProcess, Purchase purchase) {
		long purchaseDiscount = 0L;
		long positionDiscounts = 0L;

		final CurrencyHandler currencyHandler = techProcess.getProcessingSession().getCurrencyHandler();
		// positionDiscounts sums batch values above zero. It is passed to every purchase discount
		// and added into the total at the end. Example: batches of 120 and 80 plus a purchase
		// discount of 50 give DiscountValue 50 and DiscountValueTotal 250.
		for (Position position : purchase.getPositions()) {
			if ((position.getDiscountBatch() == null) || (position.getDiscountBatch().getDiscounts() == null) || position.getDiscountBatch().getDiscountValue() <= 0) {
				continue;
			}
			positionDiscounts += position.getDiscountBatch().getDiscountValue();
		}

		// сначала обрабатываем не works anytime
		// после чего добавляем works anytime
		for (ApplyActionData applyActionData : applyActions) {
			if (applyActionData.getAction().getWorksAnytime()) {
				continue;
			}
			Purchase clonePurchase = applyActionData.getPurchase();
			if (clonePurchase.getDiscounts() != null) {
				for (DiscountPurchaseEntity discount : clonePurchase.getDiscounts()) {
					purchaseDiscount = DiscountCalculationUtils.addPurchaseDiscount(purchase, discount, positionDiscounts, purchaseDiscount, currencyHandler);
				}
			}
		}

		for (ApplyActionData applyActionData : applyActions) {
			if (!applyActionData.getAction().getWorksAnytime()) {
				continue;
			}
			Purchase clonePurchase = applyActionData.getPurchase();
			if (clonePurchase.getDiscounts() != null) {
				for (DiscountPurchaseEntity discount : clonePurchase.getDiscounts()) {
					purchaseDiscount = DiscountCalculationUtils.addPurchaseDiscount(purchase, discount, positionDiscounts, purchaseDiscount, currencyHandler);
				}
			}
		}

		purchase.setDiscountValue(purchaseDiscount);
		purchase.setDiscountValueTotal(purchaseDiscount + positionDiscounts);
	}

	/**
	 * Исключает наборы, скидка по которым меньше обычных скидок на позиции по какой-либо акции
	 * 
	 * @param applyActions
	 *            - список обрабатываемых маркетинговых акций
	 * @param purchase
	 *            - покупка, по которой производится расчет
	 * @param setDiscounts
	 *            - набор скидок, применяемых к покупке
	 * @param currencyHandler
	 *            - обработчик валют
	 * @return набор скидок, после обработки
	 */
	private static List<SetDiscountsData> compareSetsWithPositionDiscounts(List<ApplyActionData> applyActions, Purchase purchase, List<SetDiscountsData> setDiscounts,
			CurrencyHandler currencyHandler) {
		if (CollectionUtils.isEmpty(setDiscounts)) {
			return setDiscounts;
		}

		SetDiscountsData setData;
		Map<SetDiscountsData, ActionDiscountsData> setComparison = new HashMap<>();
		// Sets are compared per advertising action, using the collapsed set's discount total.
		List<SetDiscountsData> collapsed = SetDiscountsData.collapseByAdvertisingAction(setDiscounts);
		for (Iterator<SetDiscountsData> it = collapsed.iterator(); it.hasNext();) {
			setData = it.next();
			for (ApplyActionData applyAction : applyActions) {
				// нас интересуют только не works anytime
				if (applyAction.getAction().getWorksAnytime()) {
					continue;
				}
				long actionDiscount = 0;
				// Only positions the set covers count, and only the action's non-set discounts on
				// them.
				for (Position position : applyAction.getPurchase().getPositions()) {
					if ((position.getDiscountBatch() == null) || CollectionUtils.isEmpty(position.getDiscountBatch().getDiscounts())
							|| (setData.getPositionDiscount(position.getNumber()) == null)) {
						continue;
					}
					Position clonePosition = purchase.getPositionById(position.getId(), position.getNumber());
					if (clonePosition == null) {
						log.error("compareSetsWithPositionDiscounts: position was not found by its ID [{}] and index [{}]", position.getId(), position.getNumber());
						continue;
					}
					// addPosDiscount runs on the object returned by cloneWithDisc, not on the
					// purchase position itself.
					clonePosition = clonePosition.cloneWithDisc();
					long positionDiscount = 0;
					for (DiscountPositionEntity discount : position.getDiscountBatch().getDiscounts()) {
						if (discount.getActionType() == ActionType.SET_GOODS) {
							continue;
						}
						positionDiscount = DiscountCalculationUtils.addPosDiscount(clonePosition, discount, positionDiscount, currencyHandler);
					}

					// складываем скидки с позиций
					actionDiscount += positionDiscount;
				}

				// если обычные скидки больше, чем скидка набора
				if (actionDiscount > setData.getSetDiscount()) {
					// то запомним их сумму в сравнительном списке
					ActionDiscountsData actionDiscountData = setComparison.get(setData);
					// если суммы по этой акции еще не было
					if (actionDiscountData == null) {
						// то добавляем сумму скидки по этой акции в список
						actionDiscountData = new ActionDiscountsData(applyAction.getAction().getGuid(), actionDiscount);
						// Per set, only the largest action total above the set total is kept.
						// Removal below depends only on its presence; the value goes to the log.
						// Example: set 300, action A 250, action B 400, so only B is stored and
						// the set is removed.
						setComparison.put(setData, actionDiscountData);
					}
					// если же сумма по этой акции больше, чем в списке
					else if (actionDiscount > actionDiscountData.getDiscount()) {
						// то заменяем сумму скидки по этой акции в списке
						actionDiscountData = new ActionDiscountsData(applyAction.getAction().getGuid(), actionDiscount);
						setComparison.put(setData, actionDiscountData);
					}
				}
			}
		}

		// обходим наборы
		Iterator<SetDiscountsData> it = setDiscounts.iterator();
		// The map was filled with collapsed sets, but the lookup uses the sets of setDiscounts. A
		// set is removed only when SetDiscountsData equality matches it to a collapsed entry.
		while (it.hasNext()) {
			setData = it.next();
			// если есть сумма скидки в списке сравнения
			if (setComparison.get(setData) != null) {
				// то скидки набора были вытеснены более выгодными скидками
				log.trace("compareSetsWithPositionDiscounts: set discount [{}] was \"eclipsed\" by non-set discount [{}]", setData, setComparison.get(setData));
				it.remove();
			}
		}

		// The same list object that was passed in, shortened in place.
		return setDiscounts;
	}

	/**
	 * Самые выгодные скидки на позиции применением "максимум скидки".
	 * 
	 * @param applyActions
	 *            - список обрабатываемых маркетинговых акций
	 * @param techProcess
	 *            - обработчик чека
	 * @param purchase
	 *            - покупка, по которой производится расчет
	 * @param setDiscounts
	 *            - набор скидок, применяемых к покупке
	 */
	private static void doPositionInteractionMaximum(List<ApplyActionData> applyActions, ILoyTechProcess techProcess, Purchase purchase, List<SetDiscountsData> setDiscounts) {
		final CurrencyHandler currencyHandler = techProcess.getProcessingSession().getCurrencyHandler();
		// Sets outdone by a single action's ordinary discounts are dropped before any set discount
		// is applied.
		setDiscounts = compareSetsWithPositionDiscounts(applyActions, purchase, setDiscounts, currencyHandler);
		long positionDiscount;
		for (Position position : purchase.getPositions()) {
			List<ActionDiscountsData> sortActions = new ArrayList<>();
			for (int i = 0; i < applyActions.size(); i++) {
				ApplyActionData applyActionData = applyActions.get(i);
				if (applyActionData.getAction().getWorksAnytime()) {
					continue;
				}
				Position clonePosition = applyActionData.getPurchase().getPositionById(position.getId(), position.getNumber());
				if (clonePosition.getDiscountBatch() == null) {
					continue;
				}
				Position newPosition = position.cloneWithDisc();
				if (clonePosition.getDiscountBatch().getDiscounts() == null) {
					continue;
				}
				// Set and second-price discounts may compute as zero on a lone position, so an
				// action holding them stays a candidate even at zero.
				boolean keepEmptyDiscounts = false;
				positionDiscount = 0;
				for (DiscountPositionEntity discount : clonePosition.getDiscountBatch().getDiscounts()) {
					positionDiscount = DiscountCalculationUtils.addPosDiscount(newPosition, discount, positionDiscount, currencyHandler);
					if (discount.getActionType() == ActionType.SET_GOODS || discount.getActionType() == ActionType.SECOND_PRICE) {
						keepEmptyDiscounts = true;
					}
				}

				if (positionDiscount > 0L || keepEmptyDiscounts) {
					sortActions.add(new ActionDiscountsData(i, positionDiscount));
				}
			}

			// Candidates are tried in the natural order of ActionDiscountsData.
			Collections.sort(sortActions);
			positionDiscount = 0;
			for (ActionDiscountsData sortAction : sortActions) {
				// Further actions are skipped once the position has no free quantity left for
				// discounts.
				if (PurchaseUtils.getPositionFreeDiscountsCount(position) <= 0L) {
					continue;
				}

				Position clonePosition = applyActions.get((int) sortAction.getIndex()).getPurchase().getPositionById(position.getId(), position.getNumber());
				if (clonePosition.getDiscountBatch() == null) {
					continue;
				}
				for (DiscountPositionEntity discount : clonePosition.getDiscountBatch().getDiscounts()) {
					// сначала применяем наборные скидки, относящиеся к позиции
					for (SetDiscountsData setDiscount : setDiscounts) {
						DiscountPositionEntity setPositionDiscount = setDiscount.getPositionDiscount(position.getNumber());
						// Set discounts covering this position go in before the action's own
						// discount. The equals check keeps a discount from being put twice when it
						// is itself the set discount.
						if ((setPositionDiscount != null) && !setPositionDiscount.equals(discount)) {
							long newPositionDiscount = DiscountCalculationUtils.putPositionDiscount(position, setPositionDiscount, positionDiscount, currencyHandler);
							// The running total only grows; a put that does not raise it keeps the
							// previous total.
							if (newPositionDiscount > positionDiscount) {
								positionDiscount = newPositionDiscount;
							}
						}
					}

					if (PurchaseUtils.getPositionFreeDiscountsCount(position) <= 0L) {
						continue;
					}

					// A discount wider than the free quantity is cut down to it, except a set
					// discount, which is skipped instead. setCount changes the discount object
					// held in the action's purchase.
					if (PurchaseUtils.getPositionFreeDiscountsCount(position) < discount.getCount()) {
						if (discount.getActionType() == ActionType.SET_GOODS) {
							continue;
						} else {
							discount.setCount(PurchaseUtils.getPositionFreeDiscountsCount(position));
						}
					}

					// наборная скидка должна быть действительно применена, а скидка акции с ограничениями - доступна
					if ((discount.getActionType() == ActionType.SET_GOODS && !SetDiscountsData.isSetDiscountApplied(setDiscounts, discount))
							|| ((DiscountCalculationUtils.getPositionAvailableDiscount(position, techProcess, discount) == 0L)
									&& techProcess.getAdvertisingAction(discount.getAdvertisingActionGUID()).getUseRestrictions())) {
						continue;
					}

					long newPositionDiscount = DiscountCalculationUtils.putPositionDiscount(position, discount, positionDiscount, currencyHandler);
					if (newPositionDiscount > positionDiscount) {
						positionDiscount = newPositionDiscount;
					}
				}
			}

			// works anytime
			for (ApplyActionData applyActionData : applyActions) {
				// Anytime actions are added on top, whatever the free quantity and set state.
				if (!applyActionData.getAction().getWorksAnytime()) {
					continue;
				}

				Position clonePosition = applyActionData.getPurchase().getPositionById(position.getId(), position.getNumber());

				if (clonePosition.getDiscountBatch() == null) {
					continue;
				}
				for (DiscountPositionEntity discount : clonePosition.getDiscountBatch().getDiscounts()) {
					positionDiscount = DiscountCalculationUtils.addPosDiscount(position, discount, positionDiscount, currencyHandler);
				}
			}

			position.setDiscountValue(positionDiscount);
		}
	}

	/**
	 * Самую выгодную скидку на покупку применением "максимума скидки".
	 * 
	 * @param applyActions
	 *            - список обрабатываемых маркетинговых акций
	 * @param techProcess
	 *            - обработчик чека
	 * @param purchase
	 *            - покупка, по которой производится расчет
	 */
	private static void doPurchaseInteractionMaximum(List<ApplyActionData> applyActions, ILoyTechProcess techProcess, Purchase purchase) {
		final CurrencyHandler currencyHandler = techProcess.getProcessingSession().getCurrencyHandler();
		// The same position total as in the works-anytime case; it is passed to each purchase
		// discount and added to the final total.
		long positionDiscounts = 0L;
		for (Position position : purchase.getPositions()) {
			if ((position.getDiscountBatch() == null) || (position.getDiscountBatch().getDiscountValue() <= 0)) {
				continue;
			}
			positionDiscounts += position.getDiscountBatch().getDiscountValue();
		}

		List<ActionDiscountsData> sortActions = new ArrayList<>();
		for (int i = 0; i < applyActions.size(); i++) {
			if (applyActions.get(i).getAction().getWorksAnytime()) {
				continue;
			}
			Purchase clonePurchase = applyActions.get(i).getPurchase();
			if (clonePurchase.getDiscounts() == null) {
				continue;
			}

			// Each candidate is evaluated on a purchase from getClonePurchase rather than on
			// purchase, so one try does not feed into the next.
			Purchase newPurchase = PurchaseUtils.getClonePurchase(purchase, null);
			long purchaseDiscount = 0L;
			for (DiscountPurchaseEntity discount : clonePurchase.getDiscounts()) {
				purchaseDiscount = DiscountCalculationUtils.addPurchaseDiscount(newPurchase, discount, positionDiscounts, purchaseDiscount, currencyHandler);
			}

			// Actions giving zero are not candidates.
			if (purchaseDiscount > 0L) {
				sortActions.add(new ActionDiscountsData(i, purchaseDiscount));
			}
		}

		long purchaseDiscount = 0L;
		if (!sortActions.isEmpty()) {
			Collections.sort(sortActions);
			// Only the first action after sorting is applied to the real purchase; the rest are
			// dropped.
			ActionDiscountsData purchAction = sortActions.get(0);
			Purchase clonePurchase = applyActions.get((int) purchAction.getIndex()).getPurchase();
			for (DiscountPurchaseEntity discount : clonePurchase.getDiscounts()) {
				purchaseDiscount = DiscountCalculationUtils.addPurchaseDiscount(purchase, discount, positionDiscounts, purchaseDiscount, currencyHandler);
			}
		}

		// works anytime
		for (ApplyActionData applyActionData : applyActions) {
			if (!applyActionData.getAction().getWorksAnytime()) {
				continue;
			}
			Purchase clonePurchase = applyActionData.getPurchase();

			for (DiscountPurchaseEntity discount : clonePurchase.getDiscounts()) {
				purchaseDiscount = DiscountCalculationUtils.addPurchaseDiscount(purchase, discount, positionDiscounts, purchaseDiscount, currencyHandler);
			}
		}

		purchase.setDiscountValue(purchaseDiscount);
		purchase.setDiscountValueTotal(purchaseDiscount + positionDiscounts);
	}

	/**
	 * Скидки на позиции применением "первичности".
	 * 
	 * @param applyActions
	 *            - список обрабатываемых маркетинговых акций
	 * @param techProcess
	 *            - обработчик чека
	 * @param purchase
	 *            - покупка, по которой производится расчет
	 * @param setDiscounts
	 *            - набор скидок, применяемых к позиции
	 */
	private static void doPositionInteractionFirstOrder(List<ApplyActionData> applyActions, ILoyTechProcess techProcess, Purchase purchase,
			List<SetDiscountsData> setDiscounts) {
		final CurrencyHandler currencyHandler = techProcess.getProcessingSession().getCurrencyHandler();
		AdvertisingActionEntity setAction;
		AdvertisingActionEntity positionAction;
		// First pass: a set is marked deleted when this position also has a discount from another
		// action with a lower priority value than the set's action. Lower values come first,
		// matching the ascending sort in doActionsInteraction. This pass covers all actions,
		// works-anytime ones included.
		for (Position position : purchase.getPositions()) {
			for (ApplyActionData applyActionData : applyActions) {
				for (SetDiscountsData setDiscount : setDiscounts) {
					DiscountPositionEntity setPositionDiscount = setDiscount.getPositionDiscount(position.getNumber());
					if (setPositionDiscount != null) {
						Position clonePosition = applyActionData.getPurchase().getPositionById(position.getId(), position.getNumber());
						if (clonePosition.getDiscountBatch() == null) {
							continue;
						}
						for (DiscountPositionEntity positionDiscount : clonePosition.getDiscountBatch().getDiscounts()) {
							positionAction = techProcess.getAdvertisingAction(positionDiscount.getAdvertisingActionGUID());
							setAction = techProcess.getAdvertisingAction(setPositionDiscount.getAdvertisingActionGUID());
							// setDeleted changes the set objects in setDiscounts, and the second
							// pass skips them.
							if (ObjectUtils.notEqual(positionAction.getGuid(), setAction.getGuid()) && (positionAction.getPriority() < setAction.getPriority())) {
								setDiscount.setDeleted(true);
							}
						}
					}
				}
			}
		}

		long positionDiscount;
		for (Position position : purchase.getPositions()) {
			positionDiscount = 0;
			for (ApplyActionData applyActionData : applyActions) {
				if (applyActionData.getAction().getWorksAnytime()) {
					continue;
				}
				Position clonePosition = applyActionData.getPurchase().getPositionById(position.getId(), position.getNumber());

				if (clonePosition.getDiscountBatch() == null) {
					continue;
				}
				for (DiscountPositionEntity discount : clonePosition.getDiscountBatch().getDiscounts()) {
					for (SetDiscountsData setDiscount : setDiscounts) {
						if (setDiscount.isDeleted()) {
							continue;
						}
						DiscountPositionEntity setPositionDiscount = setDiscount.getPositionDiscount(position.getNumber());
						// A remaining set discount is put in before a discount only if its action
						// has a lower priority value than that discount's action.
						if ((setPositionDiscount != null) && !setPositionDiscount.equals(discount)
								&& techProcess.getAdvertisingAction(setPositionDiscount.getAdvertisingActionGUID()).getPriority() < techProcess
										.getAdvertisingAction(discount.getAdvertisingActionGUID()).getPriority()) {
							long newPositionDiscount = DiscountCalculationUtils.putPositionDiscount(position, setPositionDiscount, positionDiscount, currencyHandler);
							if (newPositionDiscount > positionDiscount) {
								positionDiscount = newPositionDiscount;
							}
						}
					}

					long positionFreeDiscountsCount = PurchaseUtils.getPositionFreeDiscountsCount(position);
					if (positionFreeDiscountsCount <= 0L) {
						continue;
					}

					// Same trimming rule as in the maximum method: non-set discounts are cut to
					// the free quantity, set discounts are skipped.
					if (positionFreeDiscountsCount < discount.getCount()) {
						if (discount.getActionType() == ActionType.SET_GOODS) {
							continue;
						} else {
							discount.setCount(positionFreeDiscountsCount);
						}
					}

					if ((discount.getActionType() == ActionType.SET_GOODS && !SetDiscountsData.isSetDiscountApplied(setDiscounts, discount))
							|| (DiscountCalculationUtils.getPositionAvailableDiscount(position, techProcess, discount) == 0L
									&& techProcess.getAdvertisingAction(discount.getAdvertisingActionGUID()).getUseRestrictions())) {
						continue;
					}

					long newPositionDiscount = DiscountCalculationUtils.putPositionDiscount(position, discount, positionDiscount, currencyHandler);
					if (newPositionDiscount > positionDiscount) {
						positionDiscount = newPositionDiscount;
					}
				}
			}

			// Anytime discounts are added after all ordered ones.
			for (ApplyActionData applyActionData : applyActions) {
				if (!applyActionData.getAction().getWorksAnytime()) {
					continue;
				}
				Position clonePosition = applyActionData.getPurchase().getPositionById(position.getId(), position.getNumber());
				if (clonePosition.getDiscountBatch() == null) {
					continue;
				}
				for (DiscountPositionEntity discount : clonePosition.getDiscountBatch().getDiscounts()) {
					positionDiscount = DiscountCalculationUtils.addPosDiscount(position, discount, positionDiscount, currencyHandler);
				}
			}

			position.setDiscountValue(positionDiscount);
		}
	}

	/**
	 * Скидки на покупку применением "первичности".
	 * 
	 * @param applyActions
	 *            - список обрабатываемых маркетинговых акций
	 * @param techProcess
	 *            - обработчик чека
	 * @param purchase
	 *            - покупка, по которой производится расчет
	 */
	private static void doPurchaseInteractionFirstOrder(List<ApplyActionData> applyActions, ILoyTechProcess techProcess, Purchase purchase) {
		final CurrencyHandler currencyHandler = techProcess.getProcessingSession().getCurrencyHandler();
		long positionDiscounts = 0L;
		for (Position position : purchase.getPositions()) {
			if ((position.getDiscountBatch() == null) || (position.getDiscountBatch().getDiscountValue() <= 0)) {
				continue;
			}
			positionDiscounts += position.getDiscountBatch().getDiscountValue();
		}

		long purchaseDiscount = 0L;
		for (ApplyActionData applyActionData : applyActions) {
			if (applyActionData.getAction().getWorksAnytime()) {
				continue;
			}
			Purchase clonePurchase = applyActionData.getPurchase();
			if (clonePurchase.getDiscounts() != null) {
				for (DiscountPurchaseEntity discount : clonePurchase.getDiscounts()) {
					purchaseDiscount = DiscountCalculationUtils.addPurchaseDiscount(purchase, discount, positionDiscounts, purchaseDiscount, currencyHandler);
				}
			}
			// Actions come in priority order, so the first one giving a nonzero total wins and the
			// rest are skipped. Example: priorities 1, 2 and 3 giving 0, 150 and 300 apply 150.
			if (purchaseDiscount != 0) {
				break;
			}
		}

		// works anytime
		for (ApplyActionData applyActionData : applyActions) {
			if (!applyActionData.getAction().getWorksAnytime()) {
				continue;
			}
			Purchase clonePurchase = applyActionData.getPurchase();
			if (clonePurchase.getDiscounts() != null) {
				for (DiscountPurchaseEntity discount : clonePurchase.getDiscounts()) {
					purchaseDiscount = DiscountCalculationUtils.addPurchaseDiscount(purchase, discount, positionDiscounts, purchaseDiscount, currencyHandler);
				}
			}
		}

		purchase.setDiscountValue(purchaseDiscount);
		purchase.setDiscountValueTotal(purchaseDiscount + positionDiscounts);
	}

	/**
	 * Анализирует, какие акции применены к позициям и к покупке целиком.
	 * 
	 * @param purchase
	 *            - покупка, для которой производится расчет
	 * @param techProcess
	 *            - обработчик чека
	 * @return список информации об акциях с примененными скидками
	 */
	private static List<ActionDiscountsData> collectAppliedActionsData(Purchase purchase, ILoyTechProcess techProcess) {
		HashMap<String, ActionDiscountsData> discountActions = new HashMap<>();
		ActionDiscountsData actionData;
		// Purchase discounts are collected first. An action with both kinds is therefore recorded
		// as a purchase discount of type DEFAULT, and its position discounts are added to that
		// sum. Example: purchase 100 plus positions 30 and 20 gives one purchase entry of 150.
		if (purchase.getDiscounts() != null) {
			for (DiscountPurchaseEntity discount : purchase.getDiscounts()) {
				if (discountActions.get(discount.getAdvertisingActionGUID()) == null) {
					actionData = new ActionDiscountsData(discount.getAdvertisingActionGUID(), discount.getValueCalculated());
					actionData.setWorksAnyTime(techProcess.getAdvertisingAction(discount.getAdvertisingActionGUID()).getWorksAnytime());
					actionData.setPriority(techProcess.getAdvertisingAction(discount.getAdvertisingActionGUID()).getPriority());
					actionData.setActionType(ActionType.DEFAULT);
					actionData.setPurchaseDiscount(true);
					discountActions.put(discount.getAdvertisingActionGUID(), actionData);
				} else {
					actionData = discountActions.get(discount.getAdvertisingActionGUID());
					actionData.setDiscount(actionData.getDiscount() + discount.getValueCalculated());
				}
			}
		}

		for (Position position : purchase.getPositions()) {
			if ((position.getDiscountBatch() == null) || (position.getDiscountBatch().getDiscounts() == null)) {
				continue;
			}
			// собираем скидки на позиции по акциям
			for (DiscountPositionEntity discount : position.getDiscountBatch().getDiscounts()) {
				if (discountActions.get(discount.getAdvertisingActionGUID()) == null) {
					actionData = new ActionDiscountsData(discount.getAdvertisingActionGUID(),
							discount.getValueCalculated());
					actionData.setWorksAnyTime(techProcess.getAdvertisingAction(discount.getAdvertisingActionGUID()).getWorksAnytime());
					actionData.setPriority(techProcess.getAdvertisingAction(discount.getAdvertisingActionGUID()).getPriority());
					actionData.setActionType(discount.getActionType());
					actionData.setPurchaseDiscount(false);
					discountActions.put(discount.getAdvertisingActionGUID(), actionData);
				} else {
					actionData = discountActions.get(discount.getAdvertisingActionGUID());
					actionData.setDiscount(actionData.getDiscount() + discount.getValueCalculated());
				}
			}
		}

		// One entry per GUID, taken from a HashMap, so the list order is unspecified.
		return new ArrayList<>(discountActions.values());
	}

	/**
	 * Определяет список акций, которые не нужно выводить в ответе в качестве её данных, поскольку ни одна её скидка не
	 * будет применена в покупке. Графически, эти скидки должны просто исчезнуть, потеряться в расчете. В данном методе,
	 * мы высчитываем максимальную скидку, и соответственно заносим в список только те акции, чьи скидки в список не
	 * входят.
	 * 
	 * @param discountActions
	 *            - список информации об акциях с примененными скидками
	 * @return список акций, которые не используются в чеке
	 */
	private static List<String> doPurchasePositionsInteractionMaximum(List<ActionDiscountsData> discountActions) {
		long positionsTotalDiscount = 0L;
		long purchaseTotalDiscount = 0L;
		for (ActionDiscountsData actionData : discountActions) {
			if (actionData.getWorksAnyTime()) {
				continue;
			}
			if (actionData.getPurchaseDiscount()) {
				purchaseTotalDiscount += actionData.getDiscount();
			} else {
				positionsTotalDiscount += actionData.getDiscount();
			}
		}

		// With no non-anytime discount above zero, nothing is listed.
		List<String> result = new ArrayList<>();
		// если же какие-то скидки есть, то нужно отсеить ненужные акции исходи из того что больше в позициях или на
		// покупку
		if (positionsTotalDiscount > 0L || purchaseTotalDiscount > 0L) {
			// Ties go to purchase discounts: with 500 on positions and 500 on the purchase, the
			// position actions are listed as unused. Works-anytime actions are never listed.
			boolean applyPositionDiscounts = positionsTotalDiscount > purchaseTotalDiscount;
			for (ActionDiscountsData actionData : discountActions) {
				if (actionData.getWorksAnyTime()) {
					continue;
				}
				if ((applyPositionDiscounts && actionData.getPurchaseDiscount()) || (!applyPositionDiscounts && !actionData.getPurchaseDiscount())) {
					result.add(actionData.getGuid());
				}
			}
		}

		return result;
	}

	/**
	 * Определяет список акций, которые не нужно выводить в ответе в качестве её данных, поскольку ни одна её скидка не
	 * будет применена в покупке. В данном методе вид применяемых скидок (на позиции или на покупку) выбирается по
	 * акции с наивысшим приоритетом, и в список заносятся акции со скидками другого вида.
	 * 
	 * @param discountActions
	 *            - список информации об акциях с примененными скидками
	 * @return список акций, которые не используются в чеке
	 */
	private static List<String> doPurchasePositionsInteractionFirstOrder(List<ActionDiscountsData> discountActions) {
		List<String> result = new LinkedList<>();
		// Sorts the caller's list in place, lowest priority value first.
		discountActions.sort(Comparator.comparingDouble(ActionDiscountsData::getPriority));
		// The first entry decides the kind even if it is a works-anytime action. The list must not
		// be empty; doPositionPurchaseInteraction checks this.
		boolean applyPositionDiscounts = !discountActions.get(0).getPurchaseDiscount();
		for (ActionDiscountsData actionData : discountActions) {
			if (actionData.getWorksAnyTime()) {
				continue;
			}
			if ((applyPositionDiscounts && actionData.getPurchaseDiscount()) || (!applyPositionDiscounts && !actionData.getPurchaseDiscount())) {
				result.add(actionData.getGuid());
			}
		}
		return result;
	}

	/**
	 * Убирает скидки для указанных акций.
	 *
	 * @param purchase
	 *            - покупка, для которой производится расчет
	 * @param unusedActionsDiscounts
	 *            - GUID акций, скидки которых нужно убрать
	 */
	private static void removeUnusedActionsDiscounts(Purchase purchase, List<String> unusedActionsDiscounts) {
		if (purchase.getDiscounts() != null) {
			for (Iterator<DiscountPurchaseEntity> it = purchase.getDiscounts().iterator(); it.hasNext();) {
				DiscountPurchaseEntity next = it.next();
				String actionGuid = next.getAdvertisingActionGUID();
				if (unusedActionsDiscounts.contains(actionGuid)) {
					log.trace("removing unused discount purchase action: {}", next);
					it.remove();
				}
			}
		}
		for (Position position : purchase.getPositions()) {
			if ((position.getDiscountBatch() == null) || (position.getDiscountBatch().getDiscounts() == null)) {
				continue;
			}
			for (Iterator<DiscountPositionEntity> it = position.getDiscountBatch().getDiscounts().iterator(); it.hasNext();) {
				DiscountPositionEntity next = it.next();
				String actionGuid = next.getAdvertisingActionGUID();
				if (unusedActionsDiscounts.contains(actionGuid)) {
					log.trace("removing unused discount position action: {}", next);
					it.remove();
				}
			}
		}
	}

	/**
	 * Вычисление максимальной скидки из скидки на позиции и на покупку.
	 * 
	 * @param purchase
	 *            - покупка, для которой производится расчет
	 * @param techProcess
	 *            - обработчик чека
	 * @return были ли убраны скидки неиспользуемых акций
	 */
	static boolean doPositionPurchaseInteraction(Purchase purchase, ILoyTechProcess techProcess) {
		List<ActionDiscountsData> actionsData = collectAppliedActionsData(purchase, techProcess);
		log.trace("doPositionPurchaseInteraction: actions data collected: {}", actionsData);
		List<String> unusedActionsDiscounts = null;
		if (!actionsData.isEmpty()) {
			// WORKS_ANY and any other method remove nothing here, so both kinds of discount stay.
			switch (techProcess.getLoyaltyProperties().getGeneralInteractionMethod()) {
				case MAXIMUM_DISCOUNT:
					unusedActionsDiscounts = doPurchasePositionsInteractionMaximum(actionsData);
					break;
				case FIRST_ORDER:
					unusedActionsDiscounts = doPurchasePositionsInteractionFirstOrder(actionsData);
					break;
				default:
					break;
			}

			if (unusedActionsDiscounts != null && !unusedActionsDiscounts.isEmpty()) {
				removeUnusedActionsDiscounts(purchase, unusedActionsDiscounts);
				// Every listed GUID came from a discount in the purchase, so true means at least
				// one discount was removed.
				return true;
			}
		}
		return false;
	}

	/**
	 * Заполняет информацию по примененным акциям и карточкам, которые участвовали в чеке
	 * 
	 * @param applyActions
	 *            - список обрабатываемых маркетинговых акций
	 * @param purchase
	 *            - покупка, для которой производится расчет
	 */
	private static void collectAppliedActionsInfo(List<ApplyActionData> applyActions, Purchase purchase) {
		// Rebuilt from scratch each time, from the GUIDs of discounts still in the purchase.
		purchase.getAppliedActionsInfo().clear();
		Set<String> appliedActionGuids = PurchaseUtils.getAppliedActionsGuids(purchase);
		for (String guid : appliedActionGuids) {
			for (ApplyActionData actionData : applyActions) {
				// Several ApplyActionData entries with the same GUID merge into one info, and
				// their cards are joined without duplicates.
				if (guid.equals(actionData.getAction().getGuid())) {
					AppliedActionInfo appliedActionInfo = purchase.getAppliedActionsInfo(guid);
					if (appliedActionInfo == null) {
						appliedActionInfo = new AppliedActionInfo();
						purchase.getAppliedActionsInfo().add(appliedActionInfo);
					}
					appliedActionInfo.setActionGuid(actionData.getAction().getGuid());
					appliedActionInfo.setActionName(actionData.getAction().getName());
					appliedActionInfo.setActionType(AdvertisingActionUtils.getType(actionData.getAction()));
					AppliedActionInfo currentAppliedActions = actionData.getPurchase().getAppliedActionsInfo(guid);
					if (currentAppliedActions != null) {
						for (CardInfo cardInfo : currentAppliedActions.getAppliedCards()) {
							if (appliedActionInfo.getAppliedCards().contains(cardInfo)) {
								continue;
							}
							appliedActionInfo.getAppliedCards().add(cardInfo);
						}
					}
				}
			}
		}
	}

	/**
	 * Применяет методы разрешения пересечений скидок в зависимости от заданного метода.
	 * 
	 * @param applyActions
	 *            - список обрабатываемых маркетинговых акций
	 * @param purchase
	 *            - покупка, для которой производится расчет
	 * @param techProcess
	 *            - обработчик чека
	 */
	static void doActionsInteraction(List<ApplyActionData> applyActions, Purchase purchase, ILoyTechProcess techProcess) {
		if (applyActions.isEmpty()) {
			return;
		}

		// Runs for every method, unknown ones included. It already changes the purchase positions:
		// their values are recomputed and set discounts are taken off.
		List<SetDiscountsData> setDiscounts = InteractionUtils.compareSetsEachOther(applyActions, purchase, techProcess);
		switch (techProcess.getLoyaltyProperties().getGeneralInteractionMethod()) {
			case WORKS_ANY:
				doPositionInteractionWorksAny(applyActions, techProcess, purchase, setDiscounts);
				doPurchaseInteractionWorksAny(applyActions, techProcess, purchase);
				break;
			case MAXIMUM_DISCOUNT:
				doPositionInteractionMaximum(applyActions, techProcess, purchase, setDiscounts);
				doPurchaseInteractionMaximum(applyActions, techProcess, purchase);
				break;
			case FIRST_ORDER:
				// Sorts the caller's list in place by ascending priority value; both first-order
				// methods rely on this order.
				applyActions.sort(Comparator.comparingDouble(o -> o.getAction().getPriority()));
				doPositionInteractionFirstOrder(applyActions, techProcess, purchase, setDiscounts);
				doPurchaseInteractionFirstOrder(applyActions, techProcess, purchase);
				break;
			default:
				break;
		}

		collectAppliedActionsInfo(applyActions, purchase);
	}
}
