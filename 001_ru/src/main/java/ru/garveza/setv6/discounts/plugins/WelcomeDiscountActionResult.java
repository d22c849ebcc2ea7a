/*
 * Applies a customer's welcome discount to a purchase. A percent discount becomes a discount entry
 * on each eligible position, while a sum discount becomes one purchase-level discount entry. The
 * session object carries per-position flags and unit limits that narrow which positions get the
 * percent discount and for how many units.
 */
package ru.garveza.setv6.discounts.plugins;

import java.io.Serializable;

import ru.vallera.discounts.ActionType;
import ru.vallera.discounts.enums.ActionPluginRegistry;
import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.check.Position;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.check.discount.DiscountPositionEntity;
import ru.vallera.loyal.check.discount.DiscountPurchaseEntity;
import ru.vallera.loyal.check.discount.DiscountType;
import ru.vallera.loyal.interfaces.IApplyObjectPlugin;

public class WelcomeDiscountActionResult implements IApplyObjectPlugin, Serializable {
	private static final long serialVersionUID = -4732266378892802559L;

	@Override
	public boolean getApplyObjects(CalculateSession calculateSession, Purchase purchase, String advertisingActionGUID,
			Long pluginNumber) {
		// Returns false without changing the purchase when an argument, the customer, or its
		// discount or type is missing, when the discount is zero, or when errors() is non-null.
		if (purchase == null || this.errors() != null || advertisingActionGUID == null || pluginNumber == null
				|| purchase.getCustomer() == null || purchase.getCustomer().getDiscount() == null
				|| purchase.getCustomer().getDiscount() == 0 || purchase.getCustomer().getDiscountType() == null)
			return false;
		if (purchase.getCustomer().getDiscountType() == DiscountType.PERCENT) {
			for (Position p : purchase.getPositions()) {
				// A position is skipped only when the session maps its id to Boolean.FALSE, so a
				// missing entry still allows it.
				if (p.getId() != null && !Boolean.FALSE.equals(calculateSession.get(Long.toString(p.getId())))
						&& p.getGoods() != null && p.getGoods().getProductType().isDiscountApplicable()) {
					Long count = (Long) calculateSession.get("count" + p.getId());
					// The session count caps units but never exceeds the position's count: a
					// session count of 5 on a 3-unit position gives 3, and no entry also gives 3.
					if (count == null || count > p.getCount()) {
						count = p.getCount();
					}
					if (count == 0) {
						continue;
					}
					DiscountPositionEntity discount = new DiscountPositionEntity();
					discount.setAdvertisingActionGUID(advertisingActionGUID);
					discount.setPluginNumber(pluginNumber);
					discount.setCount(count);
					discount.setActionType(ActionType.SECOND_PRICE);
					discount.setValue(purchase.getCustomer().getDiscount());
					discount.setType(DiscountType.PERCENT);
					p.addPositionDiscount(discount);
				}
			}
			// True even if no position qualified.
			return true;
		} else if (purchase.getCustomer().getDiscountType() == DiscountType.SUM) {
			DiscountPurchaseEntity discount = new DiscountPurchaseEntity();
			discount.setAdvertisingActionGUID(advertisingActionGUID);
			discount.setPluginNumber(pluginNumber);
			discount.setValue(purchase.getCustomer().getDiscount());
			discount.setType(DiscountType.SUM);
			purchase.addPurchaseDiscount(discount);
			return true;
		}
		// Any other discount type applies nothing.
		return false;
	}

	public ActionPluginRegistry getPluginType() {
		return ActionPluginRegistry.APPLY_OBJECT_WELCOME;
	}

	public String getPluginName() {
		return null;
	}

	/**
	 * Reports SUM whatever the customer's discount type.
	 */
	public DiscountType getDiscountType() {
		return DiscountType.SUM;
	}
}
