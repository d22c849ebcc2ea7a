package ru.cynelin.newpay.exception;

import ru.vallera.pos.bank.exception.BankCommunicationException;
import ru.cynelin.newpay.NewPaySBP;

/**
 * The result of a NewPay payment is not known (the socket was lost or the wait ran out): it is to
 * be asked again through the plugin.
 */
public class NewPayNeedCheckTransactionStatusException extends BankCommunicationException {

    private static final long serialVersionUID = 1L;

    private final transient NewPaySBP plugin;

    public NewPayNeedCheckTransactionStatusException(NewPaySBP plugin, String message) {
        super(message);
        this.plugin = plugin;
    }

    public NewPaySBP getPlugin() {
        return plugin;
    }
}
