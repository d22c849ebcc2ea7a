/*
 * Declares the contract that a customer display device plugin implements. Setters carry the port
 * parameters, the display size, the encoding and the device name and description. open, close,
 * verifyDevice, clearText, flush and the two executeCommand forms drive the device and declare
 * CustomerDisplayPluginException. The per-event methods mirror the CustomerDisplay notifications
 * and declare CustomerDisplayException; all of them except weightPosition also take an
 * eventProperties map beside the event objects.
 */
package ru.vallera.pos.customerdisplay;

import java.util.HashMap;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.customerdisplay.exception.CustomerDisplayException;
import ru.vallera.pos.customerdisplay.exception.CustomerDisplayPluginException;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.scales.WeightInfo;

/**
 * The low-level device plugin. Its calls throw CustomerDisplayPluginException, not the display's
 * CustomerDisplayException. The factory test message has a no-op default, so plugins without that
 * test need not implement it.
 * <p>
 * The event calls get, besides the objects of the event, the event's values prepared by the module
 * (eventProperties) that the display shows.
 */
public interface CustomerDisplayPlugin {


    /**
     * Инициализация девайса. Отображение первого сообщения.
     * Используется для тестов фабрики.
     *
     * @param textInputFirstLine - текст на первой линии.
     * @param textInputSecondLine - текст на второй линии.
     */
    default void displayFactoryTestMessage(String textInputFirstLine, String textInputSecondLine) throws CustomerDisplayException{
        // empty
    }

    void clearText() throws CustomerDisplayPluginException;

    void open() throws CustomerDisplayPluginException;

    void close() throws CustomerDisplayPluginException;

    /**
     * Checks that the device on the opened port answers as this display.
     */
    void verifyDevice() throws CustomerDisplayPluginException;

    /**
     * Reports the plugin's current PluginState and, unlike the device calls around it, declares no
     * checked exception.
     */
    PluginState getState();

    /**
     * Sends a raw command as bytes, with its parameter bytes kept separate; the String overload
     * below takes the whole command as one text value.
     */
    void executeCommand(byte[] command, byte[] param) throws CustomerDisplayPluginException;

    void executeCommand(String command) throws CustomerDisplayPluginException;

    void flush() throws CustomerDisplayPluginException;

    /**
     * Deprecated like the matching CustomerDisplay getters; the size reaches the plugin through
     * setRowsCount and setColumnsCount below.
     */
    @Deprecated
    int getColumnsCount() throws CustomerDisplayPluginException;

    @Deprecated
    int getRowsCount() throws CustomerDisplayPluginException;

    /**
     * Name and description each have a getter and setter pair, so the module can assign them and
     * read them back later.
     */
    String getPhysicalDeviceDescription();

    String getPhysicalDeviceName();

    void setPhysicalDeviceDescription(String descr);

    void setPhysicalDeviceName(String name);

    /**
     * The four line settings are plain ints with no declared range, so which values are accepted
     * is up to each implementation.
     */
    void setBaudRate(int baudRate);

    void setDataBits(int databits);

    void setStopBits(int stopbits);

    void setParity(int parity);

    void setRowsCount(int rowsCount);

    void setColumnsCount(int columnsCount);

    void setEncoding(String encoding);

    void addPositionStart(PositionEntity position, PurchaseEntity purchase, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    void addPositionEnd(PositionEntity position, PurchaseEntity purchase, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    void weightPosition(String productName, Long cost, WeightInfo weight) throws CustomerDisplayException;

    /**
     * numberPos and numberCheck take the places where CustomerDisplay's return methods pass the
     * quantity and the usl string, in the same Integer then String order.
     */
    void addPositionReturnStart(PositionEntity position, Integer numberPos, String numberCheck, PurchaseEntity purchase, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    void addPositionReturnEnd(PositionEntity position, Integer numberPos, String numberCheck, PurchaseEntity purchase, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    void addPositionReturnByPos(PositionEntity position, Integer numberPos, String numberCheck, PurchaseEntity purchase, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    void deletePosition(PositionEntity position, PurchaseEntity purchase, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    void deletePositionReturn(PositionEntity position, Integer numberPos, String numberCheck, PurchaseEntity purchase, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    void addPaymentStart(PaymentEntity payment, PurchaseEntity purchase, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    void addPaymentEnd(PaymentEntity payment, PurchaseEntity purchase, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    void addPaymentReturnStart(PaymentEntity payment, Integer numberPos, String numberCheck, PurchaseEntity purchase, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    /**
     * Unlike the other return calls, this one takes two purchases, purchase and basePurchase, with
     * the Integer between them, in the same order as CustomerDisplay.addPaymentReturnEnd.
     */
    void addPaymentReturnEnd(PaymentEntity payment, PurchaseEntity purchase, Integer numberPos, PurchaseEntity basePurchase, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    void productInformation(ProductEntity product, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    /**
     * type is an Integer in the place where CustomerDisplay.addProductNotification passes its qnt.
     */
    void addProductNotification(ProductEntity product, Integer type, String message, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    void addPaymentNotification(PaymentEntity payment, Boolean isPrint, String message, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    void discountNotification(PurchaseEntity purchase, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    /**
     * sum is the Long that CustomerDisplay.checkTotalNotification passes on; its printPurchase
     * default sends the change amount there.
     */
    void checkTotalNotification(Long sum, PurchaseEntity purchase, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    void checkTotalReturnNotification(PurchaseEntity purchase, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    void checkCanceledNotification(PurchaseEntity purchase, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    void checkDeferredNotification(PurchaseEntity purchase, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    /**
     * The welcome and service screens receive a JuristicPerson besides the event values, which
     * their CustomerDisplay counterparts do not take.
     */
    void welcomeNotification(JuristicPerson juristicPerson, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    void serviceNotification(JuristicPerson juristicPerson, HashMap<String, Object> eventProperties) throws CustomerDisplayException;

    /**
     * Free text reaches the plugin only through eventProperties; the String argument of
     * CustomerDisplay.textNotification has no separate parameter here.
     */
    void textNotification(HashMap<String, Object> eventProperties) throws CustomerDisplayException;
}
