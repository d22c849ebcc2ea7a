/*
 * Runs the payment stage of a purchase before the check is printed. For isOutflowOrInflowRefund
 * purchases it first checks that the register holds enough cash, then applies the alcohol time
 * restriction. Next, each bank card payment goes through the internet or internal bank scenario,
 * and finally PrintCheckScenario runs. The first failing step completes the scenario with false
 * and skips the rest. Reaching the end completes with true once the print scenario's runWith
 * returns; its result is not read here.
 */
package ru.vallera.viki.touch.scenarios.purchase.payments;

import ru.vallera.pos.bank.datastruct.BankTypeEnum;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.payments.BankCardPaymentEntity;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.payments.AddPaymentParams;
import ru.vallera.viki.core.scenarios.purchase.payments.InternalBankPaymentScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.InternetBankPaymentScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.PrintCheckScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.ProcessPaymentsScenario;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.AlcoholTimeRestrictionInCheckScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsRefund;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * @see ProcessPaymentsScenario
 */
public class ProcessPaymentsScenarioImpl implements ProcessPaymentsScenario {

    @UI
    private DialogManager dialogManager;

    @Use
    private PrintCheckScenario printCheckScenario;

    @Use
    private InternalBankPaymentScenario bankPaymentScenario;

    @Use
    private InternetBankPaymentScenario internetPaymentScenario;

    @Use
    private AlcoholTimeRestrictionInCheckScenario alcoholTimeRestrictionInCheckScenario;

    /**
     * Shortfall kept for showNotEnoughMoney; it is set only when the cash check runs.
     */
    private long notEnoughSum;

    private FiscalPrinter fp;

    private PurchaseEntity purchase;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, obj -> fp = obj);
    }

    @Override
    public void executeSynced(AddPaymentParams params) {
        purchase = params.getPurchase();
        // Проверяем наличие средств, только если возврат
        if (purchase.isOutflowOrInflowRefund() && fp.getInfo().getFiscalModel() != VikiFiscalModel.MERCURY) {
            // The shortfall is the cash part minus the register cash: 1500 in cash against 1000 in
            // the register gives 500 shown in the dialog. The MERCURY fiscal model skips this
            // check.
            notEnoughSum = purchase.getCashPaymentSum() - fp.getCurrentCash();
            // сравниваем с суммой в кассе только наличную часть чека
            if (purchase.getCashPaymentSum() > fp.getCurrentCash()) {
                showNotEnoughMoney();
                return;
            }
        }
        // A disallowed sale completes with false before any bank scenario runs.
        if (!alcoholTimeRestrictionInCheckScenario.isAllowToSale()) {
            completeScenario(false);
            return;
        }
        // Проходимся по всем платежам и обрабатываем только платежи банковской картой.
        for (PaymentEntity paymentEntity : purchase.getPayments()) {
            if (paymentEntity instanceof BankCardPaymentEntity) {
                BankCardPaymentEntity payment = (BankCardPaymentEntity) paymentEntity;
                if (payment.getBankType() == BankTypeEnum.INTERNET_BANKING) {
                    // An empty Optional from runWith counts as failure, and the first failure
                    // stops the loop, so later card payments are not processed.
                    if (!internetPaymentScenario.runWith(payment).orElse(false)) {
                        completeScenario(false);
                        return;
                    }
                } else {
                    if (!bankPaymentScenario.runWith(payment).orElse(false)) {
                        completeScenario(false);
                        return;
                    }
                }
            }
        }

        // пробиваем чек,если все сценарии отработали успешно
        printCheckScenario.runWith(params);
        completeScenario(true);
    }

    /**
     * The dialog's only action completes with false, so a check short of cash never reaches
     * printing.
     */
    private void showNotEnoughMoney() {
        dialogManager.showDialog(DialogsRefund.alertNotEnoughMoneyForRefund(
                purchase.isOutflow() ? V.L("Purchase.Refund.NotEnoughMoneyForOutflow") : V.L("Purchase.Refund.NotEnoughMoneyForRefund"),
                notEnoughSum, () -> completeScenario(false)
        ));
    }
}
