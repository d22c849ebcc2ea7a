/*
 * Common contract for steps that take a purchase with its applicable actions and return the
 * adjusted purchase.
 */
package ru.vallera.loyal.calculation;

import java.util.List;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.interfaces.ILoyTechProcess;

public interface PurchaseTuner {

	Purchase tune(ILoyTechProcess techProcess, List<AdvertisingActionEntity> actions, Purchase purchase);

}
