/*
 * Helpers for advertising actions: a comparator that puts round-discount actions after all others
 * and then orders by priority, a filter that collects the actions matching a predicate, and a
 * mapping from an action's plugin class names to an action type.
 */
package ru.vallera.loyal.calculation;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import ru.vallera.discounts.ActionPluginEntity;
import ru.vallera.discounts.ActionType;
import ru.vallera.discounts.AdvertisingActionEntity;

/**
 * Вспомогательные утилиты для работы с рекламными акциями
 */
class AdvertisingActionUtils {

	/**
	 * Any round-discount action sorts after any non-round one; for example, priority 2 (round) and
	 * priority 5 (not round) sort as 5 then 2, and two actions of the same kind compare by
	 * priority ascending.
	 */
	static final Comparator<AdvertisingActionEntity> BY_PRIORITY_COMPARATOR = (o1, o2) -> {
		if (o1.isRoundDiscount() && !o2.isRoundDiscount()) {
			return 1;
		} else if (!o1.isRoundDiscount() && o2.isRoundDiscount()) {
			return -1;
		} else {
			return Double.compare(o1.getPriority(), o2.getPriority());
		}
	};

	static List<AdvertisingActionEntity> selectActions(List<AdvertisingActionEntity> actions, Predicate<AdvertisingActionEntity> condition) {
		List<AdvertisingActionEntity> result = new LinkedList<>();
		for (AdvertisingActionEntity action : actions) {
			// A null condition selects nothing, so the result is empty rather than a copy of the
			// whole list.
			if (condition != null && condition.test(action)) {
				result.add(action);
			}
		}
		return result;
	}

	static ActionType getType(AdvertisingActionEntity action) {
		ActionType result = ActionType.DEFAULT;
		// Every plugin is checked and the last one with a matching name decides the type; within
		// one name the checks run Set, Composite, FixPrice, Discount, so a name containing both
		// "Set" and "Discount" gives SET_GOODS.
		for (ActionPluginEntity plugin : action.getPlugins()) {
			if (plugin.getClassName() != null) {
				if (plugin.getClassName().contains("Set")) {
					result = ActionType.SET_GOODS;
				} else if (plugin.getClassName().contains("Composite")) {
					result = ActionType.DISCOUNT_GOODS;
				} else if (plugin.getClassName().contains("FixPrice")) {
					result = ActionType.FIX_PRICE;
				} else if (plugin.getClassName().contains("Discount")) {
					result = ActionType.DISCOUNT;
				}
			}
		}
		return result;
	}
}
