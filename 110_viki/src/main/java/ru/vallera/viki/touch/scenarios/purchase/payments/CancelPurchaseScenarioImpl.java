/*
 * Cancels the current purchase. It first voids any bank transaction through the void scenario, and
 * only when that returns a result does it cancel the check in the tech process, mark the purchase
 * complete in the UI and finish with a void result. Any exception goes to handleError, which picks
 * a fiscal-printer dialog. That dialog's repeat action completes this scenario and then calls
 * cancelPurchase again, so a retry re-enters the whole sequence from the bank void. A bank-void
 * error is reported through errorBankVoid, whose dialog also retries cancelPurchase.
 */
package ru.vallera.viki.touch.scenarios.purchase.payments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterExceptionType;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.CancelPurchaseScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.VoidBankTransactionScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsFiscal;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPayment;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.VikiLang;
import ru.cynelin.start.StartProductInfo;

public class CancelPurchaseScenarioImpl implements CancelPurchaseScenario {

    private static final Logger log = LoggerFactory.getLogger(CancelPurchaseScenarioImpl.class);
    /**
     * Set by the callback registered in init, so it is null until the tech process bean becomes
     * available.
     */
    private TechProcessInterface techProcess;
    @Use
    private VoidBankTransactionScenario voidBankTransaction;
    @Use
    private ShutdownScenario shutdown;
    @UI
    private DialogManager dialogManager;
    @UI
    private PurchaseManager purchaseManager;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, techProcessInterface -> techProcess = techProcessInterface);
    }

    @Override
    public void executeSynced() {
        cancelPurchase();
    }

    private void cancelPurchase() {
        try {
            // The cancellation steps run only when the void scenario returns a non-empty Optional;
            // errorBankVoid is passed as its error handler.
            if (voidBankTransaction.run(this::errorBankVoid).isPresent()) {
                dialogManager.showSpinner(VikiLang.getString("Purchase.Cancellation"));
                techProcess.cancelCheck();
                purchaseManager.doPurchaseComplete();
                completeScenarioVoidResult();
            }
        } catch (Exception e) {
            log.error("Exception on cancel purchase", e);
            handleError(e, this::cancelPurchase);
        }
    }

    private void handleError(Exception e, Runnable onRepeat) {
        // Only fiscal-printer exceptions can get the two specific dialogs; every other exception,
        // and fiscal errors with other types and statuses, reach the generic alert below.
        if (e instanceof FiscalPrinterException) {
            FiscalPrinterException fpe = (FiscalPrinterException) e;
            if (fpe.getExceptionType() == FiscalPrinterExceptionType.BEFORE_FISCALIZE) {
                dialogManager.showDialog(DialogsFiscal.alertPurchaseRegistrationError(e.getMessage(), () -> completeAndRun(onRepeat)));
                return;
            }
            StatusFP.Status status = fpe.getFiscalPrinterStatus();
            if (status == StatusFP.Status.END_PAPER || status == StatusFP.Status.OPEN_COVER) {
                dialogManager.showDialog(DialogsFiscal.alertFiscalOutOfPaper(() -> completeAndRun(onRepeat)));
                return;
            }
        }
        // In standalone mode the restart action is a soft restart, otherwise a full restart; both
        // pass TRY_REPEAT_ERROR as the exit reason, and the standalone flag is also given to the
        // dialog.
        boolean standalone = StartProductInfo.getInstance().isStandalone();
        dialogManager.showDialog(
                DialogsFiscal.alertFiscalError(e.getMessage(),
                    standalone ? () -> shutdown.softRestart(ExitReason.TRY_REPEAT_ERROR) : () -> shutdown.restart(ExitReason.TRY_REPEAT_ERROR),
                    () -> completeAndRun(onRepeat),
                    standalone
                )
        );
    }

    private void completeAndRun(Runnable onRepeat) {
        // The current run is completed before the repeat action starts, so the retry begins only
        // after this scenario has finished.
        completeScenario();
        onRepeat.run();
    }

    private void errorBankVoid(ScenarioException exception) {
        dialogManager.showDialog(DialogsPayment.alertBankVoidError(exception.getMessage(), this::cancelPurchase));
    }
}
