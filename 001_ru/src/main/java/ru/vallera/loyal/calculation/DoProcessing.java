/*
 * Public entry for discount calculation: it checks the inputs, stores the actions on the tech
 * process and hands the work to CycleProcessing.calculate. It strips all discounts from the
 * purchase when inputs are missing or the calculation throws.
 */
package ru.vallera.loyal.calculation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.interfaces.ILoyTechProcess;

public class DoProcessing {

	private static final Logger log = LoggerFactory.getLogger(DoProcessing.class);

	public static Purchase doDiscount(ILoyTechProcess techProcess, List<AdvertisingActionEntity> actions, Purchase originalPurchase) {
		log.info("============ LoyalCalculation: doDiscount start ============");
		// Without a tech process or an action list nothing is calculated, but discounts are still
		// removed so none are left stale.
		if (techProcess == null || actions == null) {
			log.error("Error discount calculation, actions or techProcess is empty.");
			PurchaseUtils.removeAllDiscounts(originalPurchase);
			return originalPurchase;
		}
		
		log.info("GeneralInteractionMethod: {}", techProcess.getLoyaltyProperties().getGeneralInteractionMethod());
		if (log.isTraceEnabled()) {
			log.trace("Total {} advertising actions for calculation:", actions.size());
			for (AdvertisingActionEntity action : actions) {
				log.trace(action.toString());
			}				
			log.trace("Purchase for calculation:");
			log.trace("------------------------------");
			log.trace(originalPurchase.toStringDetailed());
			log.trace("------------------------------");
		}

		Purchase result = originalPurchase;
		try {
			// Set before the calculation call, which receives the same tech process.
			techProcess.setAdvertisingActions(actions);

			result = CycleProcessing.calculate(techProcess, actions, originalPurchase);

			log.info("============ LoyalCalculation: doDiscount success ============");
		} catch (Exception e) {
			log.error("============ LoyalCalculation: doDiscount failed ============");
			log.error("", e);
			PurchaseUtils.removeAllDiscounts(result);
		}

		return result;
	}
}
