/*
 * Kinds of report operation source, each with fixed display text. getSourceDescription matches
 * ReportOperation.source against these exact lower-case constant names.
 */
package ru.cynelin.newpay.domain;

public enum ReportOperationType {
    web("С мобильного телефона"),
    app("Из приложения банка"),
    abon("Абонентская плата"),
    refund("Возврат");

    ReportOperationType(String description) {
        this.description = description;
    }

    private final String description;

    public String getDescription() {
        return description;
    }
}
