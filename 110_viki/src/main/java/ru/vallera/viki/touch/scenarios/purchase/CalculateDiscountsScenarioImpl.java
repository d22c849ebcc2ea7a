/*
 * Switches the open purchase into or out of the discount state and refreshes the sale screen to
 * match. True always moves the tech process to discounts. False moves it back to waiting for
 * goods, but only when the purchase is currently in the DISCOUNT state. A null argument, a missing
 * check, a check with no positions, and refund-by-check, tare-opening or deferred checks are all
 * left untouched. The three services arrive through availability callbacks in init.
 */
package ru.vallera.viki.touch.scenarios.purchase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.techprocess.StatePurchase;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.scenarios.purchase.CalculateDiscountsScenario;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;

public class CalculateDiscountsScenarioImpl implements CalculateDiscountsScenario
{

    private static final Logger log = LoggerFactory.getLogger(CalculateDiscountsScenarioImpl.class);
    private TechProcessInterface techProcess;
    private CheckService checkService;
    private StartLoyalService loyalService;

    @UI
    private PurchaseManager purchaseManager;

    @Override
    public void init()
    {
        VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, it -> techProcess = it);
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> checkService = it);
        VikiBundleManager.getBeanWhenAvailable(StartLoyalService.class, it -> loyalService = it);
    }

    @Override
    public void executeWith(Boolean calculateDiscounts)
    {
        if (calculateDiscounts == null) {
            log.debug("purchase is null or calculateDiscounts is null, unable to calculate discounts");
            return;
        }

        PurchaseEntity check = checkService.getCheck();
        if (check == null || check.getPositions().isEmpty() || check.isRefundByCheck() || check.isTareOpening() || check.isDeferred()) {
            return;
        }

        // The screen is refreshed only when a state transition was actually requested. For
        // example, false while in any state other than DISCOUNT changes nothing.
        boolean modified = false;
        if (calculateDiscounts) {
            techProcess.goToDiscounts();
            modified = true;
        } else if (checkService.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT) {
            techProcess.goToWaitGoods();
            modified = true;
        }
        if (modified) {
            log.debug("Enter calculate discounts with {}", calculateDiscounts);
            // The purchase is read again after the transition, and its positions are mapped
            // together with the loyalty transaction for that purchase.
            PurchaseEntity purchase = checkService.getCheck();
            purchaseManager.updateSubtotal(UIMapper.toPurchaseSubtotal(check));
            purchaseManager.updatePositions(UIMapper.mapPurchaseToUIPositions(purchase, loyalService.getLoyTransactionEntity(purchase)));
            // The discounts flag comes from the state the purchase is in after the transition, not
            // from the argument.
            purchaseManager.setDiscountsCalculated(checkService.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT);
        }


    }

}
