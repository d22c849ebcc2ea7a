package ru.cynelin.internet;

import java.util.Collection;
import java.util.Map;

import ru.vallera.pos.HardwareModule;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.exception.BankException;

/**
 * Процессинг, предназначенный для приёма платежей от покупателя через Internet
 */
public interface InternetBank extends HardwareModule {
    /**
     * Получить QR для оплаты покупки
     *
     * @param saleData данные продажи и процессинга
     * @return текст для построения QR
     * @throws BankException исключение процессинга
     */
    String getSaleQRCode(InternetSaleData saleData) throws BankException;

    /**
     * Первичная инициализация продажи при необходимости
     *
     * @param saleData данные продажи и процессинга
     */
    void initSale(InternetSaleData saleData);

    /**
     * Запрос разрешения от процессинга на печать чека
     * Может быть ожидание оплаты поль-лем + ожидание ответа от платёжного сервера
     *
     * @param saleData данные продажи и процессинга
     * @return результат авторизации
     */
    AuthorizationData waitOrderStatus(InternetSaleData saleData);

    /**
     * Прерывание оплаты
     *
     * @param saleData данные продажи и процессинга
     */
    void interrupt(InternetSaleData saleData);

    /**
     * Возврат денег
     *
     * @param data данные процессинга
     * @return результат авторизации
     */
    AuthorizationData refund(RefundData data);

    /**
     * Получение списка активных процессингов
     *
     * @return список активных процессингов
     */
    Collection<InternetBankPlugin> getActiveProcessings();

    /**
     * Получение списка доступных процессингов
     *
     * @return список доступных процессингов
     */
    Collection<InternetBankPlugin> getAvailableProcessings();

    /**
     * Включение процессинга.
     *
     * @param processing процессинг
     */
    void addProcessing(InternetBankPlugin processing);

    /**
     * Отключение процессинга
     *
     * @param processing процессинг
     */
    void removeProcessing(InternetBankPlugin processing);

    /**
     * Получить свойства процессинга
     *
     * @param processingName имя процессинга
     * @return свойства процессинга
     */
    Map<String, InternetBankProperty> getProperties(String processingName);
}
