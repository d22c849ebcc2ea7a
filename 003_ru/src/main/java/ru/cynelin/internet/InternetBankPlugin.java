package ru.cynelin.internet;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Map;

import ru.vallera.pos.HardwareModule;
import ru.vallera.pos.bank.BankTerminal;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.exception.BankException;

/**
 * Класс платёжного плагина, предназначенного для приёма платежей от покупателей через интернет.
 * Класс должен содержать всю необходимую информацию:
 * обязательные поля: настройки процессинга
 * свойства, которые отображаются на форме имеют поддержку типов:
 * <ul>
 * <li>Строка
 * <li>Число
 * <li>Enum
 * </ul>
 */
public interface InternetBankPlugin extends BankTerminal, HardwareModule {
    /**
     * Получить свойства настройки процессинга.
     * Список критериев именования полей
     * <ul>
     * <li>Имя свойства пишется на латинице
     * <li>В имени свойства допустимы цифры и разделитель нижнего подчёркивания
     * <li>Начальная директива должна совпадать с именем процессинга
     * <li>Перечисления пишется в кавычках
     * <li>Массив включает свойства массива
     * </ul>
     * Список типов:
     * <ul>
     * <li>Число: *_INTEGER
     * <li>Строка: *_STRING
     * </ul>
     *
     * @return список свойств процессинга
     */
    default Map<String, InternetBankProperty> getProperties() {
        // A processing without settings gets an empty map by default. That map cannot be modified,
        // so callers must not add to it.
        return Collections.emptyMap();
    }

    /**
     * Первичная инициализация продажи при необходимости
     *
     * @param saleData данные продажи и процессинга
     * @throws BankException исключение процессинга
     */
    void initSale(InternetSaleData saleData) throws BankException;

    /**
     * Ожидание разрешения от процессинга на печать чека
     * Может быть ожидание оплаты поль-лем + ожидание ответа от платёжного сервера
     *
     * @param saleData данные продажи и процессинга
     * @return результат авторизации
     * @throws BankException исключение процессинга
     */
    AuthorizationData waitOrderStatus(InternetSaleData saleData) throws BankException;

    /**
     * Прерывание оплаты
     *
     * @param saleData данные продажи и процессинга
     @throws BankException исключение процессинга
     */
    void interrupt(InternetSaleData saleData) throws BankException;

    /**
     * Получить QR для оплаты покупки
     *
     * @param saleData данные продажи и процессинга
     @throws BankException исключение процессинга
     * @return текст для построения QR
     */
    default String getSaleQRCode(InternetSaleData saleData) throws BankException {
        // Null by default: a processing that does not override this gives no QR text. Callers must
        // check for null before building a QR.
        return null;
    }

    /**
     * Возврат денег
     *
     * @param data данные процессинга
     * @return результат авторизации
     */
    AuthorizationData refund(RefundData data) throws BankException;

    /**
     * Валидация настроечных параметров процессинга.
     *
     * @throws BankException информация об ошибке настроек
     */
    void validateProperties() throws BankException;

    /**
     * Получить путь до svg-иконки
     *
     * @return путь до svg-иконки
     */
    String getIcon();

    /**
     * Получение логотипа процессинга
     *
     * @return логотип процессинга
     */
    default BufferedImage getImage() {
        // Null by default: a processing that does not override this has no logo image. Callers
        // must handle null.
        return null;
    }
}
