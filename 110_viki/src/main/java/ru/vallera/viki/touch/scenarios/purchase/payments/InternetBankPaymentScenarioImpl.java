/*
 * Runs an internet-bank QR payment, or a refund, as a scenario. executeSynced stores the payment,
 * shows a spinner and calls processPayment; any exception becomes an error dialog that completes
 * with false. For a sale, the bank's paymentMethod property picks one of three QR flows: the
 * bank's code is shown and can be printed, the customer scans the register's code, or the cashier
 * scans the customer's code. The first two block in waitOrderStatus at once. The customer-QR flow
 * returns early and resumes in onUnhandledBarcode, which reuses the saved sd and payment fields. A
 * null status completes with false; otherwise the result is saved to the payment and reported as
 * success.
 */
package ru.vallera.viki.touch.scenarios.purchase.payments;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.payments.BankCardPaymentEntity;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.scenarios.purchase.payments.InternetBankPaymentScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPayment;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.cynelin.internet.InternetBank;
import ru.cynelin.internet.InternetBankProperty;
import ru.cynelin.internet.InternetSaleData;
import ru.cynelin.internet.Method;

public class InternetBankPaymentScenarioImpl extends BankPaymentScenario implements InternetBankPaymentScenario {
    private static final Logger log = LoggerFactory.getLogger(InternetBankPaymentScenarioImpl.class);

    private InternetBank bank;
    private TechProcessEvents tpe;
    private CheckService cs;
    private FiscalPrinter printer;

    @UI private DialogManager dialogManager;

    /**
     * Kept between processPayment and onUnhandledBarcode, so a barcode can only complete a sale
     * that processPayment has already set up.
     */
    private InternetSaleData sd;
    private BankCardPaymentEntity payment;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(InternetBank.class, it -> bank = it);
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> cs = it);
        VikiBundleManager.getBeanWhenAvailable(TechProcessEvents.class, techProcessEvents -> tpe = techProcessEvents);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> printer = it);
    }

    @Override
    public void completeScenario(Boolean result) {
        ScenarioExecutionManager.complete(this, result);
    }

    @Override
    public void executeSynced(BankCardPaymentEntity payment) {
        dialogManager.showSpinner("Выполнение запроса");

        this.payment = payment;
        try {
            processPayment();
        } catch (Exception e) {
            dialogManager.showDialog((Entity) DialogsCommons.getErrorGotItBad("Ошибка", e.getMessage(), () -> completeScenario(false)));
        }
    }

    private void processPayment() {
        AuthorizationData authData;
        if (payment.getPurchase().isInflowOrOutflowRefund()) {
            // Properties are looked up per bank id; if paymentMethod is absent, get returns null,
            // the getValue call throws, and executeSynced shows its error dialog.
            Map<String, InternetBankProperty> properties = bank.getProperties(payment.getBankid());

            sd = new InternetSaleData();
            sd.setBankId(payment.getBankid());
            sd.setAmount(payment.getSumPay());
            sd.setCashTransId(cs.getCurrentCheckTransNumber());

            Method method = (Method) properties.get("paymentMethod").getValue();

            SimpleDialogEntity dialog;
            switch (method) {
                case CHEQUE_QR:
                    // The bank supplies the code, which is shown on screen; the dialog's cancel
                    // interrupts the request and its second action prints the code.
                    String qrCode = bank.getSaleQRCode(sd);
                    dialog = DialogsPayment.internetBankTerminalInstructions(
                            qrCode,
                            null,
                            () -> interrupt(sd),
                            () -> printQRCode(qrCode)
                    );
                    break;
                case POS_QR:
                    // The order id is the current time in milliseconds, set before initSale so the
                    // request carries it; the sale starts at once and the customer scans the
                    // register's code.
                    sd.setOrderId(System.currentTimeMillis());
                    bank.initSale(sd);
                    dialog = DialogsPayment.internetBankTerminalInstructions(
                            null,
                            """
                            Предложите покупателю
                            отсканировать QR‑код кассы
                            в приложении WebMoney
                            на его мобильном устройстве""",
                            () -> interrupt(sd),
                            null
                    );
                    break;
                case CUSTOMER_QR:
                    // Only the order id is set here; initSale runs later with the customer's
                    // token. Cancel just completes with false, since nothing has been sent to the
                    // bank yet.
                    sd.setOrderId(System.currentTimeMillis());
                    dialog = DialogsPayment.internetBankTerminalInstructions(
                            null,
                            """
                            Отсканируйте QR‑код
                            с мобильного устройства покупателя
                            и дождитесь выполнения операции""",
                            () -> completeScenario(false),
                            null
                    );
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + method.ordinal());
            }

            dialogManager.showDialog((Entity) dialog);

            // the customer's code comes in later through onUnhandledBarcode
            if (method == Method.CUSTOMER_QR) {
                // Returns without completing, leaving the scenario open for onUnhandledBarcode.
                return;
            }

            // Blocks until the bank reports on the order; a null result is treated as no
            // authorization and completes with false.
            authData = bank.waitOrderStatus(sd);

            if (authData == null) {
                completeScenario(false);
                return;
            }
        } else {
            // Refunds send the base class's reversal data straight to bank.refund, with no QR
            // dialog.
            authData = bank.refund(getReversalData(cs, payment.getPurchase(), payment.getSumPay()));
        }
        payment.setAuthorizationData(authData);
        cs.updatePayment(payment);
        tpe.eventBankCardPaymentSuccess(authData);
        completeScenario(true);
    }

    /**
     * The spinner is shown first. A failed interrupt is only logged, and the scenario completes
     * with false either way.
     */
    private void interrupt(InternetSaleData sd) {
        try {
            dialogManager.showSpinner("Выполнение запроса");
            bank.interrupt(sd);
        } catch (Exception e) {
            log.warn("Can't interrupt request", e);
        }
        completeScenario(false);
    }

    private void printQRCode(String qrCode) {
        // Codes longer than 100 characters print at size 5, others at size 6: a 120-character code
        // gives 5, a 40-character one 6. StringUtils.length returns 0 for null, so a null code
        // gets 6.
        printer.printServiceDocument(SimpleServiceDocument.getQrCodeDocument(
                qrCode,
                StringUtils.length(qrCode) > 100 ? 5 : 6,
                "",
                Collections.emptyList()
        ));
    }

    @Override
    public void onUnhandledBarcode(String barcode) {
        dialogManager.showSpinner("Выполнение запроса");

        // The scanned barcode becomes the client token on the saved sale request. initSale then
        // starts the sale, and waitOrderStatus blocks for the result.
        sd.setClientToken(barcode);
        try {
            bank.initSale(sd);

            dialogManager.showDialog((Entity) DialogsPayment.internetBankTerminalInstructions(
                    null,
                    "Выполняется авторизация оплаты",
                    () -> interrupt(sd),
                    null
            ));

            AuthorizationData authData = bank.waitOrderStatus(sd);
            if (authData == null) {
                completeScenario(false);
                return;
            }
            payment.setAuthorizationData(authData);
            // Unlike the sale path in processPayment, this path also adds the authorization to the
            // payment's transaction data.
            payment.addTransactionData(authData);
            cs.updatePayment(payment);
            tpe.eventBankCardPaymentSuccess(authData);
            completeScenario(true);
        } catch (Exception e) {
            // Errors get the same dialog as in executeSynced, whose callback completes with false.
            dialogManager.showDialog((Entity) DialogsCommons.getErrorGotItBad("Ошибка", e.getMessage(), () -> completeScenario(false)));
        }
    }
}
