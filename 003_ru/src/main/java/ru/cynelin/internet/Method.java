package ru.cynelin.internet;

/**
 * Перечисление доступных методов оплаты: QR-код с данными чека, статический QR-код КАССЫ, QR-код покупателя
 */
public enum Method {
    /**
     * Оплата по QR-коду чека
     */
    CHEQUE_QR("Оплата по QR-коду чека"),
    /**
     * Оплата по статическому QR-коду кассы
     */
    POS_QR("Оплата по статическому QR-коду кассы"),
    /**
     * Оплата по платежному QR-коду покупателя
     */
    CUSTOMER_QR("Оплата по платежному QR-коду покупателя");

    /**
     * toString returns this text, so use name() wherever the constant identifier is needed.
     */
    private String description;

    Method(String description) {
        this.description = description;
    }

    /**
     * Вернет текстовое описание метода оплаты
     *
     * @return описание метода оплаты
     */
    @Override
    public String toString() {
        return description;
    }
}
