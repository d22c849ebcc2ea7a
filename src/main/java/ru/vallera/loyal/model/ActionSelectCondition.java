package ru.vallera.loyal.model;

import java.util.function.Predicate;

import ru.vallera.discounts.AdvertisingActionEntity;

/**
 * Selectors of advertising actions for the steps of the calculation.
 */
public final class ActionSelectCondition {

	private ActionSelectCondition() {
	}

	/**
	 * Actions giving discounts (the program has no bonus actions: every action is one).
	 */
	public static Predicate<AdvertisingActionEntity> makeNonBonusDiscountActions() {
		return action -> action != null;
	}

	/**
	 * Actions applied on top of the others (e.g. rounding).
	 */
	public static Predicate<AdvertisingActionEntity> makeWorksAnyTime() {
		return action -> action != null && action.getWorksAnytime();
	}

	public static Predicate<AdvertisingActionEntity> makeNonWorksAnyTime() {
		return action -> action != null && !action.getWorksAnytime();
	}

	public static Predicate<AdvertisingActionEntity> makeRoundingActionsSelector() {
		return action -> action != null && action.isRoundDiscount();
	}
}
