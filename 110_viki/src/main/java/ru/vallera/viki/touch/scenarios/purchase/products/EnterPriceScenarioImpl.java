/*
 * Shows the price-input dialog for a product, passing completeScenario and
 * completeScenarioVoidResult as the two callbacks that end this scenario.
 */
package ru.vallera.viki.touch.scenarios.purchase.products;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.viki.core.scenarios.purchase.products.EnterPriceScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;

public class EnterPriceScenarioImpl implements EnterPriceScenario {

    @UI
    private DialogManager dialogManager;

    @Override
    public void executeSynced(ProductEntity product) {
        dialogManager.showDialog(DialogsPurchase.inputPrice(product, this::completeScenario, this::completeScenarioVoidResult));
    }
}
