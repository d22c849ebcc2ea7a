/*
 * Builds two discount actions from nested plugin property entities, in the shape the cash keeps
 * them, and runs them through DoProcessing.doDiscount over a three-position purchase. It then
 * checks each position's discount, its new sum and the check total. The helpers nest: prop makes a
 * property with optional children, row and plugin group properties, and action wraps plugins into
 * an active automatic action. position sets cost, original cost and sum to the same value, so each
 * discount shows as cost minus sum.
 */
package ru.vallera.loyal.calculation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.vallera.discounts.ActionPluginEntity;
import ru.vallera.discounts.ActionPluginPropertyEntity;
import ru.vallera.discounts.ApplyMode;
import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.product.LoyalProductEntity;
import ru.vallera.pos.currency.CurrencyHandler;
import ru.garveza.setv6.discounts.plugins.CompositeApplyObject;
import ru.garveza.setv6.discounts.plugins.PurchaseAmountCondition;
import ru.garveza.setv6.discounts.plugins.Row;
import ru.garveza.setv6.discounts.plugins.SetApplyObject;

/**
 * A set action (10% on goods RA + RB) and an action with a purchase amount condition (5% on goods C
 * when the check is at least 500 rub), stored as plugin properties the way the cash stores actions.
 */
class DoProcessingTest {

	@Test
	void setAndAmountConditionActionsGiveTheirDiscounts() {
		// The value type is given as a class name string because that nested enum is only named,
		// never referenced. Each row names one required good, RA or RB, with value 1000 and count
		// 1000.
		AdvertisingActionEntity set = action("set", plugin(SetApplyObject.class.getName(),
				prop("valueType", "PERCENT", "ru.garveza.setv6.discounts.plugins.DefaultSetApplyObject$ValueType"),
				prop("maxCount", "0", Long.class),
				prop("rows", "", ArrayList.class, row(0, "RA"), row(1, "RB"))));
		// The composite object gives its discount only to the goods in item, here C. The amount
		// condition compares the check sum with summa 50000; 80000 is more, so the condition
		// holds.
		AdvertisingActionEntity amount = action("amount",
				plugin(CompositeApplyObject.class.getName(), prop("value", "500", Long.class),
						prop("valueType", "PERCENT", CompositeApplyObject.ValueType.class),
						prop("maxCount", "0", Long.class), prop("applyCount", "0", Long.class),
						prop("applyType", "ALL", CompositeApplyObject.ApplyType.class),
						prop("item", "", HashSet.class, prop("item[0]", "C", String.class))),
				plugin(PurchaseAmountCondition.class.getName(), prop("summa", "50000", Long.class),
						prop("typeOfComparison", "MORE", PurchaseAmountCondition.TypeOfComparison.class)));
		Purchase purchase = new Purchase();
		purchase.setDateCreate(new Date());
		purchase.getPositions().addAll(Arrays.asList(position(1, "A", "RA", 10000), position(2, "B", "RB", 20000), position(3, "C", "RC", 50000)));
		// 80000 is the sum of the three position sums: 10000 + 20000 + 50000.
		purchase.setCheckSum(80000L);
		LoyTechProcess techProcess = new LoyTechProcess();
		// The currency handler must be on the processing session before doDiscount runs.
		techProcess.getProcessingSession().setCurrencyHandler(new CurrencyHandler());

		Purchase result = DoProcessing.doDiscount(techProcess, Arrays.asList(set, amount), purchase);

		// Value 1000 gives 10%, so 10000 → 1000 and 20000 → 2000. Value 500 gives 5%, so 50000 →
		// 2500.
		assertEquals(Arrays.asList(1000L, 2000L, 2500L), Arrays.asList(result.getPositions().get(0).getDiscountValue(),
				result.getPositions().get(1).getDiscountValue(), result.getPositions().get(2).getDiscountValue()));
		// Each sum is cost minus discount: 10000 − 1000 = 9000, 20000 − 2000 = 18000, 50000 − 2500
		// = 47500.
		assertEquals(Arrays.asList(9000L, 18000L, 47500L), Arrays.asList(result.getPositions().get(0).getSum(),
				result.getPositions().get(1).getSum(), result.getPositions().get(2).getSum()));
		// 1000 + 2000 + 2500 = 5500.
		assertEquals(5500L, result.getDiscountValueTotal());
	}

	private static Position position(long id, String item, String remoteId, long cost) {
		LoyalProductEntity goods = new LoyalProductEntity();
		goods.setMarkingOfTheGood(item);
		goods.setRemoteId(remoteId);
		goods.setPrecision(1.0);
		Position position = new Position();
		position.setId(id);
		position.setNumber(id);
		position.setGoods(goods);
		position.setGoodsItem(item);
		position.setCost(cost);
		position.setOriginalCost(cost);
		// A count of 1000 with a sum equal to the cost marks a single unit.
		position.setCount(1000L);
		position.setSum(cost);
		return position;
	}

	private static ActionPluginPropertyEntity row(int index, String remoteId) {
		return prop("rows[" + index + "]", "", Row.class, prop("value", "1000", Long.class), prop("remoteId", remoteId, String.class),
				prop("count", "1000", Long.class), prop("id", String.valueOf(index), Integer.class));
	}

	/**
	 * Both actions get the same priority, 1000. The plugins go into a HashSet, so their order does
	 * not matter here.
	 */
	private static AdvertisingActionEntity action(String guid, ActionPluginEntity... plugins) {
		AdvertisingActionEntity action = new AdvertisingActionEntity();
		action.setGuid(guid);
		action.setName(guid);
		action.setActive(true);
		action.setMode(ApplyMode.AUTOMATIC);
		action.setUseRestrictions(true);
		action.setPriority(1000);
		action.setPlugins(new HashSet<>(Arrays.asList(plugins)));
		return action;
	}

	private static ActionPluginEntity plugin(String className, ActionPluginPropertyEntity... properties) {
		ActionPluginEntity plugin = new ActionPluginEntity();
		plugin.setClassName(className);
		plugin.setProperties(new HashSet<>(Arrays.asList(properties)));
		return plugin;
	}

	/**
	 * clazz is either a Class, whose name is taken, or a class name String for types named only by
	 * string; any other type fails the cast. A property with no children gets null properties
	 * rather than an empty set.
	 */
	private static ActionPluginPropertyEntity prop(String name, String value, Object clazz, ActionPluginPropertyEntity... children) {
		ActionPluginPropertyEntity property = new ActionPluginPropertyEntity();
		property.setName(name);
		property.setValue(value);
		property.setClassName(clazz instanceof Class ? ((Class<?>) clazz).getName() : (String) clazz);
		Set<ActionPluginPropertyEntity> set = new HashSet<>(Arrays.asList(children));
		property.setProperties(children.length == 0 ? null : set);
		return property;
	}
}
