/*
 * Static factories that build the payment-stage dialogs: success screens after cash, bank card,
 * payment-system, internet and barter payments, warnings and QR instructions, bank and UTM error
 * alerts, and the numeric payment-entry dialog. Callers pass Runnable or Consumer callbacks, and
 * the dialog actions invoke them. The payment-entry builders capture one NumericAccumulator and
 * register a listener on it, so each change to the typed amount re-enables or disables the payment
 * buttons against the purchase's unpaid sum. Most factories come in two overloads: one takes an
 * isNeedPrintDocument flag to choose between receipt and no-receipt texts, and the other always
 * uses the receipt texts. No mutable state is kept between calls; the only shared value is the
 * NOTES constant.
 */
package ru.vallera.viki.gwt.dialogs.collection;

import java.awt.image.BufferedImage;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.bank.datastruct.BankTypeEnum;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseType;
import ru.vallera.pos.payments.BankCardPaymentEntity;
import ru.vallera.pos.payments.BarterPaymentEntity;
import ru.vallera.pos.payments.CashPaymentEntity;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.utils.BigDecimalConverter;
import ru.vallera.viki.gwt.core.client.dto.ButtonSkin;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.core.client.dto.PaymentDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.dialog.NumericAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.payment.PaymentDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.lang.V;
import ru.vallera.pos.fiscalprinter.TaxMode;

/**
 * Holds no instance state; every member is static and returns a newly built dialog entity or a
 * caption string.
 */
public class DialogsPayment {

    /**
     * Preset amounts handed through setNotes to the PaymentDialogInfo of both inputPayment
     * variants.
     */
    private static final int[] NOTES = new int[]{50, 100, 500, 1000, 5000};

    /**
     * Delegates to DialogsCommons.getSimpleErrorDialog with a fixed caption and button text, so
     * the caller supplies only the detail text and the close callback.
     */
    public static SimpleDialogEntity alertErrorOnAddPayment(String information, Runnable onClose){
        return DialogsCommons.getSimpleErrorDialog(V.L("Purchase.Payments.UnableToPay"), information, V.L("Common.Buttons.GotIt"), onClose);
    }

    /**
     * The isNeedPrintDocument flag selects the information key: true asks the cashier to hand over
     * receipt and change, false asks for change only. The amount is shown unchanged and the right
     * button runs onComplete.
     */
    public static SimpleDialogEntity successCashPaymentCompleteWithChange(long sum, boolean isNeedPrintDocument, Runnable onComplete){
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setStyle(DialogStyle.SUCCESSFUL)
                .setImage(DialogImage.CHANGE)
                .setInformation(isNeedPrintDocument ? V.L("Purchase.Payments.GiveReceiptAndChange") : V.L("Purchase.Payments.GiveChange"))
                .setAmount(sum))
                .setRightAction(new DialogServerAction(new DialogActionInfo()
                        .setText(V.L("Purchase.Payments.ChangeIsGivenButton"))
                        .setSkin(UISkins.BUTTON_BLUE), onComplete));
    }

    /**
     * Has no action attached, so the dialog carries only the caption passed in by the caller.
     */
    public static SimpleDialogEntity successTareOpeningComplete(String caption){
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setStyle(DialogStyle.SUCCESSFUL)
                .setImage(DialogImage.ALCO)
                .setCaption(caption));
    }

    /**
     * The caller supplies the caption text, and the single blue right button runs onComplete.
     */
    public static SimpleDialogEntity successCorrectionComplete(Runnable onComplete, String caption) {
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setStyle(DialogStyle.SUCCESSFUL)
                .setImage(DialogImage.PRINTER)
                .setCaption(caption))
                .setRightAction(new DialogServerAction(new DialogActionInfo().setSkin(UISkins.BUTTON_BLUE).setText(V.L("Common.Buttons.Thanks")), onComplete));
    }

    /**
     * Both the caption and the button text depend on isNeedPrintDocument, giving either the
     * give-receipt and receipt-given pair or the processing-receipt and receipt-formed pair.
     */
    public static SimpleDialogEntity successCashPaymentCompleteWithoutChange(boolean isNeedPrintDocument, Runnable onComplete){
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setStyle(DialogStyle.SUCCESSFUL)
                .setImage(DialogImage.CHANGE)
                .setCaption(isNeedPrintDocument ? V.L("Purchase.Payments.GiveReceipt") : V.L("Purchase.Payments.ProcessingReceipt")))
                .setRightAction(new DialogServerAction(new DialogActionInfo()
                        .setSkin(UISkins.BUTTON_BLUE)
                        .setText(isNeedPrintDocument ? V.L("Purchase.Payments.ReceiptIsGiven") : V.L("Purchase.Payments.ReceiptIsFormed")), onComplete));
    }

    /**
     * Unlike makeDialogWithChange, this uses the card-and-slips image and return-card texts, but
     * it applies the same rule that a positive change switches from caption to information plus
     * amount.
     */
    public static SimpleDialogEntity successBankPaymentComplete(long change, boolean isNeedPrintDocument, Runnable onComplete){
        SimpleDialogInfo dialogInfo = new SimpleDialogInfo()
                .setStyle(DialogStyle.SUCCESSFUL)
                .setImage(DialogImage.CARD_AND_SLIPS);
        // With change 0 or below, no amount is set and only a caption is shown; for example,
        // change 150 shows the change text with amount 150.
        if (change > 0) {
            dialogInfo.setInformation(isNeedPrintDocument ? V.L("Purchase.Payments.ReturnCardAndGiveReceiptAndChange") : V.L("Purchase.Payments.ReturnCardAndGiveChange")).setAmount(change);
         } else dialogInfo.setCaption(isNeedPrintDocument ? V.L("Purchase.Payments.ReturnCardAndGiveReceipt") : V.L("Purchase.Payments.ReturnCard"));
        // The button text follows the same three-way choice as the body: change-given when change
        // is positive, otherwise receipt-given or receipt-formed depending on the print flag.
        return new SimpleDialogEntity(dialogInfo)
                .setRightAction(new DialogServerAction(new DialogActionInfo()
                        .setSkin(UISkins.BUTTON_BLUE)
                        .setText(change > 0 ? V.L("Purchase.Payments.ChangeIsGivenButton") : (isNeedPrintDocument ? V.L("Purchase.Payments.ReceiptIsGiven") : V.L("Purchase.Payments.ReceiptIsFormed"))), onComplete, false));
    }

    /**
     * Shares its body with the barter variant through makeDialogWithChange; only the image
     * differs.
     */
    public static SimpleDialogEntity successPaymentSystemComplete(long change, boolean isNeedPrintDocument, Runnable onComplete) {
        return makeDialogWithChange(new SimpleDialogInfo()
                .setStyle(DialogStyle.SUCCESSFUL)
                .setImage(DialogImage.CHANGE),change,isNeedPrintDocument,onComplete);
    }

    /**
     * Same flow as successPaymentSystemComplete, but with the products image.
     */
    public static SimpleDialogEntity successBarterPaymentComplete(long change, boolean isNeedPrintDocument, Runnable onComplete) {
        return makeDialogWithChange(new SimpleDialogInfo()
                .setStyle(DialogStyle.SUCCESSFUL)
                .setImage(DialogImage.PRODUCTS),change,isNeedPrintDocument,onComplete);
    }

    /**
     * The print-aware helper: change > 0 puts the give-change text and amount in the information
     * field and labels the button change-given; otherwise the caption and button each pick between
     * a receipt text and a processing text based on isNeedPrintDocument.
     */
    private static SimpleDialogEntity makeDialogWithChange(SimpleDialogInfo dialogInfo, long change, boolean isNeedPrintDocument, Runnable onComplete) {
        // Information with amount is used only when there is something to hand back, so a
        // zero-change dialog never shows an amount line.
        if (change > 0) {
            dialogInfo.setInformation(isNeedPrintDocument ? V.L("Purchase.Payments.GiveReceiptAndChange") : V.L("Purchase.Payments.GiveChange")).setAmount(change);
        } else dialogInfo.setCaption(isNeedPrintDocument ? V.L("Purchase.Payments.GiveReceipt") : V.L("Purchase.Payments.ProcessingReceipt"));
        return new SimpleDialogEntity(dialogInfo)
                .setRightAction(new DialogServerAction(new DialogActionInfo()
                        .setSkin(UISkins.BUTTON_BLUE)
                        .setText(change > 0 ? V.L("Purchase.Payments.ChangeIsGivenButton") : (isNeedPrintDocument ? V.L("Purchase.Payments.ReceiptIsGiven") : V.L("Purchase.Payments.ReceiptIsFormed"))), onComplete, false));
    }

    /**
     * A warning with no actions, so it offers no button of its own for the user to leave it.
     */
    public static SimpleDialogEntity paymentSystemTerminalInstructions(){
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setStyle(DialogStyle.WARNING)
                .setImage(DialogImage.INTERNET_BANKING)
                .setInformation(V.L("Settings.PaymentSystem.Authorization")));
    }

    /**
     * Shows the scan-QR warning for a refund; the only way out is the left cancel button that runs
     * onCancel.
     */
    public static SimpleDialogEntity paymentSystemRequestRefundData(Runnable onCancel){
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setStyle(DialogStyle.WARNING)
                .setImage(DialogImage.SCAN_QR)
                .setInformation(V.L("Settings.PaymentSystem.ScanForRefund")))
                .setLeftAction(new DialogServerAction(onCancel, V.L("Common.Buttons.Cancel")));
    }

    /**
     * Renders qrText as a QR image and lays out buttons by which callbacks are non-null. The check
     * button passes this same dialog instance to onCheck, so the handler can update or close the
     * dialog it came from.
     */
    public static SimpleDialogEntity paymentSystemTerminalInstructions(String qrText, String instructionText, Runnable onCancel, Runnable onPrint, Consumer<SimpleDialogEntity> onCheck){
        SimpleDialogEntity simpleDialogEntity = new SimpleDialogEntity(new SimpleDialogInfo()
                .setStyle(DialogStyle.WARNING)
                .setImageContent(DialogsCommons.generateQRCodeImage(qrText))
                .setDescription(instructionText));
        // First branch, used only when all three callbacks are present: closing runs onCancel, the
        // left button prints the QR and the blue right button checks the payment.
        if (ObjectUtils.allNotNull(onCancel, onPrint, onCheck)) {
            simpleDialogEntity.setCloseAction(new DialogServerAction(onCancel));
            simpleDialogEntity.setLeftAction(new DialogServerAction(new DialogActionInfo().setText(V.L("Common.Buttons.PrintQrCode")), onPrint, false));
            simpleDialogEntity.setRightAction(new DialogServerAction(new DialogActionInfo()
                            .setSkin(UISkins.BUTTON_BLUE).setText(V.L("Common.Buttons.Check")), () -> onCheck.accept(simpleDialogEntity),
                    false));
        } else if (ObjectUtils.allNotNull(onCancel, onPrint)) {
            // Reached when onCheck is null but onCancel and onPrint are set; cancel becomes an
            // explicit left button and printing moves to the right.
            simpleDialogEntity.setLeftAction(new DialogServerAction(new DialogActionInfo().setText(V.L("Common.Buttons.Cancel")), onCancel));
            simpleDialogEntity.setRightAction(new DialogServerAction(new DialogActionInfo()
                            .setText(V.L("Common.Buttons.PrintQrCode")), onPrint, false));
        } else {
            // Fallback for any other mix: onCancel is attached as the close action even when it is
            // null, and a print button is added only if onPrint exists.
            simpleDialogEntity.setCloseAction(new DialogServerAction(onCancel));
            // Without a print handler this branch leaves the dialog with no left or right button
            // at all.
            if (onPrint!= null) {
                simpleDialogEntity.setLeftAction(new DialogServerAction(new DialogActionInfo()
                        .setText(V.L("Common.Buttons.PrintQrCode")), onPrint, false));
            }
        }

        return simpleDialogEntity;
    }

    /**
     * onSuccess is bound to the left payment-complete button, onAction to the blue check button
     * and onClose to closing, so the three outcomes stay separate.
     */
    public static SimpleDialogEntity checkPayment(BufferedImage image, String message, Runnable onClose, Runnable onSuccess, Runnable onAction){
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setStyle(DialogStyle.WARNING)
                .setImageContent(DialogsCommons.getImageContent(image))
                .setDescription(message))
                .setLeftAction(new DialogServerAction(onSuccess, V.L("Common.Buttons.PaymentComplete")))
                .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Check"))
                        .setSkin(UISkins.BUTTON_BLUE), onAction, false))
                .setCloseAction(new DialogServerAction(onClose));
    }

    /**
     * Sets an empty description next to the information text and adds no actions.
     */
    public static SimpleDialogEntity warnFollowBankTerminalInstructions(){
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setStyle(DialogStyle.WARNING)
                .setImage(DialogImage.BANK)
                .setDescription("")
                .setInformation(V.L("Purchase.Payments.FollowBankTerminalInstructions.Dialog")));
    }

    /**
     * Generic UTM alert: delete on the left, repeat on the right, and onClose wrapped with a null
     * first argument as the close action. The description or the additional description may be
     * null, as alertUTMNotAvailable shows.
     */
    public static SimpleDialogEntity alertUTMError(String title, String description, String descriptionAdditional,
                                                   Runnable onDelete, Runnable onRepeat, Runnable onClose){
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setImage(DialogImage.ALCO)
                .setCaption(title)
                .setInformation(description)
                .setDescription(descriptionAdditional))
                .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Delete")), onDelete))
                .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")), onRepeat))
                .setCloseAction(new DialogServerAction(null, onClose));
    }

    /**
     * Passes null as the description, so only the caption and additional description texts are
     * filled.
     */
    public static SimpleDialogEntity alertUTMNotAvailable(Runnable onDelete, Runnable onRepeat, Runnable onClose){
        return alertUTMError(V.L("Purchase.Payments.UTMNotAvailable"), null, V.L("Purchase.Payments.UTMNotAvailableRepeat"),
                onDelete, onRepeat, onClose);
    }

    /**
     * Takes the image from the caller, fixes the bank-error caption, and lets addButtons decide
     * the button layout from onPrintSlip.
     */
    public static SimpleDialogEntity alertBankError(DialogImage dialogImage, String errorMessage, Runnable onClose, Runnable onRepeat, Runnable onPrintSlip) {
        return addButtons(new SimpleDialogEntity(new SimpleDialogInfo()
                .setImage(dialogImage)
                .setCaption(V.L("Purchase.Payments.BankError"))
                .setDescription(errorMessage)), onRepeat, onPrintSlip, onClose);
    }

    /**
     * A single got-it button that runs onClose; no repeat path is offered.
     */
    public static SimpleDialogEntity alertPaymentSystemGotIt(BufferedImage image, String errorMessage, Runnable onClose) {
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setImageContent(DialogsCommons.getImageContent(image))
                .setCaption(V.L("Purchase.Payments.BankError"))
                .setDescription(errorMessage))
                .setLeftAction(new DialogServerAction(onClose, V.L("Common.Buttons.GotIt")));
    }

    /**
     * Same as alertBankError, but with a rendered image instead of a DialogImage constant.
     */
    public static SimpleDialogEntity alertPaymentSystemError(BufferedImage image, String errorMessage, Runnable onClose, Runnable onRepeat, Runnable onPrintSlip) {
        return addButtons(new SimpleDialogEntity(new SimpleDialogInfo()
                .setImageContent(DialogsCommons.getImageContent(image))
                .setCaption(V.L("Purchase.Payments.BankError"))
                .setDescription(errorMessage)), onRepeat, onPrintSlip, onClose);
    }

    /**
     * Caller-supplied information and description, with one got-it button bound to onClose.
     */
    public static SimpleDialogEntity invalidConfiguration(BufferedImage image, String information, String description, Runnable onClose) {
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setImageContent(DialogsCommons.getImageContent(image))
                .setInformation(information)
                .setDescription(description))
                .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onClose));
    }

    /**
     * Adds the repeat, print-slip and close actions to an already built dialog and returns the
     * same instance so it can be used inside an expression.
     */
    @NotNull
    private static SimpleDialogEntity addButtons(SimpleDialogEntity dialog, Runnable onRepeat, Runnable onPrintSlip, Runnable onClose){
        // The close action is set in every case, whichever button layout follows.
        dialog.setCloseAction(new DialogServerAction(null, onClose));
        // With a slip handler, print-slip takes the left slot and repeat moves to the right;
        // without it, repeat is the only button, on the left.
        if (onPrintSlip != null) {
            dialog.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.PrintSlip")), onPrintSlip))
                    .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")), onRepeat));
        } else {
            dialog.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")), onRepeat));
        }
        return dialog;
    }

    /**
     * Has no close action: repeat is the only way forward offered by this dialog.
     */
    public static SimpleDialogEntity alertBankVoidError(String errorMessage, Runnable onRepeat){
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setImage(DialogImage.BANK)
                .setCaption(V.L("Purchase.Payments.BankError"))
                .setDescription(errorMessage))
                .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")), onRepeat));

    }

    /**
     * Cancel on the left runs onFail, and the blue done button runs onSuccess once the cashier
     * confirms the external terminal charged the amount.
     */
    public static SimpleDialogEntity warnConfirmBankPaymentOnExternalTerminal(String information, long amount, Runnable onSuccess, Runnable onFail){
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setStyle(DialogStyle.WARNING)
                .setImage(DialogImage.BANK)
                .setInformation(information)
                .setAmount(amount))
                .setLeftAction(new DialogServerAction(onFail, V.L("Common.Buttons.Cancel")))
                .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Done"))
                        .setSkin(UISkins.BUTTON_BLUE), onSuccess, false));
    }

    /**
     * Same layout as the external-terminal confirmation, but with the products-warning image and a
     * cancel action built from a DialogActionInfo with false as its third argument.
     */
    public static SimpleDialogEntity warnConfirmBarterPayment(String information, long amount, Runnable onSuccess, Runnable onFail){
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setStyle(DialogStyle.WARNING)
                .setImage(DialogImage.PRODUCTS_WARN)
                .setInformation(information)
                .setAmount(amount))
                .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onFail, false))
                .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Done"))
                        .setSkin(UISkins.BUTTON_BLUE), onSuccess, false));
    }

    /**
     * The close action is optional: it is attached only when onClose is non-null, so the dialog
     * can be built with just the two navigation buttons.
     */
    public static SimpleDialogEntity warnConfirmNotFinishedPurchase(Runnable onGoToShifts, Runnable onContinue, Runnable onClose){
        SimpleDialogEntity simpleDialogEntity = new SimpleDialogEntity(new SimpleDialogInfo()
                .setStyle(DialogStyle.WARNING)
                .setCaption(V.L("Purchase.UncompletedPurchase"))
                .setImage(DialogImage.CHANGE))
                .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Purchase.Buttons.Shifts")), onGoToShifts))
                .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Purchase.Buttons.GoToPurchase"))
                        .setSkin(UISkins.BUTTON_BLUE), onContinue));
        // Skipping the close action for a null onClose keeps a DialogServerAction from being
        // created around a missing callback.
        if (onClose != null) {
            simpleDialogEntity.setCloseAction(new DialogServerAction(onClose));
        }
        return simpleDialogEntity;
    }

    /**
     * The cancel-receipt button is always added, while the print-purchase button appears only when
     * purchaseOnPrint is non-null.
     */
    public static SimpleDialogEntity warnChooseActionOnNotFinishedPurchase(Runnable afterAbandonRefund, Runnable purchaseOnPrint) {
        SimpleDialogEntity simpleDialogEntity = new SimpleDialogEntity(new SimpleDialogInfo()
                .setCaption(V.L("Purchase.CompletePurchase"))
                .setImage(DialogImage.PRINTER)
                .setStyle(DialogStyle.WARNING))
                .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.CancelReceipt")), afterAbandonRefund));
        // A null purchaseOnPrint leaves the right slot empty, so the cashier can only cancel the
        // receipt.
        if (purchaseOnPrint != null) {
            simpleDialogEntity.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Purchase.Buttons.PrintPurchase"))
                    .setSkin(UISkins.BUTTON_BLUE), purchaseOnPrint));
        }
        return simpleDialogEntity;
    }

    /**
     * Execute sits on the left with the blue skin and runs onExecute; closing the dialog runs
     * onCancel.
     */
    public static SimpleDialogEntity warnVoidBankOnNotFinishedPurchase(Runnable onCancel, Runnable onExecute){
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setInformation(V.L("Purchase.UncompletePurchase"))
                .setDescription(V.L("Purchase.UncompletePurchase.VoidBankPayments"))
                .setStyle(DialogStyle.WARNING)
                .setImage(DialogImage.BANK))
                .setCloseAction(new DialogServerAction(onCancel))
                .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Execute"))
                        .setSkin(UISkins.BUTTON_BLUE), onExecute));
    }

    /**
     * The description key receives the QR-code icon character as an argument, so that icon appears
     * inline in the message text.
     */
    public static SimpleDialogEntity alertWrongScenario(Runnable onClose){
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setInformation(V.L("Dialogs.Attention"))
                .setDescription(V.L("Purchase.PaymentDialog.PaymentSystem.WrongScenario", ExtendedIconType.QRCODE.getChar()))
                .setStyle(DialogStyle.WARNING)
                .setImage(DialogImage.SCAN_QR))
                .setLeftAction(new DialogServerAction(onClose, V.L("Common.Buttons.GotIt")));
    }

    /**
     * Builds the "already paid" label from getAlreadyPrefix plus a method word. A bank payment
     * takes precedence over barter, and with neither present the cash word is used.
     */
    public static String getAlreadyPayCaption(PurchaseEntity purchase, BankCardPaymentEntity bankPay, PaymentEntity barterPay) {
        if (bankPay != null) {
            // A bank payment of type PAYMENT_SYSTEM is labelled by payment system; any other bank
            // type is labelled by card.
            String suffix =
                    (bankPay.getBankType() == BankTypeEnum.PAYMENT_SYSTEM) ? V.L("Purchase.PaymentDialog.ByPaymentSystem") : V.L("Purchase.PaymentDialog.ByCard");
            return getAlreadyPrefix(purchase) + " " + suffix;
        } else if (barterPay != null) {
            return getAlreadyPrefix(purchase) + " " + V.L("Purchase.PaymentDialog.ByBarter");
        } else return getAlreadyPrefix(purchase) + " " + V.L("Purchase.PaymentDialog.Cash");
    }

    /**
     * Returns the formatted sum of the same payment that getAlreadyPayCaption chose, or null when
     * there is neither a bank nor a barter payment, so a cash-only purchase gets a caption without
     * a sum.
     */
    public static String getAlreadyPaySum(NumericAccumulator accumulator, BankCardPaymentEntity bankPay, PaymentEntity barterPay) {
        if (bankPay != null) {
            // getSumPay is truncated to long and divided by 100, so a stored 12345 formats as
            // 123.45.
            return accumulator.format(bankPay.getSumPay().longValue() / 100d);
        } else if (barterPay != null) {
            return accumulator.format(barterPay.getSumPay().longValue() / 100d);
        } else return null;
    }

    /**
     * The label depends on two flags: sale and outflow gives Paid, sale alone gives Got, outflow
     * alone gives Refunded, and neither gives ToRefund.
     */
    public static String getAlreadyPrefix(PurchaseEntity purchase) {
        return purchase.isSale() ?
                purchase.isOutflow() ? V.L("Purchase.PaymentDialog.Paid") : V.L("Purchase.PaymentDialog.Got")
                : purchase.isOutflow() ? V.L("Purchase.PaymentDialog.Refunded") : V.L("Purchase.PaymentDialog.ToRefund");
    }

    /**
     * Same four-way choice as getAlreadyPrefix, but with to-pay variants for the non-outflow sale
     * and refund cases. The result is lower-cased and starts with a space so it can be appended
     * after an amount.
     */
    public static String getLeftSuffix(PurchaseEntity purchase) {
        return " " +
                (purchase.isSale() ?
                    (purchase.isOutflow() ? V.L("Purchase.PaymentDialog.Paid") : V.L("Purchase.PaymentDialog.ToPay"))
                        : purchase.isOutflow() ? V.L("Purchase.PaymentDialog.ToRefundPay") : V.L("Purchase.PaymentDialog.ToRefund")).toLowerCase();
    }

    /**
     * Builds the payment-entry dialog: captions, already-paid line, one action per non-null
     * payment callback, and a cash button. Each callback receives accumulator.getSum() read when
     * the button is pressed, not when the dialog is built. Enablement is recomputed by the
     * accumulator listener and, when isNeedSelectPurchaseType is set, by the outflow toggle
     * listener.
     */
    public static PaymentDialogEntity inputPayment(PurchaseEntity purchase, boolean isNeedSelectPurchaseType,
                                                   Consumer<Long> onPressBtnCashPaymentDialog,
                                                   Consumer<Long> onPressBtnCardPaymentDialog,
                                                   Consumer<Long> onPressBtnExternalBankPaymentDialog,
                                                   Consumer<Long> onPressBtnBarterPaymentDialog,
                                                   Consumer<Long> onPressBtnPaymentSystemDialog,
                                                   ButtonSkin paymentSystemSkin,
                                                   Runnable onClose) {
        // A positive discount total switches the total and to-pay captions to their with-discount
        // keys.
        boolean hasOrvs = purchase.getDiscountValueTotal() > 0;

        boolean isSale = purchase.isSale();

        // A two-digit accumulator, matching the division by 100 used to show stored sums, for
        // example 150000 shown as 1500.00.
        NumericAccumulator accumulator = new NumericAccumulator(2);
        // The to-pay field shows only the part not yet paid, while totalSum below shows the whole
        // purchase.
        String toPaySum = accumulator.format(purchase.calculateNotPaidPayableSum() / 100d);
        String totalSum = accumulator.format(purchase.getTotalSum() / 100d);

        // Only the first bank card payment in list order is used for the already-paid line.
        BankCardPaymentEntity bankPay = purchase.getPayments().stream()
                .filter(x -> x instanceof BankCardPaymentEntity).map(x -> (BankCardPaymentEntity) x)
                .findFirst().orElse(null);

        // Kept as PaymentEntity because only getSumPay is needed; the first barter payment in list
        // order is taken.
        PaymentEntity barterPay = purchase.getPayments().stream()
                .filter(x -> x instanceof BarterPaymentEntity)
                .findFirst().orElse(null);

        // The main caption reads Got for inflow or outflow refunds and Paid otherwise. The
        // already-paid caption and sum come from the bank or barter payment found above.
        PaymentDialogEntity paymentEntity = new PaymentDialogEntity(new PaymentDialogInfo()
                .setPurchaseSum(totalSum)
                .setNotes(NOTES), accumulator
        )
                .setMainCaption(purchase.isInflowOrOutflowRefund() ? V.L("Purchase.PaymentDialog.Got") : V.L("Purchase.PaymentDialog.Paid"))
                .setToPayCaption(getToPayTitle(purchase))
                .setTotalCaption(hasOrvs ? V.L("Purchase.Payment.TotalWithDiscount") : V.L("Purchase.Payment.Total"))
                .setToPaySum(toPaySum)
                .setAlreadyPayCaption(getAlreadyPayCaption(purchase, bankPay, barterPay))
                .setAlreadyPaySum(getAlreadyPaySum(accumulator, bankPay, barterPay));

        // Each cashless button exists only when its callback is non-null, so later code reads
        // these actions through Optional before changing them.
        if (onPressBtnCardPaymentDialog != null) {
            paymentEntity.setBankPayment(new DialogServerAction(new DialogActionInfo(),
                    () -> onPressBtnCardPaymentDialog.accept(accumulator.getSum()), false));
        }

        if (onPressBtnExternalBankPaymentDialog != null) {
            paymentEntity.setExternalBankPayment(new DialogServerAction(new DialogActionInfo(V.L("Settings.BankTerminal.EXTERNAL")),
                    () -> onPressBtnExternalBankPaymentDialog.accept(accumulator.getSum()), false));
        }


        if (onPressBtnBarterPaymentDialog != null) {
            paymentEntity.setBarterPayment(new DialogServerAction(new DialogActionInfo(),
                    () -> onPressBtnBarterPaymentDialog.accept(accumulator.getSum()), false));
        }

        if(onPressBtnPaymentSystemDialog != null){
            paymentEntity.setPaymentSystem(new DialogServerAction(new DialogActionInfo().setSkin(paymentSystemSkin),
                    () -> onPressBtnPaymentSystemDialog.accept(accumulator.getSum()), false));
        }

        // The cash button is always present but hidden when there is no cash handler
        DialogServerAction cashPayment = new DialogServerAction(new DialogActionInfo(V.L("Purchase.Payments.CashButton"))
                .setSkin(UISkins.BUTTON_BLUE), () -> onPressBtnCashPaymentDialog.accept(accumulator.getSum()), false);
        // Unlike the cashless actions, the cash action is always set on the dialog, so the
        // listeners can toggle it; setVisible hides it when there is no cash handler.
        cashPayment.setVisible(onPressBtnCashPaymentDialog != null);
        // Starts with its inner enabled flag false, so cash cannot be chosen until a listener call
        // runs setEnabled.
        cashPayment.setEnabledInner(false);
        paymentEntity.setCashPayment(cashPayment);

        // The outflow toggle is created only when the caller asks to select the purchase type;
        // otherwise setUseOutflow is never called.
        if (isNeedSelectPurchaseType) {
            // The initial toggle value mirrors the current purchase type: true exactly when it is
            // OUTFLOW.
            VikiBooleanProperty useOutflow = new VikiBooleanProperty(purchase.getPurchaseType() == PurchaseType.OUTFLOW);
            // Switching the toggle changes the purchase type itself, so the captions and cash
            // rules that depend on outflow or refund must be recomputed here.
            useOutflow.setServerListener(aBoolean -> {
                purchase.setPurchaseType(aBoolean ? PurchaseType.OUTFLOW : PurchaseType.INFLOW);
                // Меняем надпись "оплачено|получено"
                BankCardPaymentEntity bankPay1 = purchase.getPayments().stream()
                        .filter(x -> x instanceof BankCardPaymentEntity).map(x -> (BankCardPaymentEntity) x)
                        .findFirst().orElse(null);

                PaymentEntity barterPay1 = purchase.getPayments().stream()
                        .filter(x -> x instanceof BarterPaymentEntity)
                        .findFirst().orElse(null);

                // The payments are searched again inside the listener so the already-paid caption
                // uses the purchase as it is when the toggle changes.
                paymentEntity.setMainCaption(purchase.isInflowOrOutflowRefund() ? V.L("Purchase.PaymentDialog.Got") : V.L("Purchase.PaymentDialog.Paid"))
                        .setToPayCaption(getToPayTitle(purchase))
                        .setTotalCaption(hasOrvs ? V.L("Purchase.Payment.TotalWithDiscount") : V.L("Purchase.Payment.Total"))
                        .setAlreadyPayCaption(getAlreadyPayCaption(purchase, bankPay1, barterPay1));

                boolean isOutFlowOrInFlowRefund = (purchase.isOutflowOrInflowRefund());
                // The accumulator listener does not fire on a toggle, so the amount is read back
                // from the input text, with the decimal point moved two places right: "12.50"
                // becomes 1250, matching calculateNotPaidPayableSum.
                long paymentSum = BigDecimalConverter.fromString(paymentEntity.getInput().get())
                        .movePointRight(2).longValue();
                boolean cashPaymentEnabled;
                // Same cash rule as the accumulator listener, applied to paymentSum instead of the
                // listener's value.
                if (purchase.hasCashlessPayment()) {
                    if (isOutFlowOrInFlowRefund) {
                        cashPaymentEnabled = paymentSum == purchase.calculateNotPaidPayableSum();
                    } else {
                        cashPaymentEnabled = paymentSum >= purchase.calculateNotPaidPayableSum();
                    }
                } else {
                    // Without cashless payments, a refund allows cash for any amount from 1 to the
                    // unpaid sum, while a sale allows any non-zero amount, including overpayment
                    // for change.
                    cashPaymentEnabled = isOutFlowOrInFlowRefund ? paymentSum > 0 && paymentSum <= purchase.calculateNotPaidPayableSum() : paymentSum != 0;
                }
                // The cash action is always set by this point; the Optional only guards against a
                // null return from getCashPayment.
                Optional.ofNullable(paymentEntity.getCashPayment()).ifPresent(action -> action.setEnabled(cashPaymentEnabled));
            });
            paymentEntity.setUseOutflow(useOutflow);
        }

        // Called with the formatted text and the numeric sum on each entry change; it mirrors the
        // text into the input field and recomputes which buttons may be pressed.
        accumulator.setListener((s, aLong) -> {
            paymentEntity.getInput().set(s);
            boolean cashlessPaymentsEnabled;
            // Once a cash payment exists, a cashless method can only close the purchase exactly:
            // with 1000 unpaid, an entry of 0 or 1000 enables it, while 600 does not.
            if (purchase.hasPayment(CashPaymentEntity.class)) {
                cashlessPaymentsEnabled = aLong == 0 || aLong == (purchase.calculateNotPaidPayableSum());
            } else {
                // Without a cash payment, cashless buttons need the purchase to have no cashless
                // payment yet and an entry no larger than the unpaid sum, so 1200 against 1000
                // disables them.
                cashlessPaymentsEnabled = purchase.noneCashlessPayment() && aLong <= (purchase.calculateNotPaidPayableSum());
            }

            boolean isOutFlowOrInFlowRefund = purchase.isOutflowOrInflowRefund();
            boolean cashPaymentEnabled;

            // After a cashless payment, a refund enables cash only for the exact remainder, while
            // a sale enables it for the remainder or more, so 1200 against 1000 is allowed and
            // leaves change.
            if (purchase.hasCashlessPayment()) {
                if (isOutFlowOrInFlowRefund) {
                    cashPaymentEnabled = aLong == (purchase.calculateNotPaidPayableSum());
                } else {
                    cashPaymentEnabled = aLong >= purchase.calculateNotPaidPayableSum();
                }
            } else {
                // With no cashless payment, a refund of 0 or of more than the unpaid sum disables
                // cash; a sale enables cash for every entry except 0.
                cashPaymentEnabled = isOutFlowOrInFlowRefund ? aLong > 0 && aLong <= purchase.calculateNotPaidPayableSum() : aLong != 0;
            }

            // All cashless actions share one flag, and actions left null because their callback
            // was missing are skipped.
            Optional.ofNullable(paymentEntity.getBankPayment()).ifPresent(action -> action.setEnabled(cashlessPaymentsEnabled));
            Optional.ofNullable(paymentEntity.getExternalBankPayment()).ifPresent(action -> action.setEnabled(cashlessPaymentsEnabled));
            Optional.ofNullable(paymentEntity.getBarterPayment()).ifPresent(action -> action.setEnabled(cashlessPaymentsEnabled));
            Optional.ofNullable(paymentEntity.getPaymentSystem()).ifPresent(action -> action.setEnabled(cashlessPaymentsEnabled));
            Optional.ofNullable(paymentEntity.getCashPayment()).ifPresent(action -> action.setEnabled(cashPaymentEnabled));
        });

        // onClose is wrapped with a null first argument, as in the alert dialogs, and runs when
        // the payment dialog is closed.
        paymentEntity.setCloseAction(new DialogServerAction(null, onClose));
        return paymentEntity;
    }

    /**
     * Picks one of eight keys: sale or refund, outflow or not, and with or without discount. For
     * example, a refund that is not outflow and has a discount gives the SumToRefundWithDiscount
     * key.
     */
    private static String getToPayTitle(PurchaseEntity purchase) {
        boolean hasOrvs = purchase.getDiscountValueTotal() > 0;
        return purchase.isSale() ?
                purchase.isOutflow() ? (hasOrvs ? V.L("Purchase.SumToOutflowWithDiscount") : V.L("Purchase.SumToOutflow"))
                        : hasOrvs ? V.L("Purchase.SumToPayWithDiscount") : V.L("Purchase.SumToPay")
                : purchase.isOutflow() ? (hasOrvs ? V.L("Purchase.SumToOutflowRefundWithDiscount") : V.L("Purchase.SumToOutflowRefund"))
                : hasOrvs ? V.L("Purchase.SumToRefundWithDiscount") : V.L("Purchase.SumToRefund");
    }

    // ---- The forms that the 110 scenarios call (moved from the 118 copy). ----

    public static SimpleDialogEntity successCashPaymentCompleteWithChange(long amount, Runnable onAction) {
        // Overload without the print flag: it always uses the receipt-and-change text and binds
        // onAction through the two-argument DialogServerAction constructor.
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setStyle(DialogStyle.SUCCESSFUL)
                .setImage(DialogImage.CHANGE)
                .setInformation(V.L("Purchase.Payments.GiveReceiptAndChange"))
                .setAmount(amount))
                        .setRightAction(new DialogServerAction(
                                new DialogActionInfo().setText(V.L("Purchase.Payments.ChangeIsGivenButton"))
                                        .setSkin(UISkins.BUTTON_BLUE),
                                onAction));
    }

    /**
     * Uses a fixed receipt-printed caption instead of one supplied by the caller.
     */
    public static SimpleDialogEntity successTareOpeningComplete() {
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setStyle(DialogStyle.SUCCESSFUL)
                .setImage(DialogImage.ALCO)
                .setCaption(V.L("Purchase.OpenTare.ReceiptPrinted")));
    }

    /**
     * Always shows the give-receipt caption and receipt-given button, with no branch for skipping
     * the printed document.
     */
    public static SimpleDialogEntity successCashPaymentCompleteWithoutChange(Runnable onAction) {
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setStyle(DialogStyle.SUCCESSFUL)
                .setImage(DialogImage.CHANGE)
                .setCaption(V.L("Purchase.Payments.GiveReceipt")))
                        .setRightAction(new DialogServerAction(new DialogActionInfo()
                                .setSkin(UISkins.BUTTON_BLUE)
                                .setText(V.L("Purchase.Payments.ReceiptIsGiven")),
                                onAction));
    }

    /**
     * Same positive-change rule as the print-aware overload, but always uses the receipt-including
     * texts: positive change gives information plus amount, otherwise a return-card-and-receipt
     * caption.
     */
    public static SimpleDialogEntity successBankPaymentComplete(long change, Runnable onAction) {
        SimpleDialogInfo info = new SimpleDialogInfo()
                .setStyle(DialogStyle.SUCCESSFUL)
                .setImage(DialogImage.CARD_AND_SLIPS);
        // Change of 0 or below shows only the caption; a change of 250 shows the information text
        // with amount 250 and labels the button change-given.
        if (change > 0L) {
            info.setInformation(V.L("Purchase.Payments.ReturnCardAndGiveReceiptAndChange"))
                    .setAmount(change);
        } else {
            info.setCaption(V.L("Purchase.Payments.ReturnCardAndGiveReceipt"));
        }
        return new SimpleDialogEntity(info)
                .setRightAction(new DialogServerAction(new DialogActionInfo()
                        .setSkin(UISkins.BUTTON_BLUE)
                        .setText(change > 0L
                                ? V.L("Purchase.Payments.ChangeIsGivenButton")
                                : V.L("Purchase.Payments.ReceiptIsGiven")),
                        onAction, false));
    }

    /**
     * Shares makeDialogWithChange with the barter variant; only the change image separates it
     * visually.
     */
    public static SimpleDialogEntity successInternetPaymentComplete(long change, Runnable onAction) {
        return makeDialogWithChange(new SimpleDialogInfo()
                .setStyle(DialogStyle.SUCCESSFUL)
                .setImage(DialogImage.CHANGE),
                change, onAction);
    }

    public static SimpleDialogEntity successBarterPaymentComplete(long change, Runnable onAction) {
        return makeDialogWithChange(new SimpleDialogInfo()
                .setStyle(DialogStyle.SUCCESSFUL)
                .setImage(DialogImage.PRODUCTS),
                change, onAction);
    }

    /**
     * The flag-free helper: positive change gives the receipt-and-change information with an
     * amount and a change-given button; otherwise it shows the give-receipt caption and a
     * receipt-given button.
     */
    private static SimpleDialogEntity makeDialogWithChange(SimpleDialogInfo info, long change, Runnable onAction) {
        if (change > 0L) {
            info.setInformation(V.L("Purchase.Payments.GiveReceiptAndChange"))
                    .setAmount(change);
        } else {
            info.setCaption(V.L("Purchase.Payments.GiveReceipt"));
        }
        return new SimpleDialogEntity(info)
                .setRightAction(new DialogServerAction(new DialogActionInfo()
                        .setSkin(UISkins.BUTTON_BLUE)
                        .setText(change > 0L
                                ? V.L("Purchase.Payments.ChangeIsGivenButton")
                                : V.L("Purchase.Payments.ReceiptIsGiven")),
                        onAction, false));
    }

    /**
     * A non-null qrCode selects the QR layout with a fixed instruction text and a print button.
     * Otherwise the scan image shows the caller's message and only cancel is offered. The
     * description is set to an empty string in both cases.
     */
    public static SimpleDialogEntity internetBankTerminalInstructions(String qrCode, String message, Runnable onCancel, Runnable onPrint) {
        SimpleDialogInfo info = new SimpleDialogInfo()
                .setStyle(DialogStyle.WARNING)
                .setDescription("");

        // In the QR branch the message argument is not shown; the fixed text takes its place.
        if (qrCode != null) {
            info.setImageContent(DialogsCommons.generateQRCodeImage(qrCode)).setInformation("Дайте покупателю отсканировать данный QR\u2011код и дождитесь выполнения операции");
        } else {
            info
                    .setImage(DialogImage.SCAN)
                    .setInformation(message);
        }
        SimpleDialogEntity result = new SimpleDialogEntity(info).setLeftAction(new DialogServerAction(onCancel, V.L("Common.Buttons.Cancel")));

        // The print button is added only with a QR code, because without one there is nothing to
        // print.
        if (qrCode != null) {
            result.setRightAction(new DialogServerAction(new DialogActionInfo().setText(V.L("Common.Buttons.PrintQrCode")), onPrint, false));
        }
        return result;
    }

    /**
     * The tax mode must be non-null, since its label is inserted as an argument into the error
     * description.
     */
    public static SimpleDialogEntity alertTaxModeAbsent(TaxMode taxMode, Runnable onClose) {
        return DialogsCommons.getErrorGotItBad(V.L("Purchase.Error"), V.L("Purchase.RefundByCheck.Error.Description", taxMode.getLabel()), onClose);
    }

    /**
     * Repeat is the only button; closing runs onClose, and there is no print-slip option unlike
     * alertBankError with its five arguments.
     */
    public static SimpleDialogEntity alertBankError(String description, Runnable onRepeat, Runnable onClose) {
        return new SimpleDialogEntity(
                new SimpleDialogInfo()
                        .setImage(DialogImage.BANK)
                        .setCaption(V.L("Purchase.Payments.BankError"))
                        .setDescription(description))
                                .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")),
                                        onRepeat))
                                .setCloseAction(new DialogServerAction(null, onClose));

    }

    /**
     * Same two buttons as the three-argument overload, but never sets a close action.
     */
    public static SimpleDialogEntity warnConfirmNotFinishedPurchase(Runnable onGoToShifts, Runnable onContinue) {
        return new SimpleDialogEntity(new SimpleDialogInfo()
                .setStyle(DialogStyle.WARNING)
                .setCaption(V.L("Purchase.UncompletedPurchase"))
                .setImage(DialogImage.CHANGE))
                        .setLeftAction(new DialogServerAction(
                                new DialogActionInfo(V.L("Purchase.Buttons.Shifts")),
                                onGoToShifts))
                        .setRightAction(new DialogServerAction(
                                new DialogActionInfo(V.L("Purchase.Buttons.GoToPurchase"))
                                        .setSkin(UISkins.BUTTON_BLUE),
                                onContinue));
    }

    /**
     * Flag-free variant of the payment-entry dialog: it has no outflow toggle and no external-bank
     * or payment-system buttons, and adds an internet-payment action. It uses the same accumulator
     * listener rules, and each callback gets the sum read when its button is pressed.
     */
    public static PaymentDialogEntity inputPayment(
            PurchaseEntity purchase,
            Consumer<Long> onCashPayment,
            Consumer<Long> onBankPayment,
            Consumer<Long> onBarterPayment,
            Consumer<Long> onInternetPayment,
            Runnable onClose) {
        // A positive discount total picks the with-discount total and to-pay keys, as in the other
        // variant.
        boolean hasDiscount = purchase.getDiscountValueTotal() > 0L;
        boolean isSale = purchase.isSale();
        String TOTAL_TITLE = hasDiscount ? V.L("Purchase.Payment.TotalWithDiscount") : V.L("Purchase.Payment.Total");
        String ALREADY_PREFIX = getAlreadyPrefix(purchase);
        // Computes the same key as getToPayTitle, inline, from isSale, isOutflow and the discount
        // flag.
        String TO_PAY_TITLE = isSale
                ? purchase.isOutflow()
                        ? hasDiscount ? V.L("Purchase.SumToOutflowWithDiscount") : V.L("Purchase.SumToOutflow")
                        : hasDiscount ? V.L("Purchase.SumToPayWithDiscount") : V.L("Purchase.SumToPay")
                : purchase.isOutflow()
                        ? hasDiscount ? V.L("Purchase.SumToOutflowRefundWithDiscount") : V.L("Purchase.SumToOutflowRefund")
                        : hasDiscount ? V.L("Purchase.SumToRefundWithDiscount") : V.L("Purchase.SumToRefund");

        // Two-digit accumulator; stored sums are divided by 100.0 for display, so 98765 shows as
        // 987.65.
        NumericAccumulator accumulator = new NumericAccumulator(2);
        String formatToPay = accumulator.format(purchase.calculateNotPaidPayableSum() / 100.0);
        String formatTotal = accumulator.format(purchase.getTotalSum() / 100.0);
        // The already-paid caption and sum start as null and are filled only when a bank or barter
        // payment exists, so a cash-only purchase shows no already-paid line.
        PaymentDialogEntity paymentEntity = new PaymentDialogEntity(
                new PaymentDialogInfo()
                        .setText(purchase.isInflowOrOutflowRefund() ? "Получено" : "К выплате")
                        .setPurchaseSum(formatTotal)
                        .setNotes(NOTES),
                accumulator)
                        .setToPayCaption(TO_PAY_TITLE)
                        .setTotalCaption(TOTAL_TITLE)
                        .setToPaySum(formatToPay)
                        .setAlreadyPayCaption(null)
                        .setAlreadyPaySum(null);

        // The first bank card payment in list order, if any, drives the already-paid line.
        BankCardPaymentEntity bankPayment = purchase.getPayments().stream()
                .filter(payment -> payment instanceof BankCardPaymentEntity)
                .map(payment -> (BankCardPaymentEntity) payment)
                .findFirst()
                .orElse(null);
        PaymentEntity barterPayment = purchase.getPayments().stream()
                .filter(payment -> payment instanceof BarterPaymentEntity)
                .findFirst()
                .orElse(null);
        // A bank payment takes precedence over barter; its caption is the prefix followed by a
        // text chosen by whether the bank type is INTERNET_BANKING, and its sum is divided by 100
        // for display.
        if (bankPayment != null) {
            paymentEntity.setAlreadyPayCaption(ALREADY_PREFIX + (bankPayment.getBankType() == BankTypeEnum.INTERNET_BANKING ? "WebMoney" : "картой"))
                    .setAlreadyPaySum(accumulator.format(bankPayment.getSumPay().longValue() / 100.0));
        } else if (barterPayment != null) {
            paymentEntity.setAlreadyPayCaption(ALREADY_PREFIX + "встречным\nпредоставлением")
                    .setAlreadyPaySum(accumulator.format(barterPayment.getSumPay().longValue() / 100.0));
        }

        // The bank button gets the dedicated bank-payment skin and exists only when onBankPayment
        // is non-null.
        if (onBankPayment != null) {
            paymentEntity.setBankPayment(new DialogServerAction(
                    new DialogActionInfo().setSkin(UISkins.BANK_PAYMENT_BUTTON),
                    () -> onBankPayment.accept(accumulator.getSum()),
                    false));
        }

        if (onBarterPayment != null) {
            paymentEntity.setBarterPayment(new DialogServerAction(
                    new DialogActionInfo(),
                    () -> onBarterPayment.accept(accumulator.getSum()),
                    false));
        }

        if (onInternetPayment != null) {
            paymentEntity.setInternetPayment(new DialogServerAction(
                    new DialogActionInfo(),
                    () -> onInternetPayment.accept(accumulator.getSum()),
                    false));
        }

        // As in the other variant, the cash action is always attached, hidden when onCashPayment
        // is null, and starts with its inner enabled flag false until the listener runs.
        DialogServerAction action = new DialogServerAction(
                new DialogActionInfo(V.L("Purchase.Payments.CashButton"))
                        .setSkin(UISkins.BUTTON_BLUE),
                () -> onCashPayment.accept(accumulator.getSum()),
                false);
        action.setVisible(onCashPayment != null);
        action.setEnabledInner(false);
        paymentEntity.setCashPayment(action);

        // Runs on each accumulator change: it copies the text to the input field and recomputes
        // enablement, with no outflow toggle to trigger an extra pass.
        accumulator.setListener((s, aLong) -> {
            paymentEntity.getInput().set(s);
            // With a prior cash payment, cashless is allowed only for 0 or the exact unpaid sum;
            // otherwise it needs no earlier cashless payment and an entry no larger than the
            // unpaid sum.
            boolean cashlessEnabled = purchase.hasPayment(CashPaymentEntity.class)
                    ? aLong == 0L || aLong == purchase.calculateNotPaidPayableSum()
                    : purchase.noneCashlessPayment() && aLong <= purchase.calculateNotPaidPayableSum();
            boolean refund = purchase.isOutflowOrInflowRefund();
            // Cash rules: after a cashless payment, a refund needs the exact remainder while a
            // sale accepts the remainder or more; without one, a refund needs 1 up to the
            // remainder and a sale any non-zero entry.
            boolean cashEnabled = purchase.hasCashlessPayment()
                    ? refund
                            ? aLong == purchase.calculateNotPaidPayableSum()
                            : aLong >= purchase.calculateNotPaidPayableSum()
                    : refund
                            ? aLong > 0L && aLong <= purchase.calculateNotPaidPayableSum()
                            : aLong != 0L;

            Optional.ofNullable(paymentEntity.getBankPayment()).ifPresent(p -> p.setEnabled(cashlessEnabled));
            Optional.ofNullable(paymentEntity.getBarterPayment()).ifPresent(p -> p.setEnabled(cashlessEnabled));
            Optional.ofNullable(paymentEntity.getInternetPayment()).ifPresent(p -> p.setEnabled(cashlessEnabled));
            Optional.ofNullable(paymentEntity.getCashPayment()).ifPresent(p -> p.setEnabled(cashEnabled));
        });

        // onClose runs when the dialog is closed; it is wrapped with a null first argument, as in
        // the alert dialogs.
        paymentEntity.setCloseAction(new DialogServerAction(null, onClose));

        return paymentEntity;
    }
}
