/*
 * Collects payments for a purchase. For a sale, it shows a payment dialog whose cash, bank card,
 * barter and internet-bank handlers are each enabled or set to null by settings, device state and,
 * for refunds, the payment kinds the sale used. For a refund of a sale that has payments, no
 * dialog is shown: each sale payment is replayed through the same internal handlers. Every handler
 * adds a payment; once the purchase is totally paid, it runs the process-payments scenario with
 * fullSumPaymentParams and completes with its result, and otherwise it resets the dialog's keypad
 * and updates the captions.
 */
package ru.vallera.viki.touch.scenarios.purchase.payments;

import java.util.Comparator;
import java.util.Optional;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.bank.datastruct.BankTypeEnum;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.payments.BankCardPaymentEntity;
import ru.vallera.pos.payments.BarterPaymentEntity;
import ru.vallera.pos.payments.CashPaymentEntity;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.scenarios.purchase.payments.AddPaymentParams;
import ru.vallera.viki.core.scenarios.purchase.payments.BarterPaymentScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.CashPaymentScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.InputPaymentScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.ProcessPaymentsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPayment;
import ru.vallera.viki.gwt.entities.dialog.NumericAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.payment.PaymentDialogEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.internet.InternetBank;

public class InputPaymentScenarioImpl implements InputPaymentScenario {

    /**
     * purchase and fullSumPaymentParams are set on each executeSynced run and read by every
     * handler; the handlers also update fullSumPaymentParams before processing.
     */
    private PurchaseEntity purchase;
    private AddPaymentParams fullSumPaymentParams;
    private Bank bank;
    private InternetBank internetBank;
    private FiscalPrinter fp;
    private TechProcessInterface techProcess;
    @UI
    private DialogManager dialogManager;
    @Use
    private CashPaymentScenario cashPayment;
    @Use
    private BarterPaymentScenario barterPayment;
    @Use
    private ProcessPaymentsScenario processPaymentsScenario;
    private final CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);
    /**
     * Stays null until showPaymentDialog runs, which is why the handlers reach it through
     * Optional.
     */
    private PaymentDialogEntity paymentDialog;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(Bank.class, bankInstance -> bank = bankInstance);
        VikiBundleManager.getBeanWhenAvailable(InternetBank.class, internetBankInstance -> internetBank = internetBankInstance);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fiscalPrinterInstance -> fp = fiscalPrinterInstance);
        VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, techProcessInstance -> techProcess = techProcessInstance);
    }

    @Override
    public void executeSynced(PurchaseEntity purchase) {
        this.purchase = purchase;
        // Only a refund can have a sale purchase here; when it is null, for a refund or not, the
        // interactive dialog is shown.
        PurchaseEntity salePurchase = purchase.isRefund() ? purchase.getSalePurchase() : null;
        // Starts from parameters for the full sum; the handlers later replace or adjust them.
        this.fullSumPaymentParams = AddPaymentParams.payFullSum(purchase);
        if (salePurchase == null) {
            showPaymentDialog();
        } else {
            if (!salePurchase.hasPayments()) {
                //такого никогда не должно быть
                completeScenario(false);
            } else {
                // сотрировка по типу, чтобы вначале для возврата обрабатывались безнал платежи
                salePurchase.getPayments().sort(Comparator.comparing(PaymentEntity::getPaymentType));
                // The first failing payment stops the loop, and the error dialog then completes
                // with false; nothing here undoes payments added before it.
                try {
                    // The list walked here was sorted in place above. With the type strings set in
                    // these files, "BankCardPaymentEntity" sorts before "BarterPaymentEntity" ('n'
                    // before 'r'), and both sort before "CashPaymentEntity".
                    for (PaymentEntity salePayment : salePurchase.getPayments()) {
                        if (salePayment instanceof BankCardPaymentEntity) {
                            if (((BankCardPaymentEntity) salePayment).getBankType() == BankTypeEnum.INTERNET_BANKING) {
                                // Internet-bank payments are replayed only while a processing is
                                // active; otherwise onInternetPaymentInternal adds nothing.
                                onInternetPaymentInternal(salePayment.getSumPay());
                            } else {
                                onBankPaymentInternal(salePayment.getSumPay());
                            }
                        } else if (salePayment instanceof BarterPaymentEntity) {
                            onBarterConfirm(salePayment.getSumPay());
                        } else if (salePayment instanceof CashPaymentEntity) {
                            // Cash is replayed with the sale payment's end sum, while the other
                            // kinds use its pay sum.
                            onCashConfirm(salePayment.getEndSumPay());
                        }
                    }
                } catch (Exception e) {
                    dialogManager.showDialog(DialogsPayment.alertErrorOnAddPayment(e.getMessage(), () -> completeScenario(false)));
                }
            }
        }
    }

    private void showPaymentDialog() {
        // A null handler is passed to the dialog for each payment kind that is not allowed.
        @Nullable Consumer<Long> onCashPayment = this::onCashPayment;
        // Bank card needs an enabled bank and either an external terminal or a purchase that is
        // not an outflow. Barter needs the barter setting and a printer FFD version that supports
        // 1.0. Internet payment needs at least one active processing.
        @Nullable Consumer<Long> onBankPayment = bank.isEnabled() && (bank.getBankTerminal().isExternal() || !purchase.isOutflow()) ? this::onBankPayment : null;
        @Nullable Consumer<Long> onBarterPayment = cashSettings.isUseBarter() && fp.getInfo().getFfdVersion().isSupported(FFDVersion.FFD_v1_0) ? this::onBarterPayment : null;
        @Nullable Consumer<Long> onInternetPayment =  !internetBank.getActiveProcessings().isEmpty() ? this::onInternetPayment : null;
        PurchaseEntity salePurchase = purchase.getSalePurchase();
        // When the linked sale has payments, each kind stays enabled only if the sale used it,
        // with bank cards split by whether their bank type is INTERNET_BANKING.
        if (null != salePurchase && !salePurchase.getPayments().isEmpty()) {
            if (!salePurchase.hasPayment(CashPaymentEntity.class)) {
                onCashPayment = null;
            }
            if (!salePurchase.hasPayment(BarterPaymentEntity.class)) {
                onBarterPayment = null;
            }
            if (!salePurchase.hasPayment(BankCardPaymentEntity.class, paymentEntity -> ((BankCardPaymentEntity) paymentEntity).getBankType() == BankTypeEnum.INTERNET_BANKING)) {
                onInternetPayment = null;
            }
            if (!salePurchase.hasPayment(BankCardPaymentEntity.class, paymentEntity -> ((BankCardPaymentEntity) paymentEntity).getBankType() != BankTypeEnum.INTERNET_BANKING)) {
                onBankPayment = null;
            }
        }

        // Cash is disabled whenever the fiscal printer works in INTERNET mode, even if the checks
        // above allowed it.
        if (fp.getInfo().getWorkModes().contains(WorkMode.INTERNET)) {
            onCashPayment = null;
        }

        paymentDialog = DialogsPayment.inputPayment(purchase, onCashPayment, onBankPayment, onBarterPayment, onInternetPayment, () -> completeScenario(false));
        dialogManager.showDialog(paymentDialog);
    }

    private void onCashPayment(Long sumForPayment) {
        // A null sum from the dialog ends cash input: the dialog closes and the scenario completes
        // with false.
        if (sumForPayment != null) {
            onCashConfirm(sumForPayment);
        }
        else {
            dialogManager.closeDialog();
            completeScenario(false);
        }
    }

    private void onCashConfirm(Long sumForPayment) {
        // Replaces the shared parameters with ones built for the entered sum and change, so
        // processPaymentsScenario receives these cash-specific parameters.
        fullSumPaymentParams = AddPaymentParams.payWithChange(purchase, sumForPayment);
        cashPayment.runWith(fullSumPaymentParams).ifPresent(result -> {
            // Runs only if the cash scenario returned a result; an empty Optional leaves the
            // dialog as it is.
            if (purchase.isTotalPaid()) {
                processPaymentsScenario.runWith(fullSumPaymentParams).ifPresent(this::completeScenario);
            } else {
                Optional.ofNullable(paymentDialog).ifPresent(dialog -> {
                    // The keypad is reset to zero and the captions are refreshed. Sums are held in
                    // hundredths, so an unpaid 12550 is passed to format as 125.5.
                    NumericAccumulator accumulator = (NumericAccumulator) dialog.getKeyboardListener();
                    accumulator.changeSum("0");
                    dialog.setToPayCaption("Осталось" + DialogsPayment.getLeftSuffix(purchase))
                            .setToPaySum(accumulator.format(purchase.calculateNotPaidPayableSum() / 100d))
                            .setAlreadyPayCaption(DialogsPayment.getAlreadyPrefix(purchase) + "наличными")
                            .setAlreadyPaySum(accumulator.format(purchase.getCashPaymentSum() / 100d));
                });
            }
        });
    }

    private void onBarterPayment(Long sumForPayment) {
        long remainingSum = purchase.calculateNotPaidPayableSum();
        // Clamps the requested sum to the unpaid remainder: with 500 unpaid, null or 0 gives 500,
        // 300 gives 300 and 700 gives 500.
        long toPay = sumForPayment != null && sumForPayment != 0 && sumForPayment <= remainingSum ? sumForPayment : remainingSum;
        // Confirming pays the clamped sum, and declining shows the payment dialog again. The
        // message differs for outflow or inflow refunds.
        dialogManager.showDialog(DialogsPayment.warnConfirmBarterPayment(purchase.isOutflowOrInflowRefund() ? V.L("Purchase.Payments.ProcessBarterOutflowRefund") : V.L("Purchase.Payments.ProcessBarterPayment"), toPay, () -> onBarterConfirm(toPay), () -> dialogManager.showDialog(paymentDialog)));
    }

    private void onBarterConfirm(Long sumForPayment) {
        // Mutates the shared parameters rather than replacing them, so other fields set by
        // payFullSum or an earlier cash payment are kept.
        fullSumPaymentParams.setSumToPayOrRefund(sumForPayment);
        barterPayment.runWith(fullSumPaymentParams).ifPresent(result -> {
            if (purchase.isTotalPaid()) {
                processPaymentsScenario.runWith(fullSumPaymentParams).ifPresent(this::completeScenario);
            } else {
                Optional.ofNullable(paymentDialog).ifPresent(dialog -> {
                    NumericAccumulator accumulator = (NumericAccumulator) dialog.getKeyboardListener();
                    accumulator.changeSum("0");
                    // The already-paid sum shows only this barter payment's amount, whereas the
                    // cash handler shows the purchase's total cash sum.
                    dialog.setToPayCaption("Осталось" + DialogsPayment.getLeftSuffix(purchase))
                            .setToPaySum(accumulator.format(purchase.calculateNotPaidPayableSum() / 100d))
                            .setAlreadyPayCaption(DialogsPayment.getAlreadyPrefix(purchase) + "встречным\nпредоставлением")
                            .setAlreadyPaySum(accumulator.format(sumForPayment / 100d));
                    // Unlike the card handlers, barter shows the payment dialog again after its
                    // confirmation dialog.
                    dialogManager.showDialog(paymentDialog);
                });
            }
        });
    }

    private void onBankPayment(Long sumForPayment) {
        try {
            onBankPaymentInternal(sumForPayment);
        } catch (Exception e) {
            // On failure the error dialog offers to repeat with the same requested sum or to end
            // the scenario with a void result.
            showBankError(new ScenarioException(e), () -> onBankPayment(sumForPayment));
        }
    }

    private void onBankPaymentInternal(Long sumForPayment) throws Exception {
        // generateBankPayment clamps the sum and copies it into fullSumPaymentParams; the bank id
        // comes from the terminal's provider, and the bank type is left null.
        BankCardPaymentEntity payment = generateBankPayment(sumForPayment, null, bank.getBankTerminal().getProvider());
        // An exception from the tech process propagates to the caller: onBankPayment shows a retry
        // dialog, and the refund loop shows an add-payment error.
        techProcess.addPayment(payment);

        if (purchase.isTotalPaid()) {
            processPaymentsScenario.runWith(fullSumPaymentParams).ifPresent(this::completeScenario);
        } else {
            Optional.ofNullable(paymentDialog).ifPresent(dialog -> {
                NumericAccumulator accumulator = (NumericAccumulator) dialog.getKeyboardListener();
                accumulator.changeSum("0");
                dialog.setToPayCaption("Осталось" + DialogsPayment.getLeftSuffix(purchase))
                        .setToPaySum(accumulator.format(purchase.calculateNotPaidPayableSum() / 100d))
                        .setAlreadyPayCaption(DialogsPayment.getAlreadyPrefix(purchase) + "картой")
                        .setAlreadyPaySum(accumulator.format(payment.getSumPay() / 100d));
            });
        }
    }

    private void onInternetPayment(Long sumForPayment) {
        try {
            onInternetPaymentInternal(sumForPayment);
        } catch (Exception e) {
            showBankError(new ScenarioException(e), () -> onInternetPayment(sumForPayment));
        }
    }

    private void onInternetPaymentInternal(Long sumForPayment) throws Exception {
        // If no processing is active, the call returns without adding a payment or completing.
        if (!internetBank.getActiveProcessings().isEmpty()) {
            // Tags the payment INTERNET_BANKING, the type that showPaymentDialog and the refund
            // loop test for.
            BankCardPaymentEntity payment = generateBankPayment(sumForPayment, BankTypeEnum.INTERNET_BANKING, "webmoney");
            techProcess.addPayment(payment);

            if (purchase.isTotalPaid()) {
                processPaymentsScenario.runWith(fullSumPaymentParams).ifPresent(this::completeScenario);
            } else {
                Optional.ofNullable(paymentDialog).ifPresent(dialog -> {
                    NumericAccumulator accumulator = (NumericAccumulator) dialog.getKeyboardListener();
                    accumulator.changeSum("0");
                    dialog.setToPayCaption("Осталось" + DialogsPayment.getLeftSuffix(purchase))
                            .setToPaySum(accumulator.format(purchase.calculateNotPaidPayableSum() / 100d))
                            .setAlreadyPayCaption(DialogsPayment.getAlreadyPrefix(purchase) + "WebMoney")
                            .setAlreadyPaySum(accumulator.format(payment.getSumPay() / 100d));
                });
            }
        }
    }

    /**
     * Builds a card payment tied to the purchase. sumForPayment is clamped as in onBarterPayment,
     * and the clamped value is also written to fullSumPaymentParams so the process-payments
     * scenario sees the amount actually charged.
     */
    private BankCardPaymentEntity generateBankPayment(Long sumForPayment, BankTypeEnum bankType, String bankId) {
        long remainingSum = purchase.calculateNotPaidPayableSum();
        long toPay = sumForPayment != null && sumForPayment != 0 && sumForPayment <= remainingSum ? sumForPayment : remainingSum;

        fullSumPaymentParams.setSumToPayOrRefund(toPay);

        BankCardPaymentEntity payment = new BankCardPaymentEntity();
        payment.setPurchase(purchase);
        payment.setPaymentType("BankCardPaymentEntity");
        payment.setSumPay(toPay);
        payment.setBankid(bankId);
        payment.setBankType(bankType);
        return payment;
    }

    private void showBankError(ScenarioException exception, Runnable repeatAction) {
        // Repeat reruns the given action; the other choice completes the scenario with a void
        // result.
        dialogManager.showDialog(DialogsPayment.alertBankError(exception.getMessage(), repeatAction, this::completeScenarioVoidResult));
    }

}
