/*
 * Checks a product whose tax is NDS_20 or NDS_20_CALCULATED against the printer's license state 1.
 * When that license is inactive, it shows an alert with a deny action and a proceed action. A flag
 * in the purchase manager short-circuits later runs: completeTrue sets it on every allowed path,
 * including products with other taxes, so after the first allowed product the scenario passes
 * immediately.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.restrictions;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.Tax20ValidationScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.cynelin.start.catalog.Tax;

public class Tax20ValidationScenarioImpl implements Tax20ValidationScenario {

    @UI
    private PurchaseManager purchaseManager;
    @UI
    private DialogManager dialogManager;

    private FiscalPrinter fp;
    private TechProcessEvents tpe;
    /**
     * Kept so completeFalse can raise the sale-denied event for the product that opened the alert.
     */
    private ProductEntity product;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, printer -> this.fp = printer);
        VikiBundleManager.getBeanWhenAvailable(TechProcessEvents.class, tpe -> this.tpe = tpe);
    }

    @Override
    public void executeSynced(ProductEntity product) {
        this.product = product;
        if (purchaseManager.isTax20Confirmed()) {
            completeTrue();
            return;
        }
        if (product.getTax() != Tax.NDS_20 && product.getTax() != Tax.NDS_20_CALCULATED) {
            completeTrue();
            return;
        }
        if (fp.getLicenseState(1).isActive()) {
            completeTrue();
            return;
        }
        // The alert receives the deny handler first and the proceed handler second.
        dialogManager.showDialog(
                DialogsPurchase.alertTax20Inactive(this::completeFalse, this::completeTrue)
        );
    }

    private void completeFalse() {
        tpe.eventAttemptSaleDeniedGoods(product);
        completeScenario(false);
    }

    private void completeTrue() {
        purchaseManager.setTax20Confirmed(true);
        completeScenario(true);
    }

}
