package ru.vallera.pos.customerdisplay;

import ru.vallera.pos.HardwareModule;
import ru.vallera.pos.PluginsLoader;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.customerdisplay.exception.CustomerDisplayException;
import ru.vallera.pos.customerdisplay.plugin.CustomerDisplayPluginAbstract;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.scales.WeightInfo;

/**
 * Receives the check events that drive the customer-facing display. Most events come as Start and
 * End pairs around one operation, and each carries the parent purchase when there is one.
 */
public interface CustomerDisplay extends HardwareModule {

    /**
     * Chooses the display plugin: the configured provider's, loaded through the loader.
     */
    void init(PluginsLoader<CustomerDisplayPluginAbstract> pluginsLoader);

    /**
     * The size queries are deprecated but still part of the contract, and they may throw
     * CustomerDisplayException.
     */
    @Deprecated
    int getRowsCount() throws CustomerDisplayException;

    @Deprecated
    int getColumnsCount() throws CustomerDisplayException;

    /**
     * Событие добавления позиции в чек
     *
     * @param entity     Добавляемая позиция
     * @param parentRoot Родительская покупка (если есть)
     */
    void addPositionStart(PositionEntity entity, PurchaseEntity parentRoot);

    /**
     * Called after addPositionStart for the same position, with the same arguments.
     */
    void addPositionEnd(PositionEntity entity, PurchaseEntity parentRoot);
    /**
     * The weight is a Long and may be null. The last argument carries the data of the first
     * weighing.
     */
    void weightPosition(String name, Long weight, WeightInfo firstWeighing);

    /**
     * Событие добавления возврата позиции
     *
     * @param position   Возвращаемая позиция
     * @param quantity   Количество
     * @param usl        Условный номер кассира
     * @param parentRoot Родительская покупка (если есть)
     */
    void addPositionReturnStart(PositionEntity position, Integer quantity, String usl, PurchaseEntity parentRoot);

    /**
     * Pairs with addPositionReturnStart and takes the same arguments.
     */
    void addPositionReturnEnd(PositionEntity position, Integer quantity, String usl, PurchaseEntity parentRoot);
    void addPositionReturnByPos(PositionEntity position, Integer quantity, String usl, PurchaseEntity parentRoot);
    void deletePosition(PositionEntity position, PurchaseEntity parentRoot);
    void deletePositionReturn(PositionEntity position, Integer quantity, String usl, PurchaseEntity parentRoot);
    void addPaymentStart(PaymentEntity payment, PurchaseEntity parentRoot);
    void addPaymentEnd(PaymentEntity payment, PurchaseEntity parentRoot);
    void addPaymentReturnStart(PaymentEntity payment, Integer cashTotal, String usl, PurchaseEntity parentRoot);
    /**
     * Unlike the Start call, this takes the returned purchase as root and places cashTotal after
     * it. Keep the argument order when implementing.
     */
    void addPaymentReturnEnd(PaymentEntity payment, PurchaseEntity root, Integer cashTotal, PurchaseEntity parentRoot);
    void productInformation(ProductEntity product);

    /**
     * Вывод информации об успешности/неуспешности добавления позиции на дисплей
     *
     * @param product кэш позиции, по которой приходит уведомление
     * @param qnt     количество в уведомлении
     * @param text    стандартное сообщение прилетевшее в нотификации
     */
    void addProductNotification(ProductEntity product, Integer qnt, String text);

    void addPaymentNotification(PaymentEntity payment, Boolean isReturn, String message);

    void discountNotification(PurchaseEntity parentRoot);

    /**
     * The total is a Long, whatever the parameter name suggests.
     */
    void checkTotalNotification(Long doubleValue, PurchaseEntity parentRoot);
    void checkTotalReturnNotification(PurchaseEntity parentRoot);
    void checkCanceledNotification(PurchaseEntity parentRoot);
    void checkDeferredNotification(PurchaseEntity parentRoot);
    void welcomeNotification();
    void serviceNotification();
    /**
     * Among the notification calls, only this one and clearText declare CustomerDisplayException,
     * so callers must handle it here.
     */
    void textNotification(String set) throws CustomerDisplayException;

    /**
     * Убираем информацию с 2-ого дисплея, выводим сообщение по-умолчанию: <br>
     * - время<br>
     * - локальный IP адрес<br>
     * - версия ПО
     *
     * @throws CustomerDisplayException if something went wrong
     */
    void clearText() throws CustomerDisplayException;

    /**
     * Проверяем наличие периферии. Убираем информацию с 2-ого дисплея, выводим сообщение по-умолчанию: <br>
     * - время<br>
     * - локальный IP адрес<br>
     * - версия ПО
     */
    void verifyDevice();

    /*
     * The tech process's calls, passed on to the notifications above.
     */

    default void addPosition(PositionEntity position, PurchaseEntity purchase, CustomerDisplayPaymentType[] paymentTypes) {
        addPositionEnd(position, purchase);
    }

    default void readyForCustomer() {
        welcomeNotification();
    }

    default void subTotal(PurchaseEntity purchase) {
        discountNotification(purchase);
    }

    default void addPayment(PaymentEntity payment, PurchaseEntity purchase) {
        addPaymentEnd(payment, purchase);
    }

    default void printPurchase(PurchaseEntity purchase, long change) {
        checkTotalNotification(change, purchase);
    }

    default void outOfService() {
        serviceNotification();
    }

    /**
     * The display plugins have no payment type buttons, so no choice is reported.
     */
    default void addPaymentTypeListener(PaymentTypeListener listener) {
    }
}
