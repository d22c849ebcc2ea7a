/*
 * Action condition that matches when the purchase's customer has the loyalty state the flag asks
 * for: loyal customers when loyal is true, non-loyal ones when it is false.
 */
package ru.garveza.setv6.discounts.plugins;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.discounts.enums.ActionPluginRegistry;
import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.check.Customer;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.interfaces.IExternalConditionPlugin;

/**
 * Условие на состояние клиента (лояльность покупателя).
 */
public class PurchaseCustomerCondition implements IExternalConditionPlugin {

	/** true - покупатель лояльный, false - покупатель не лояльный */
	public boolean loyal;

	public PurchaseCustomerCondition() {
	}

	public PurchaseCustomerCondition(boolean loyal) {
		this.loyal = loyal;
	}

	@Override
	public boolean isConditionExecuted(CalculateSession session, Purchase purchase, AdvertisingActionEntity advertisingAction) {
		if (purchase == null || errors() != null) {
			return false;
		}

		Customer customer = purchase.getCustomer();
		// A purchase with no customer never matches, whichever way the flag is set; otherwise the
		// result is loyal equal to customer.isLoyal().
		return customer != null && ((loyal && customer.isLoyal()) || (!loyal && !customer.isLoyal()));
	}

	@Override
	public ActionPluginRegistry getPluginType() {
		return ActionPluginRegistry.CONDITION_PURCHASE_CUSTOMER;
	}
}
