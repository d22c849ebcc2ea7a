/*
 * Lets the cashier set a prepayment on the current check. executeSynced opens a sum dialog filled
 * with the check's current prepayment, with a limit from calculateMaxPrepaid and an over-limit
 * message. The check service is assigned in init through a bean callback.
 */
package ru.vallera.viki.touch.scenarios.purchase.products;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.techprocess.StatePurchase;
import ru.vallera.viki.core.scenarios.purchase.products.ApplyPrePaymentScenario;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;

public class ApplyPrePaymentScenarioImpl implements ApplyPrePaymentScenario {

    @UI
    private DialogManager dialogManager;

    @UI
    private PurchaseManager purchaseManager;

    private CheckService checkService;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> checkService = it);
    }

    @Override
    public void executeSynced() {
        PurchaseEntity purchase = checkService.getCheck();
        // On confirm, the sum is applied and the subtotal is rebuilt from the re-read check. The
        // discounts-calculated flag is set only when the current entry is in the DISCOUNT state.
        // Confirm and cancel both complete the scenario.
        dialogManager.showInputDialog(
                DialogsPurchase.inputSum("Сумма предоплаты", purchase.getPrepaymentSum(), purchase.calculateMaxPrepaid(), "Превышает сумму чека с учетом способа расчета", sum -> {
                    checkService.applyPrePayment(sum);
                    this.purchaseManager.updateSubtotal(UIMapper.toPurchaseSubtotal(checkService.getCheck()));
                    this.purchaseManager.setDiscountsCalculated(checkService.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT);
                    completeScenario();
                }, this::completeScenario)
        );
    }

}
