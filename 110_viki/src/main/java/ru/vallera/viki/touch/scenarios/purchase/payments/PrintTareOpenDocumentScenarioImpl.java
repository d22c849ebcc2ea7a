/*
 * Prints the tare opening document for a purchase. The success dialog is shown first, then the
 * document is printed and the scenario completes with true. Any exception, not only printer ones,
 * is logged and handed to PrintErrorScenario. Its retry calls the same method again, showing the
 * dialog again; its cancel runs the purchase cancellation and completes with false.
 */
package ru.vallera.viki.touch.scenarios.purchase.payments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.PrintErrorScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.CancelPurchaseScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.PrintTareOpenDocumentScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPayment;
import ru.vallera.viki.gwt.main.UI;

/**
 * Сценарий печати документа открытия баклаги
 */
public class PrintTareOpenDocumentScenarioImpl implements PrintTareOpenDocumentScenario {

    private static final Logger log = LoggerFactory.getLogger(PrintTareOpenDocumentScenarioImpl.class);

    private TechProcessInterface tpi;

    @Use
    private CancelPurchaseScenario cancelPurchase;

    @UI
    private DialogManager dialogManager;

    @Override
    public void init() {
        // tpi is filled from a callback once its bundle is available; printing assumes it has
        // arrived by then.
        VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, tp -> tpi = tp);
    }

    @Override
    public void executeSynced(PurchaseEntity purchase) {
        tryPrintTareOpenDocument(purchase);
    }

    private void tryPrintTareOpenDocument(PurchaseEntity purchase) {
        dialogManager.showDialog(DialogsPayment.successTareOpeningComplete());
        try {
            tpi.printTareOpenDocument(purchase);
            completeScenario(true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            PrintErrorScenario.run(e, () -> tryPrintTareOpenDocument(purchase), () -> {
                cancelPurchase.run();
                completeScenario(false);
            });
        }
    }
}
