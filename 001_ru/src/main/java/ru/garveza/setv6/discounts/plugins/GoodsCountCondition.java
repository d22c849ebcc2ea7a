/*
 * Checks each position's count against a threshold after rounding the count down to a multiple of
 * rang, and records its results in the session for later plugins. A position failing the
 * comparison is marked false under its id. A rounded count that differs from the original is
 * stored under "count" plus the id, which FixPriceApplyObject reads to cap the discounted
 * quantity. The check returns true at the first position that passes and needs no rounding.
 */
package ru.garveza.setv6.discounts.plugins;

import java.util.ArrayList;
import java.util.List;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.discounts.enums.ActionPluginRegistry;
import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.interfaces.IExternalConditionPlugin;

/**
 * Плагин условия «Количество товаров в покупке»
 *
 */
public class GoodsCountCondition implements IExternalConditionPlugin {

	private static final long serialVersionUID = -7747151603059604604L;

	private Long count; // количество для расчета
	private Long rang = 1000L; // кратность
	private TypeOfComparison typeOfComparison = TypeOfComparison.MORE; // тип условия

	public GoodsCountCondition() {
		count = 10000L;
	}

	/**
	 * Типы сравнения
	 */
	public static enum TypeOfComparison {

		/** Больше или равно */
		MORE,

		/** Меньше */
		LESS,

		/** Равно */
		EQUAL
	}

	@Override
	public List<String> errors() {
		List<String> errors = new ArrayList<String>();
		if (count == null || count < 0) {
			errors.add("Error param count");
		}

		if (rang == null || rang <= 0) {
			errors.add("Error param rang");
		}
		return errors.isEmpty() ? null : errors;
	}

	@Override
	public boolean isConditionExecuted(CalculateSession session, Purchase purchase,
			AdvertisingActionEntity advertisingAction) {
		if (purchase != null && errors() == null && purchase.getPositions() != null) {
			for (Position position : purchase.getPositions()) {
				if (position.getId() == null) {
					continue;
				}
				Boolean valid = (Boolean) session.get(Long.toString(position.getId()));
				// Positions already marked false are skipped, so an exclusion is never undone
				// here.
				if (valid == null || valid) {
					boolean positionApplied = true;
					// Example: count 2500 with rang 1000 rounds down to 2000.
					Long newPosCount = position.getCount() - (position.getCount() % rang);
					// A zero threshold turns the comparison off.
					if (count != 0 && !compare(newPosCount, count)) {
						session.put(Long.toString(position.getId()), false);
						positionApplied = false;
					}
					// A rounded position is recorded but does not count as passing.
					if (!newPosCount.equals(position.getCount())) {
						session.put("count" + position.getId(), newPosCount);
						positionApplied = false;
					}
					if (positionApplied) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean compare(long countInPurchase, long countInCondition) {
		switch (typeOfComparison) {
			case MORE:
				// MORE means greater or equal, and a zero count never passes it.
				return countInPurchase != 0 && (countInPurchase >= countInCondition);
			case LESS:
				return countInPurchase < countInCondition;
			case EQUAL:
				return countInPurchase == countInCondition;
			default:
				return false;
		}
	}

	@Override
	public ActionPluginRegistry getPluginType() {
		return ActionPluginRegistry.CONDITION_GOODS_COUNT;
	}
}
