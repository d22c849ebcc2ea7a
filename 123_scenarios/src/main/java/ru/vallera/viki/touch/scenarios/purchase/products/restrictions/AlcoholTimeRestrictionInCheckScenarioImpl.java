/*
 * Checks that every alcohol position already in the open check may still be sold at this moment.
 * init wires the check service and the product limits service once they become available.
 * executeSynced passes each spirits position to the limits service and reports true, or shows a
 * time-restriction alert and reports false when it closes.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.restrictions;

import ru.vallera.pos.catalog.limits.ProductLimitsService;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.exception.ProductLimitException;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.AlcoholTimeRestrictionInCheckScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;

public class AlcoholTimeRestrictionInCheckScenarioImpl implements AlcoholTimeRestrictionInCheckScenario {

    private CheckService cs;
    private ProductLimitsService alcoholService;

    @UI
    private DialogManager dialogManager;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, csi -> this.cs = csi);
        VikiBundleManager.getBeanWhenAvailable(ProductLimitsService.class, als -> this.alcoholService = als);
    }

    @Override
    public void executeSynced() {
        try {
            PurchaseEntity purchase = cs != null ? cs.getCheck() : null;
            // No open check, or an outflow or inflow refund check, needs no time check, so the
            // scenario passes at once.
            if (purchase == null || purchase.isOutflowOrInflowRefund()) {
                completeScenario(true);
                return;
            }

            // forEach stops at the first position the limits service rejects with
            // ProductLimitException; the limit carried by that exception is what the alert shows.
            purchase.getPositions().stream()
                    .filter(p -> p instanceof PositionSpiritsEntity)
                    .map(p -> (PositionSpiritsEntity) p)
                    .forEach(alcoholService::checkSaleAvailable);
            completeScenario(true);
        } catch (ProductLimitException e) {
            dialogManager.showDialog(
                    DialogsPurchase.alertTimeRestriction(e.getLimit(), () -> completeScenario(false))
            );
        }
    }

}
