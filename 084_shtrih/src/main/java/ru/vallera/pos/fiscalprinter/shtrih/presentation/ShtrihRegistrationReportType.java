/*
 * Three registration report types, with codes 1 to 3 and Russian descriptions.
 */
package ru.vallera.pos.fiscalprinter.shtrih.presentation;

public enum ShtrihRegistrationReportType {

    REGISTRATION(1, "Отчет о регистрации КТТ"),
    REREGISTRATION_WITH_CHANGE_FN(2, "Отчет об изменении параметров регистрации ККТ, в связи с заменой ФН"),
    REREGISTRATION_WITHOUT_CHANGE_FN(3, "Отчет об изменении параметров регистрации ККТ без замены ФН");

    private final int type;
    private final String description;

    ShtrihRegistrationReportType(int type, String description) {
        this.type = type;
        this.description = description;
    }

    /**
     * Returns the type field under the name getCode, the same accessor name that
     * ShtrihRegistrationReason uses.
     */
    public int getCode() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
