/*
 * Guards adding a product to an open tare: a product that is neither alcohol nor unpacked is
 * refused with an alert, and anything else passes with true.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.restrictions;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.viki.core.events.IdleEventListener;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.CheckOpenTareRestrictionScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.product.ProductHandler;

/**
 * Не даём добавить в открытую тару запакованный продукт, если он не является алкоголем.
 */
public class CheckOpenTareRestrictionScenarioImpl implements CheckOpenTareRestrictionScenario, IdleEventListener {

    @UI
    private DialogManager dialogManager;

    @Override
    public void executeSynced(ProductHandler productHandler) {
        ProductEntity product = productHandler.getProduct();
        boolean isAlcohol = product instanceof ProductSpiritsEntity;

        // Alcohol passes whether packed or not, and a non-alcohol product passes only when
        // isUnpacked is true. Closing the alert calls completeScenarioVoidResult rather than
        // completeScenario.
        if(!isAlcohol && !product.isUnpacked()) {
            dialogManager.showDialog(DialogsPurchase.alertPackedProductInOpenTare(
                    V.L("Purchase.OpenTare.ForbiddenProduct"),
                    this::completeScenarioVoidResult
            ));
            return;
        }

        completeScenario(true);
    }

}
