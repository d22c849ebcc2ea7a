/*
 * Chains the inner tuners so that each one receives the purchase returned by the previous one, and
 * the last result is returned.
 */
package ru.vallera.loyal.calculation;

import java.util.Arrays;
import java.util.List;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.interfaces.ILoyTechProcess;

/**
 * Корректировщик рвущихся позиций:
 * разбивает позицию на нервущиеся, затем корректирует скидки.
 */
public class FL54Tuner implements PurchaseTuner {
	/**
	 * Order matters: splitting runs first, so the final discount tuner only sees pieces still
	 * flagged after splitting.
	 */
	private static final List<PurchaseTuner> tuners = Arrays.asList(
			new FL54SplitPositionsTuner(),
			new FL54FinalDiscountTuner()
	);

	@Override
	public Purchase tune(ILoyTechProcess techProcess, List<AdvertisingActionEntity> actions, Purchase purchase) {
		// A null purchase returns null without calling any inner tuner.
		if (purchase == null) {
			return null;
		}
		for (PurchaseTuner tuner : tuners) {
			purchase = tuner.tune(techProcess, actions, purchase);
		}
		return purchase;
	}



}
