/*
 * Finishes a paid purchase: it may first close the deferred sale this purchase is linked to, then
 * shows the result dialog, fiscalizes and saves the check, and waits for the cashier to end the
 * scenario. executeSynced starts the chain with completeInner as the final step. Every printer
 * error goes through PrintErrorScenario, which either retries the failed step or cancels the
 * purchase. The shared enabledActionProperty stays false while printing runs and turns true once
 * the check is done. That enables the dialog buttons and lets drawer-close and barcode events
 * finish the scenario.
 */
package ru.vallera.viki.touch.scenarios.purchase.payments;

import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.bank.datastruct.BankTypeEnum;
import ru.vallera.pos.cashdrawer.CashDrawerModule;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.payments.BankCardPaymentEntity;
import ru.vallera.pos.payments.BarterPaymentEntity;
import ru.vallera.pos.payments.CashPaymentEntity;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.payments.PaymentTransactionEntity;
import ru.vallera.pos.settings.BankSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.events.BarcodeEventListener;
import ru.vallera.viki.core.events.CashDrawerEventListener;
import ru.vallera.viki.core.scenarios.common.PrintErrorScenario;
import ru.vallera.viki.core.scenarios.purchase.CheckOperationAvailableScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.AddPaymentParams;
import ru.vallera.viki.core.scenarios.purchase.payments.CancelPurchaseScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.PrintCheckScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPayment;
import ru.vallera.viki.gwt.dialogs.collection.DialogsRefund;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.lang.VikiLang;
import ru.cynelin.start.server.hub.HubServerBridge;

/**
 * Класс обрабатывает пробитие чека и далее по сценарию
 */
public class PrintCheckScenarioImpl implements PrintCheckScenario, CashDrawerEventListener, BarcodeEventListener {

    private static final Logger log = LoggerFactory.getLogger(PrintCheckScenarioImpl.class);

    private TechProcessInterface tpi;

    private FiscalPrinter fiscalPrinter;

    private HubServerBridge hub;

    /**
     * Gate read by the dialog buttons bound to it, eventCloseDrawer and eventBarcode; each
     * executeSynced replaces it with a new property set to false.
     */
    private VikiBooleanProperty enabledActionProperty;

    @Use
    private CancelPurchaseScenario cancelPurchase;

    @Use
    private CheckOperationAvailableScenario checkOperationAvailableScenario;

    @UI
    private DialogManager dialogManager;

    private CashDrawerModule cashDrawer;

    private BankSettings bankSettings;

    @Override
    public void init() {
        // Settings are read once here, while the device and hub fields are filled from callbacks
        // when their bundles become available, so printing assumes all of them have arrived.
        bankSettings = SettingsManager.getSettings(BankSettings.class);
        VikiBundleManager.getBeanWhenAvailable(CashDrawerModule.class, cd -> cashDrawer = cd);
        VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, techProcessInterface -> tpi = techProcessInterface);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fpm -> fiscalPrinter = fpm);
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, bridge -> hub = bridge);
    }

    @Override
    public void executeSynced(AddPaymentParams paymentParams) {
        enabledActionProperty = VikiBooleanProperty.of(false);
        // completeInner is passed on as onReady, the action the result dialog runs when the
        // cashier confirms.
        tryToVoidOriginalDefer(paymentParams, this::completeInner);
    }

    /**
     * Reached from the result dialog, the drawer-close and barcode events, a finished second-copy
     * print, and the cancel branches of the error dialogs.
     */
    private void completeInner() {
        cashDrawer.stopWaitingCloseDrawer();
        checkOperationAvailableScenario.runWith(false);
        completeScenario();
    }

    @Override
    public void eventCloseDrawer() {
        // Ignored until the gate is open, so closing the drawer while the check is still printing
        // does not end the scenario.
        if (enabledActionProperty.get()) {
            completeInner();
        }
    }

    /**
     * The sale purchase linked through getSalePurchase is closed first only if it is deferred and
     * the printer firmware supports deferred documents; in every other case fiscalization starts
     * straight away.
     */
    private void tryToVoidOriginalDefer(AddPaymentParams paymentParams, Runnable onReady) {
        PurchaseEntity originalPurchase = paymentParams.getPurchase().getSalePurchase();
        if (originalPurchase != null && originalPurchase.isDeferred() && fiscalPrinter.getInfo().getFirmware().isDeferSupported()) {
            try {
                dialogManager.showSpinner(V.L("Purchase.Defer.CloseDialogCaption", originalPurchase.getNumber()));
                tpi.printDeferCheck(originalPurchase, true, true);
                tryToFiscalize(paymentParams, onReady);
            } catch (CashException e) {
                log.error("Error on void deferred check", e);
                // Retry repeats this whole step, spinner included; cancel runs the purchase
                // cancellation and then completes.
                PrintErrorScenario.run(e, () -> tryToVoidOriginalDefer(paymentParams, onReady), () -> {
                    cancelPurchase.run();
                    completeInner();
                });
            }
        } else {
            tryToFiscalize(paymentParams, onReady);
        }
    }

    private void tryToFiscalize(AddPaymentParams paymentParams, Runnable onReady) {
        enabledActionProperty.set(false);
        // The dialog is shown before any printer work, with its buttons bound to the gate just set
        // false, so the cashier sees the result but cannot act until the check is saved.
        SimpleDialogEntity entity = showGiveReceiptDialog(paymentParams, onReady);
        try {
            tpi.fiscalizeCheck(paymentParams.getPurchase());
            tpi.saveCheck(paymentParams.getPurchase());
            log.info("Check is fiscalized");
            // Documents and counters go to the hub only after the check is both fiscalized and
            // saved.
            hub.sendDocumentsAndCounters();
            startWaitingCloseDrawer(paymentParams);
            // When there are slips to copy, opening the gate is left to printSecondCheck;
            // otherwise the cashier can finish at once.
            if (hasSlips(paymentParams.getPurchase())) {
                printSecondCheck(entity, paymentParams);
            } else {
                enabledActionProperty.set(true);
            }
        } catch (CashException e) {
            log.error("Error on print check", e);
            // Opening the gate here also lets a drawer-close or barcode event complete the
            // scenario while the error dialog is pending.
            enabledActionProperty.set(true);
            PrintErrorScenario.run(e, () -> tryToFiscalize(paymentParams, onReady), () -> {
                cancelPurchase.run();
                completeInner();
            });
        }
    }

    private void startWaitingCloseDrawer(AddPaymentParams paymentParams) {
        if (hasPayment(paymentParams, CashPaymentEntity.class)) {
            cashDrawer.startWaitingCloseDrawer();
        }
    }

    /**
     * A printer with a cutter prints the second copy at once. Without one, the result dialog is
     * shown again. Its left button, if present, is rewired to print a detailed copy, then hide
     * itself and reshow the dialog. Its right button is rewired to print the second copy and
     * complete.
     */
    private void printSecondCheck(SimpleDialogEntity entity, AddPaymentParams paymentParams) {
        if (fiscalPrinter.getInfo().hasCutter()) {
            try {
                tpi.printSecondCheck(paymentParams.getPurchase());
                enabledActionProperty.set(true);
            } catch (FiscalPrinterException e) {
                log.error("Error on print of the second check", e);
                // Retry goes through tryPrintSecondCheck, which completes the scenario on success
                // rather than returning here.
                PrintErrorScenario.run(e, () -> tryPrintSecondCheck(paymentParams.getPurchase()), this::completeInner);
            }
        } else {
            enabledActionProperty.set(true);
            entity.getLeftAction().ifPresent(a -> a.setOnAction(() -> {
                printDetailedReceiptCopy(paymentParams.getPurchase());
                a.setVisible(false);
                dialogManager.showDialog(entity);
            }));
            entity.getRightAction().ifPresent(a -> a.setOnAction(() -> tryPrintSecondCheck(paymentParams.getPurchase())));
            dialogManager.showDialog(entity);
        }
    }

    private void tryPrintSecondCheck(PurchaseEntity p) {
        dialogManager.showSpinner(VikiLang.getString("Devices.Printer.CutterSpinner"));
        try {
            tpi.printSecondCheck(p);
            completeInner();
        } catch (FiscalPrinterException e) {
            log.error("Error on print of the second check", e);
            PrintErrorScenario.run(e, () -> tryPrintSecondCheck(p), this::completeInner);
        }
    }

    /**
     * True as soon as any transaction carries slips, but only while the bank setting for printing
     * a second copy is on. With that setting off, or with no transactions, the result is false.
     */
    private boolean hasSlips(PurchaseEntity p) {
        for (PaymentTransactionEntity trans : p.getTransactions()) {
            if (!trans.getSlips().isEmpty() && bankSettings.isPrintSecondCopy()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dialog is chosen by payment kind in a fixed order: internet banking card, other bank
     * card, barter, then the rest. A purchase paid by internet banking plus cash therefore gets
     * the internet dialog. When isInflowOrOutflowRefund holds, the change is passed along, and
     * cash with change above 0 gets the change dialog. Otherwise zero is passed, and a purchase
     * with no card or barter payment gets the refund dialog with the total sum, worded for outflow
     * or refund.
     */
    private SimpleDialogEntity showGiveReceiptDialog(AddPaymentParams paymentParams, Runnable onReady) {
        SimpleDialogEntity entity;
        if (paymentParams.getPurchase().isInflowOrOutflowRefund()) {
            if (hasPayment(paymentParams, BankCardPaymentEntity.class, p -> ((BankCardPaymentEntity) p).getBankType() == BankTypeEnum.INTERNET_BANKING)) {
                entity = DialogsPayment.successInternetPaymentComplete(paymentParams.getChange(), onReady);
            } else if (hasPayment(paymentParams, BankCardPaymentEntity.class, p -> ((BankCardPaymentEntity) p).getBankType() != BankTypeEnum.INTERNET_BANKING)) {
                entity = DialogsPayment.successBankPaymentComplete(paymentParams.getChange(), onReady);
            } else if (hasPayment(paymentParams, BarterPaymentEntity.class)) {
                entity = DialogsPayment.successBarterPaymentComplete(paymentParams.getChange(), onReady);
            } else if (hasPayment(paymentParams, CashPaymentEntity.class)) {
                if (paymentParams.getChange() > 0) {
                    entity = DialogsPayment.successCashPaymentCompleteWithChange(paymentParams.getChange(), onReady);
                } else {
                    entity = DialogsPayment.successCashPaymentCompleteWithoutChange(onReady);
                }
            } else {
                entity = DialogsPayment.successCashPaymentCompleteWithoutChange(onReady);
            }
        } else {
            if (hasPayment(paymentParams, BankCardPaymentEntity.class, p -> ((BankCardPaymentEntity) p).getBankType() == BankTypeEnum.INTERNET_BANKING)) {
                entity = DialogsPayment.successInternetPaymentComplete(0, onReady);
            } else if (hasPayment(paymentParams, BankCardPaymentEntity.class, p -> ((BankCardPaymentEntity) p).getBankType() != BankTypeEnum.INTERNET_BANKING)) {
                entity = DialogsPayment.successBankPaymentComplete(0, onReady);
            } else if (hasPayment(paymentParams, BarterPaymentEntity.class)) {
                entity = DialogsPayment.successBarterPaymentComplete(0, onReady);
            } else {
                entity = DialogsRefund.successRefund(
                        paymentParams.getPurchase().isOutflow() ? VikiLang.getString("Purchase.Refund.GiveReceiptAndOutflowSum")
                                : VikiLang.getString("Purchase.Refund.GiveReceiptAndRefundSum"),
                        paymentParams.getPurchase().getTotalSum(), onReady);
            }
        }

        // Only in the isInflowOrOutflowRefund case is a left Receipt button added; it prints a
        // detailed copy and then runs onReady.
        if (paymentParams.getPurchase().isInflowOrOutflowRefund()) {
            entity.setLeftAction(new DialogServerAction(
                    new DialogActionInfo().setSkin(UISkins.BUTTON_WHITE).setText(V.L("Common.Buttons.Receipt")),
                    () -> {
                        printDetailedReceiptCopy(paymentParams.getPurchase());
                        onReady.run();
                    }, false));
        }

        // Binding both buttons keeps them disabled until the check, and any second copy, is done.
        entity.getLeftAction().ifPresent(a -> a.enabledProperty().bind(enabledActionProperty));
        entity.getRightAction().ifPresent(a -> a.enabledProperty().bind(enabledActionProperty));

        dialogManager.showDialog(entity);
        return entity;
    }

    private void printDetailedReceiptCopy(PurchaseEntity purchaseEntity) {
        dialogManager.showSpinner(V.L("Documents.PrintingDetailedReceiptCopySpinner"));
        tpi.printFullCheckCopy(purchaseEntity);
    }

    private <T extends PaymentEntity> boolean hasPayment(AddPaymentParams paymentParams, Class<T> clazz) {
        return hasPayment(paymentParams, clazz, p -> true);
    }

    /**
     * isAssignableFrom also matches subclasses. Because && short-circuits, the filter sees only
     * payments of clazz, which keeps the BankCardPaymentEntity casts in the callers' filters
     * valid. A purchase with no payments gives false.
     */
    private <T extends PaymentEntity> boolean hasPayment(AddPaymentParams paymentParams, Class<T> clazz, Predicate<PaymentEntity> filter) {
        return paymentParams.getPurchase().getPayments().stream().anyMatch(p -> clazz.isAssignableFrom(p.getClass()) && filter.test(p));
    }

    @Override
    public void eventBarcode() {
        // A scanned barcode uses the same gate as the drawer event, so it ends the scenario only
        // after the check is done.
        if (enabledActionProperty.get()) {
            completeInner();
        }
    }

}
