package ru.vallera.loyal.interfaces;

import java.util.List;

import ru.vallera.discounts.enums.ActionPluginRegistry;
import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.check.discount.DiscountType;

/**
 * The part of an advertising action that puts its discounts on the purchase.
 */
public interface IApplyObjectPlugin {

	/**
	 * Adds the discounts of the action to the purchase.
	 *
	 * @return true when at least one discount was added
	 */
	boolean getApplyObjects(CalculateSession session, Purchase purchase, String advertisingActionGUID, Long pluginNumber);

	/**
	 * @return the errors of the plugin's settings, or null when they are valid
	 */
	default List<String> errors() {
		return null;
	}

	ActionPluginRegistry getPluginType();

	String getPluginName();

	DiscountType getDiscountType();
}
