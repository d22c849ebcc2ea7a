/*
 * Describes a payment dialog over a PaymentDialogInfo payload. It holds one dialog action for each
 * payment method: cash, bank, barter, internet, external bank and payment system. It also holds
 * text properties for the sums and captions, and a Boolean outflow flag. From AbstractEntryTask it
 * inherits the input property and the confirm and switch actions. createGwtEvent wraps the whole
 * task in a ShowPaymentDialogEvent. Each setter stores the given object as is, and any member left
 * unset stays null.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.PaymentDialogInfo;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowPaymentDialogEvent;

/**
 * Задача на показ диалога оплаты
 */
public class ShowPaymentDialogTask extends AbstractEntryTask<PaymentDialogInfo> {

    /**
     * The payment-method actions are independent fields, and nothing here requires any of them to
     * be set.
     */
    private DialogAction cashPayAction;
    private DialogAction bankPayAction;
    private DialogAction barterPayAction;
    private DialogAction internetPayAction;

    /**
     * Sums are held as String properties rather than numbers, so this class does no arithmetic or
     * formatting on them.
     */
    private VikiClientProperty<String> toPaySum;
    private VikiClientProperty<String> alreadyPaySum;
    private VikiClientProperty<String> alreadyPayCaption;
    private VikiClientProperty<String> totalCaption;
    /**
     * The three captions pair with the sums and the total by name only; nothing here links a
     * caption to its sum.
     */
    private VikiClientProperty<String> toPayCaption;
    private VikiClientProperty<String> mainCaption;
    private VikiClientProperty<Boolean> useOutflow;
    /**
     * External bank and payment system actions are declared apart from the other four method
     * actions but are stored and read the same way.
     */
    private DialogAction externalBankPayAction;
    private DialogAction paymentSystemAction;

    public VikiClientProperty<String> getMainCaption() {
        return mainCaption;
    }

    public void setMainCaption(VikiClientProperty<String> mainCaption) {
        this.mainCaption = mainCaption;
    }

    public VikiClientProperty<Boolean> getUseOutflow() {
        return useOutflow;
    }

    public void setUseOutflow(VikiClientProperty<Boolean> useOutflow) {
        this.useOutflow = useOutflow;
    }

    public DialogAction getExternalBankPayAction() {
        return externalBankPayAction;
    }

    public void setExternalBankPayAction(DialogAction externalBankPayAction) {
        this.externalBankPayAction = externalBankPayAction;
    }

    public DialogAction getPaymentSystemAction() {
        return paymentSystemAction;
    }

    public void setPaymentSystemAction(DialogAction paymentSystemAction) {
        this.paymentSystemAction = paymentSystemAction;
    }

    public DialogAction getCashPayAction() {
        return cashPayAction;
    }

    public void setCashPayAction(DialogAction cashPayAction) {
        this.cashPayAction = cashPayAction;
    }

    public DialogAction getBankPayAction() {
        return bankPayAction;
    }

    public void setBankPayAction(DialogAction bankPayAction) {
        this.bankPayAction = bankPayAction;
    }

    /**
     * Passes this task itself, not a copy of its fields, to ShowPaymentDialogEvent.
     */
    @Override
    public GwtEvent createGwtEvent() {
        return new ShowPaymentDialogEvent(this);
    }

    public DialogAction getBarterPayAction() {
        return barterPayAction;
    }

    public void setBarterPayAction(DialogAction barterPayAction) { this.barterPayAction = barterPayAction; }

    public DialogAction getInternetPayAction() {
        return internetPayAction;
    }

    public void setInternetPayAction(DialogAction internetPayAction) {
        this.internetPayAction = internetPayAction;
    }

    public void setToPaySum(VikiClientProperty<String> toPaySum) {
        this.toPaySum = toPaySum;
    }

    public VikiClientProperty<String> getToPaySum() {
        return toPaySum;
    }

    public void setAlreadyPaySum(VikiClientProperty<String> alreadyPaySum) {
        this.alreadyPaySum = alreadyPaySum;
    }

    public VikiClientProperty<String> getAlreadyPaySum() {
        return alreadyPaySum;
    }

    public void setAlreadyPayCaption(VikiClientProperty<String> alreadyPayCaption) {
        this.alreadyPayCaption = alreadyPayCaption;
    }

    public VikiClientProperty<String> getAlreadyPayCaption() {
        return alreadyPayCaption;
    }

    public void setTotalCaption(VikiClientProperty<String> totalCaption) { this.totalCaption = totalCaption; }

    public VikiClientProperty<String> getTotalCaption() {
        return totalCaption;
    }

    public void setToPayCaption(VikiClientProperty<String> toPayCaption) { this.toPayCaption = toPayCaption; }

    public VikiClientProperty<String> getToPayCaption() {
        return toPayCaption;
    }
}
