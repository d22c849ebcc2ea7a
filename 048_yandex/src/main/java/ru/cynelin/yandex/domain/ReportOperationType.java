/*
 * Lists the payment types a report operation may name in its source field. Each type carries a
 * Russian display text that getSourceDescription returns.
 */
package ru.cynelin.yandex.domain;

public enum ReportOperationType {
    web("С мобильного телефона"),
    app("Из приложения банка"),
    abon("Абонентская плата"),
    refund("Возврат");

    private final String description;

    ReportOperationType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
