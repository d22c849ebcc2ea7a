/*
 * Holds apply objects, each tying an article to a new fixed price, and adds one fixed-price
 * discount to the first purchase position that matches. errors() validates the objects, and the
 * purchase pass runs only when errors() returns null, so bad settings yield no discount. The
 * session is read for two per-position entries written by condition plugins such as
 * GoodsCountCondition: a Boolean under the bare id that excludes the position when false, and a
 * Long under "count" plus the id that lowers the quantity to discount.
 */
package ru.garveza.setv6.discounts.plugins;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.vallera.discounts.ActionType;
import ru.vallera.discounts.enums.ActionPluginRegistry;
import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.check.discount.DiscountPositionEntity;
import ru.vallera.loyal.check.discount.DiscountType;
import ru.vallera.loyal.interfaces.IApplyObjectPlugin;

/**
 * Плагин для акции "Фиксированная цена" По заданным в нем артикулам задает фиксированные цены
 *
 */
public class FixPriceApplyObject implements IApplyObjectPlugin, Serializable {

	private static final long serialVersionUID = 4236549860514728706L;
	private String pluginName;

	// Объекты применения скидки {@link ApplyObject}
	private List<ApplyObject> applyObjects;

	public FixPriceApplyObject() {
	}

	/**
	 * The singleton list is only a source; its element is copied into the lazily created
	 * ArrayList, so the plugin's own list stays mutable.
	 */
	public FixPriceApplyObject(ApplyObject applyObject) {
		this(Collections.singletonList(applyObject));
	}

	/**
	 * Elements are appended to the plugin's own list rather than the argument being kept; a null
	 * argument fails in addAll.
	 */
	public FixPriceApplyObject(List<ApplyObject> applyObjects) {
		getApplyObjects().addAll(applyObjects);
	}

	/**
	 * Creates the list on first access, so this getter never returns null, while errors() reads
	 * the field directly and reports it undefined if nothing ever called this getter.
	 */
	public List<ApplyObject> getApplyObjects() {
		if (applyObjects == null) {
			applyObjects = new ArrayList<ApplyObject>();
		}
		return applyObjects;
	}

	/**
	 * Returns null when valid and a message list otherwise, so callers test for null, not
	 * emptiness. Any apply type other than ALL needs an apply count, because MIN_CONDITION
	 * compares with it and OVERFLOW subtracts it.
	 */
	@Override
	public List<String> errors() {
		List<String> errors = new ArrayList<String>();
		if (applyObjects != null) {
			for (ApplyObject applyObject : applyObjects) {
				if (applyObject.getItem() == null || applyObject.getItem().isEmpty()) {
					errors.add("Not specified article");
				}

				if (applyObject.getMaxCount() != null && applyObject.getMaxCount() < 0) {
					errors.add("The maximum number is incorrect");
				}

				if (applyObject.getNewPrice() < 0) {
					errors.add("Price is incorrect");
				}

				if (applyObject.getApplyType() != ApplyObject.ApplyType.ALL && applyObject.getApplyCount() == null) {
					errors.add("Apply count not defined while applyType not equal ALL");
				}
			}
		} else {
			errors.add("Not define applyObjects");
		}
		return errors.isEmpty() ? null : errors;
	}

	@Override
	public boolean getApplyObjects(CalculateSession session, Purchase purchase, String advertisingActionGUID,
			Long pluginNumber) {
		// Without a valid setup, an action GUID and a plugin number, no position is examined and
		// false is returned.
		if (errors() == null && advertisingActionGUID != null && pluginNumber != null) {
			for (int posNum = 0; posNum < purchase.getPositions().size(); posNum++) {
				Position position = purchase.getPositions().get(posNum);
				if (position.getId() != null) {
					// A false flag left by a condition plugin excludes the position; null means no
					// plugin has judged it yet.
					Boolean valid = (Boolean) session.get(Long.toString(position.getId()));
					if (valid != null && !valid.booleanValue()) {
						continue;
					}
					if (position.getGoods() == null
							|| !position.getGoods().getProductType().isDiscountApplicable()) {
						continue;
					}
					// A stored count can only lower the quantity: a null or larger value falls
					// back to the position count, so count 2500 with stored 2000 gives 2000.
					Long count = (Long) session.get("count" + position.getId());
					if (count == null || count > position.getCount()) {
						count = position.getCount();
					}
					if (count != 0) {
						for (ApplyObject applyObject : applyObjects) {
							Long discountCount = count;
							// Articles match ignoring case; when several apply objects match, the
							// first that passes its type check is used.
							if (position.getGoods().getMarkingOfTheGood().equalsIgnoreCase(applyObject.getItem())) {
								// MIN_CONDITION compares the full position count, not the lowered
								// count, with the apply count.
								if (applyObject.getApplyType() == ApplyObject.ApplyType.MIN_CONDITION) {
									if (position.getCount() < applyObject.getApplyCount()) {
										continue;
									}
								} else if (applyObject.getApplyType() == ApplyObject.ApplyType.OVERFLOW) {
									// OVERFLOW discounts only the excess: count 5000 with apply
									// count 3000 leaves 2000, and zero or less skips this object.
									discountCount = count - applyObject.getApplyCount();
									if (discountCount <= 0) {
										continue;
									}
								}
								// A null or zero max count means no cap.
								if (applyObject.getMaxCount() != null && applyObject.getMaxCount() != 0) {
									discountCount = Math.min(applyObject.getMaxCount(), discountCount);
								}
								DiscountPositionEntity discount = new DiscountPositionEntity();
								discount.setAdvertisingActionGUID(advertisingActionGUID);
								discount.setPluginNumber(pluginNumber);
								discount.setType(DiscountType.PRICE);
								discount.setValue(applyObject.getNewPrice());
								discount.setCount(discountCount);
								discount.setActionType(ActionType.FIX_PRICE);
								position.addPositionDiscount(discount);
								// Returning here means at most one position gets this plugin's
								// discount per call.
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public ActionPluginRegistry getPluginType() {
		return ActionPluginRegistry.APPLY_OBJECT_FIX_PRICE;
	}

	@Override
	public String getPluginName() {
		return pluginName;
	}

	@Override
	public DiscountType getDiscountType() {
		return DiscountType.PRICE;
	}

}
