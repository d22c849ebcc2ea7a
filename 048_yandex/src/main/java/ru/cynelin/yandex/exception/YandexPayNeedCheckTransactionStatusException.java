/*
 * Signals a bank communication failure after which the transaction status has to be checked. It
 * carries the YandexPaySBP instance given at construction, which getPlugin returns.
 */
package ru.cynelin.yandex.exception;

import ru.vallera.pos.bank.exception.BankCommunicationException;
import ru.cynelin.yandex.YandexPaySBP;

/**
 * Ошибки обращения к Яндекс.Пэй
 */
public class YandexPayNeedCheckTransactionStatusException extends BankCommunicationException {

    private static final long serialVersionUID = 4558336257975669510L;

    private final YandexPaySBP plugin;

    public YandexPayNeedCheckTransactionStatusException(YandexPaySBP plugin, String message) {
        super(message);
        this.plugin = plugin;
    }

    public YandexPaySBP getPlugin() {
        return plugin;
    }
}
