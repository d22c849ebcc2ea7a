package ru.vallera.loyal.interfaces;

import java.util.List;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.discounts.enums.ActionPluginRegistry;
import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.check.Purchase;

/**
 * A condition of an advertising action: the action applies only when all its conditions hold.
 */
public interface IExternalConditionPlugin {

	boolean isConditionExecuted(CalculateSession session, Purchase purchase, AdvertisingActionEntity advertisingAction);

	/**
	 * @return the errors of the plugin's settings, or null when they are valid
	 */
	default List<String> errors() {
		return null;
	}

	ActionPluginRegistry getPluginType();
}
