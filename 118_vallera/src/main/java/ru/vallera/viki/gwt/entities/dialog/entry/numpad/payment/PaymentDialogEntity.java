/*
 * Payment dialog: a numeric entry dialog that shows amounts and captions to the client and exposes
 * a set of server-side payment actions. Caption and sum properties are created up front and filled
 * through chained setters, while actions and the optional outflow flag are injected before the
 * task is built. generateTask resets the input to zero and registers every property and action
 * with the shadow, so the client task refers to them. Keys are checked first against configured
 * payment hot keys, then escape closes the dialog, and anything left goes to the numeric entry
 * handling of the base.
 */
package ru.vallera.viki.gwt.entities.dialog.entry.numpad.payment;

import ru.vallera.pos.key.Key;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.HotKey;
import ru.vallera.pos.settings.PaymentTypeHotKey;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.gwt.core.client.dto.PaymentDialogInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowPaymentDialogTask;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.entities.dialog.NumericAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.AbstractEntryDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.ShadowWithAccumulator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

public class PaymentDialogEntity extends AbstractEntryDialogEntity<ShowPaymentDialogTask, PaymentDialogInfo>
{
    /**
     * Fetched from SettingsManager in the constructor and consulted on every raw key for the hot
     * key switch and map.
     */
    private final CashSettings cashSettings;
    /**
     * Each caption and sum starts as a property holding null; the setters change the value of the
     * same object that generateTask registers with the shadow.
     */
    private VikiStringProperty toPaySum = new VikiStringProperty(null);
    private VikiStringProperty alreadyPaySum = new VikiStringProperty(null);
    private VikiStringProperty alreadyPayCaption = new VikiStringProperty(null);
    private VikiStringProperty totalCaption = new VikiStringProperty(null);
    private VikiStringProperty toPayCaption = new VikiStringProperty(null);
    private VikiStringProperty mainCaption = new VikiStringProperty(null);
    /**
     * Stays null unless setUseOutflow is called; without it, no outflow property is registered on
     * the task.
     */
    private VikiBooleanProperty useOutflow;
    /**
     * Each action is passed to registerAction by its current value inside generateTask, so it must
     * be set before the task is generated; one left null is passed on as null.
     */
    private DialogServerAction cashPayment;
    private DialogServerAction bankPayment;
    private DialogServerAction barterPayment;
    private DialogServerAction internetPayment;
    private DialogServerAction externalBankPayment;
    private DialogServerAction paymentSystem;
    private DialogServerAction closeAction;

    public PaymentDialogEntity(PaymentDialogInfo info, NumericAccumulator listener)
    {
        super(info, listener);
        this.cashSettings = SettingsManager.getSettings(CashSettings.class);
    }

    @Override
    protected ShowPaymentDialogTask getTaskInstance()
    {
        return new ShowPaymentDialogTask();
    }

    @Override
    protected ShowPaymentDialogTask generateTask(ShadowWithAccumulator shadow)
    {
        // The input is reset to "0" before the base builds the task, so any value put in earlier
        // with setInputValue is overwritten at generation time.
        getInput().set("0");
        ShowPaymentDialogTask task = super.generateTask(shadow);
        task.setToPaySum(shadow.registerClientProperty(toPaySum));
        task.setAlreadyPaySum(shadow.registerClientProperty(alreadyPaySum));
        task.setAlreadyPayCaption(shadow.registerClientProperty(alreadyPayCaption));
        task.setTotalCaption(shadow.registerClientProperty(totalCaption));
        task.setToPayCaption(shadow.registerClientProperty(toPayCaption));
        task.setCashPayAction(shadow.registerAction(cashPayment));
        task.setBankPayAction(shadow.registerAction(bankPayment));
        task.setBarterPayAction(shadow.registerAction(barterPayment));
        task.setInternetPayAction(shadow.registerAction(internetPayment));
        task.setCloseAction(shadow.registerAction(closeAction));
        task.setMainCaption(shadow.registerClientProperty(mainCaption));
        task.setExternalBankPayAction(shadow.registerAction(externalBankPayment));
        task.setPaymentSystemAction(shadow.registerAction(paymentSystem));
        if (useOutflow != null)
        {
            task.setUseOutflow(shadow.registerClientProperty(useOutflow));
        }
        return task;
    }

    public void setCashPayment(DialogServerAction cashPayment)
    {
        this.cashPayment = cashPayment;
    }

    public DialogServerAction getCashPayment()
    {
        return cashPayment;
    }

    public void setBankPayment(DialogServerAction bankPayment)
    {
        this.bankPayment = bankPayment;
    }

    public DialogServerAction getBankPayment()
    {
        return bankPayment;
    }

    public void setBarterPayment(DialogServerAction barterPayment)
    {
        this.barterPayment = barterPayment;
    }

    public DialogServerAction getBarterPayment()
    {
        return barterPayment;
    }

    public void setInternetPayment(DialogServerAction internetPayment)
    {
        this.internetPayment = internetPayment;
    }

    public DialogServerAction getInternetPayment()
    {
        return internetPayment;
    }

    public void setExternalBankPayment(DialogServerAction externalBankPayment)
    {
        this.externalBankPayment = externalBankPayment;
    }

    public DialogServerAction getExternalBankPayment()
    {
        return externalBankPayment;
    }

    public void setPaymentSystem(DialogServerAction paymentSystem)
    {
        this.paymentSystem = paymentSystem;
    }

    public DialogServerAction getPaymentSystem()
    {
        return paymentSystem;
    }

    public void setUseOutflow(VikiBooleanProperty useOutflow)
    {
        this.useOutflow = useOutflow;
    }

    public void setCloseAction(DialogServerAction closeAction)
    {
        this.closeAction = closeAction;
    }

    @Override
    public boolean applyRawKey(Key key)
    {
        // Hot keys are looked up only when the settings enable them; the key is matched on both
        // event type and character, so the same character under another event type finds no entry.
        if (cashSettings.isUsePaymentHotKeys())
        {
            HotKey hotKey = new HotKey(key.getKeyEventType(), key.getCharacter());
            PaymentTypeHotKey paymentHotKey = cashSettings.getPaymentHotKeys().get(hotKey);
            if (paymentHotKey != null)
            {
                // Only the cash, bank, barter and internet types are handled here; a hot key whose
                // action is missing or disabled, or of any other type, falls through to the checks
                // below instead of being consumed. For example, a key mapped to CASH_PAYMENT while
                // cash is disabled still reaches the numeric input if it is a digit.
                switch (paymentHotKey)
                {
                    case CASH_PAYMENT:
                        if (cashPayment != null && cashPayment.isEnabled())
                        {
                            cashPayment.execute();
                            return true;
                        }
                        break;
                    case BANK_PAYMENT:
                        if (bankPayment != null && bankPayment.isEnabled())
                        {
                            bankPayment.execute();
                            return true;
                        }
                        break;
                    case BARTER_PAYMENT:
                        if (barterPayment != null && barterPayment.isEnabled())
                        {
                            barterPayment.execute();
                            return true;
                        }
                        break;
                    case INTERNET_PAYMENT:
                        if (internetPayment != null && internetPayment.isEnabled())
                        {
                            internetPayment.execute();
                            return true;
                        }
                        break;
                }
            }
        }
        // Escape closes the dialog only when a close action is set; otherwise it goes to the base,
        // which reports escape as not handled.
        if (key.isEscape() && closeAction != null)
        {
            closeAction.execute();
            return true;
        }
        return super.applyRawKey(key);
    }

    /**
     * Plain delegation to the entry base, which tries the dialog first and then the accumulator.
     */
    @Override
    public boolean copy()
    {
        return super.copy();
    }

    @Override
    public boolean paste()
    {
        return super.paste();
    }

    /**
     * These setters return this so captions and sums can be chained while the dialog is set up.
     */
    public PaymentDialogEntity setToPaySum(String value)
    {
        this.toPaySum.set(value);
        return this;
    }

    public PaymentDialogEntity setAlreadyPaySum(String value)
    {
        this.alreadyPaySum.set(value);
        return this;
    }

    public PaymentDialogEntity setAlreadyPayCaption(String value)
    {
        this.alreadyPayCaption.set(value);
        return this;
    }

    public PaymentDialogEntity setTotalCaption(String value)
    {
        this.totalCaption.set(value);
        return this;
    }

    public PaymentDialogEntity setMainCaption(String value)
    {
        this.mainCaption.set(value);
        return this;
    }

    public PaymentDialogEntity setToPayCaption(String value)
    {
        this.toPayCaption.set(value);
        return this;
    }

    /**
     * Writes the entry input directly; generateTask resets it to "0", so a value set before
     * generation does not survive.
     */
    public void setInputValue(String value)
    {
        getInput().set(value);
    }
}
