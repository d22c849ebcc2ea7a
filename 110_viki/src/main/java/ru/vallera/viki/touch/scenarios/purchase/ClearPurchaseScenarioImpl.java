/*
 * Empties the current purchase. It returns the tech process to waiting for goods, deletes every
 * position one at a time, and removes the purchase if it is now empty. Then it releases the
 * operation lock through CheckOperationAvailableScenario and tells the purchase manager the
 * purchase is complete. Without a purchase it only logs a warning and returns.
 */
package ru.vallera.viki.touch.scenarios.purchase;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.scenarios.purchase.CheckOperationAvailableScenario;
import ru.vallera.viki.core.scenarios.purchase.ClearPurchaseScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;

public class ClearPurchaseScenarioImpl implements ClearPurchaseScenario
{

    private static final Logger log = LoggerFactory.getLogger(ClearPurchaseScenarioImpl.class);
    private TechProcessInterface techProcess;
    private CheckService checkService;

    @UI
    private PurchaseManager purchaseManager;
    @Use
    private CheckOperationAvailableScenario checkOperationAvailableScenario;

    @Override
    public void init()
    {
        VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, techProcessInterface -> techProcess = techProcessInterface);
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, csi -> checkService = csi);
    }

    @Override
    public void execute()
    {
        PurchaseEntity purchase = checkService.getCheck();
        if (purchase == null) {
            log.warn("No purchase to clear");
            return;
        }
        // This transition happens before any deletion, so a purchase in the discount state is
        // moved back to waiting for goods first.
        techProcess.goToWaitGoods();

        // The loop walks a copy of the position list, so changes deletePosition makes to the live
        // list do not affect it. The first CashException is rethrown as a ScenarioException. When
        // that happens, the positions after it are not deleted, and the unlock and completion
        // steps below are skipped.
        for (PositionEntity position : new ArrayList<>(purchase.getPositions())) {
            try {
                techProcess.deletePosition(position);
            } catch (CashException e) {
                log.error("Unable to delete position {}", position, e);
                throw ScenarioException.wrap(e);
            }
        }

        if (checkService.checkIsPresent()) {
            checkService.deletePurchaseIfEmpty(true);
        }
        // Passing false releases the operation lock, so the lock is released only after every
        // position deletion has succeeded.
        checkOperationAvailableScenario.runWith(false);
        purchaseManager.doPurchaseComplete();
    }
}
