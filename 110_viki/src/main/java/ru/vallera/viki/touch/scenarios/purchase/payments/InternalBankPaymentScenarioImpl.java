/*
 * Runs a bank-card payment or refund through the POS bank terminal as a scenario and reports the
 * outcome to ScenarioExecutionManager. executeSynced clears the cancel flag. On an external
 * terminal it then asks the cashier to confirm first; otherwise doPayment shows a
 * follow-the-terminal prompt and calls processPayment, offering retry or abort on any exception.
 * processPayment picks sale, reversal or refund and attaches the returned authorization to the
 * payment. On success it updates the check and fires a success event; on a declined status it
 * stores the failed transaction, fires a failure event and throws BankException.
 */
package ru.vallera.viki.touch.scenarios.purchase.payments;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.ReversalData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.payments.BankCardPaymentEntity;
import ru.vallera.pos.payments.BankCardPaymentTransactionEntity;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.scenarios.purchase.payments.InternalBankPaymentScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPayment;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class InternalBankPaymentScenarioImpl extends BankPaymentScenario implements InternalBankPaymentScenario {

    private static final Logger log = LoggerFactory.getLogger(InternalBankPaymentScenarioImpl.class);

    /**
     * Set when the cashier cancels the external-terminal confirmation; while it is set,
     * processPayment completes with false instead of contacting the bank.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private CheckService cs;
    private TechProcessEvents tpe;
    private Bank bank;
    private CheckService checkService;

    @UI private DialogManager dialogManager;

    @Override
    public void init() {
        // Fields are assigned inside the callbacks: cs supplies the check transaction number and
        // the reversal lookup, checkService saves payments and transactions.
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> cs = it);
        VikiBundleManager.getBeanWhenAvailable(TechProcessEvents.class, it -> tpe = it);
        VikiBundleManager.getBeanWhenAvailable(Bank.class, it -> bank = it);
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> checkService = it);
    }

    @Override
    public void completeScenario(Boolean result) {
        ScenarioExecutionManager.complete(this, result);
    }

    @Override
    public void executeSynced(BankCardPaymentEntity payment) {
        // Cleared at the start of each run so a cancel left from an earlier run on this instance
        // does not abort this one.
        cancelled.set(false);
        if (bank.getBankTerminal().isExternal()) {
            // The prompt text depends on whether the purchase is an outflow or inflow refund.
            // Confirm goes straight to processPayment without doPayment's retry dialog; cancel
            // sets the flag and completes with false.
            dialogManager.showDialog((Entity) DialogsPayment.warnConfirmBankPaymentOnExternalTerminal(
                    payment.getPurchase().isOutflowOrInflowRefund() ? V.L("Purchase.Payments.ProcessBankOutflowRefundOnExternalTerminal") : V.L("Purchase.Payments.ProcessBankPaymentOnExternalTerminal"),
                    payment.getSumPay(),
                    () -> processPayment(payment),
                    () -> {
                        cancelled.set(true);
                        completeScenario(false);
                    }
            ));
        } else {
            doPayment(payment);
        }

    }

    private void doPayment(BankCardPaymentEntity payment) {
        dialogManager.showDialog((Entity) DialogsPayment.warnFollowBankTerminalInstructions());
        try {
            processPayment(payment);
        } catch (Exception e) {
            // Any failure, including the BankException thrown for a declined authorization, offers
            // a retry that re-runs doPayment and shows the prompt again, or an abort that
            // completes with false.
            dialogManager.showDialog((Entity) DialogsPayment.alertBankError(
                    e.getMessage(),
                    () -> doPayment(payment),
                    () -> completeScenario(false)
            ));
        }
    }

    private void processPayment(BankCardPaymentEntity payment) {
        if (cancelled.get()) {
            log.warn("Already press «{}» - complete scenario {} with false", V.L("Common.Buttons.Cancel"), getClass().getSimpleName());
            completeScenario(false);
            return;
        }
        AuthorizationData authData;
        // Inflow-or-outflow-refund purchases go to bank.sale with the current check transaction
        // number. All other purchases use the base class's reversal data, sent as a reversal when
        // it is a ReversalData and as a plain refund otherwise.
        if (payment.getPurchase().isInflowOrOutflowRefund()) {
            SaleData sd = new SaleData();
            sd.setAmount(payment.getSumPay());
            sd.setCashTransId(cs.getCurrentCheckTransNumber());
            authData = bank.sale(sd);
        } else {
            RefundData refundData = getReversalData(cs, payment.getPurchase(), payment.getSumPay());
            if (refundData instanceof ReversalData) {
                authData = bank.reversal((ReversalData) refundData);
            } else {
                authData = bank.refund(refundData);
            }
        }

        // Stored before the status check, so a declined authorization also stays attached to the
        // payment.
        payment.setAuthorizationData(authData);

        // Declined path: the transaction is saved and reported, then thrown for the caller's error
        // dialog; completeScenario is not called here.
        if (!authData.isStatus()) {
            saveFailedTransaction(authData);
            tpe.eventBankCardPaymentFailed(authData);
            throw new BankException(authData);
        }

        payment.addTransactionData(authData);
        checkService.updatePayment(payment);

        tpe.eventBankCardPaymentSuccess(authData);

        completeScenario(true);
    }

    private void saveFailedTransaction(AuthorizationData authData) {
        try {
            // Save failures are only logged so they cannot replace the BankException that follows.
            BankCardPaymentTransactionEntity transaction = new BankCardPaymentTransactionEntity(authData);
            checkService.addPaymentTransaction(transaction);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

}
