/*
 * Decides whether a product may be sold in open tare. Spirits products that are excise, or can be
 * sent to EGAIS as soft alcoholic, pass at once. Every other product gets an alert whose callback
 * ends the scenario with no result.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.restrictions;

import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.viki.core.events.IdleEventListener;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.CheckOpenTareRestrictionScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.product.ProductHandler;

public class CheckOpenTareRestrictionScenarioImpl implements CheckOpenTareRestrictionScenario, IdleEventListener {

	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced(ProductHandler product) {
		// The instanceof test comes first, so the cast in the second clause runs only on spirits
		// products.
		if (product.getProduct() instanceof ProductSpiritsEntity
				&& (product.getProduct().isExcise() || ((ProductSpiritsEntity) product.getProduct()).canBeSentToEGAISAsSoftAlcoholic())) {
			completeScenario(true);
		} else {
			dialogManager.showDialog(DialogsPurchase.alertNonAlcoholInOpenTare(this::completeScenarioVoidResult));
		}
	}

}
