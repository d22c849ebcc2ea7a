/*
 * Handles a check that already holds payments when this scenario runs. After the start-key
 * validator, it loads the current check from CheckService and completes at once if there is no
 * check or it has no payments. If completed payments do not equal the total, it returns the tech
 * process to goods entry and fires the purchase-start event. If they match exactly, it asks the
 * user what to do: going to shifts switches mode, while going to the purchase opens a second
 * dialog that either runs the cancel scenario or reports the payments complete, prints the check
 * and prepares for a new check.
 */
package ru.vallera.viki.touch.scenarios.purchase.payments;

import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.loader.CynelinStartKeyValidatorScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.AddPaymentParams;
import ru.vallera.viki.core.scenarios.purchase.payments.CancelPurchaseScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.FinalizePaidPurchaseScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.PrintCheckScenario;
import ru.vallera.viki.core.scenarios.shifts.ShiftManagementMode;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPayment;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;

public class FinalizePaidPurchaseScenarioImpl implements FinalizePaidPurchaseScenario {

    private TechProcessEvents tpe;
    private TechProcessInterface tpi;
    private CheckService checkService;
    @Use
    private PrintCheckScenario printCheckScenario;
    @Use
    private CancelPurchaseScenario cancelPurchaseScenario;
    @Use
    private CynelinStartKeyValidatorScenario cynelinStartKeyValidator;
    @UI
    private DialogManager dialogManager;
    @UI
    private PurchaseManager purchaseManager;

    @Override
    public void init() {
        // Each field is filled by its callback once the bean appears; executeSynced needs
        // checkService, tpi and tpe all set.
        VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, techProcessInterface -> tpi = techProcessInterface);
        VikiBundleManager.getBeanWhenAvailable(TechProcessEvents.class, techProcessEvents -> tpe = techProcessEvents);
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, service -> checkService = service);
    }

    @Override
    public void executeSynced() {
        // The validator runs only if no instance of that scenario already exists; otherwise a
        // warning is logged and finalization continues anyway.
        if (!ScenarioExecutionManager.isScenarioExists(CynelinStartKeyValidatorScenario.class)) {
            cynelinStartKeyValidator.run();
        } else {
            LoggerFactory.getLogger(this.getClass()).warn("CynelinStartKeyValidatorScenario not completed now. Returning");
        }

        final PurchaseEntity purchase = checkService.getCheck();
        if (purchase == null || purchase.getPayments().isEmpty()) {
            completeScenario();
        } else {
            if (isAlreadyPaid(purchase)) {
                dialogManager.showDialog(DialogsPayment.warnConfirmNotFinishedPurchase(this::onGoToShifts, () -> onGoToPurchase(purchase)));
            } else {
                tpi.goToWaitGoods();
                tpe.eventPurchaseStart(purchase);
                completeScenario();
            }
        }
    }

    private void onGoToPurchase(PurchaseEntity purchase) {
        dialogManager.showDialog(DialogsPayment.warnChooseActionOnNotFinishedPurchase(this::onCancel, () -> onPrint(purchase)));
    }

    private void onCancel() {
        // The return value of the cancel scenario is not checked; this scenario completes right
        // after it.
        cancelPurchaseScenario.run();
        completeScenario();
    }

    /**
     * Leaves through a mode switch and does not call completeScenario.
     */
    private void onGoToShifts() {
        dialogManager.closeDialog();
        ScenarioExecutionManager.switchMode(ShiftManagementMode.class);
    }

    private boolean isAlreadyPaid(PurchaseEntity purchase) {
        // Subtracts the end sums of completed payments from the total. For example, a total of
        // 1000 with completed payments of 600 and 400 and an incomplete one of 200 gives 0, so
        // true. An overpayment gives a negative result and returns false.
        return purchase.getTotalSum() - purchase.getPayments().stream()
                .filter(PaymentEntity::isCompleted)
                .mapToLong(PaymentEntity::getEndSumPay)
                .sum() == 0;
    }

    private void onPrint(PurchaseEntity purchase) {
        // Builds parameters for the already finished purchase so its change can be reported with
        // the payments-complete event before the check is printed.
        AddPaymentParams addPaymentParams = AddPaymentParams.finishedPurchase(purchase);
        tpe.eventPaymentsComplete(purchase, addPaymentParams.getChange());
        printCheckScenario.runWith(addPaymentParams);
        purchaseManager.doPurchaseComplete();
        tpi.goToWaitGoods();
        tpe.eventReadyToStartNewCheck();
        completeScenario();
    }

}
