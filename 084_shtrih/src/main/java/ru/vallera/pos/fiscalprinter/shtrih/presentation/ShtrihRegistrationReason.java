/*
 * Four registration reasons, each pairing a numeric code from 1 to 4 with a Russian description.
 */
package ru.vallera.pos.fiscalprinter.shtrih.presentation;

public enum ShtrihRegistrationReason {

    CHANGE_FN(1, "Замена ФН"),
    CHANGE_OFD(2, "Замена ОФД"),
    CHANGE_REQUISITES(3, "Изменение реквизитов"),
    CHANGE_SETTINGS(4, "Изменение настроек ККТ");

    /**
     * Read only through getCode; the enum gives no lookup from a code back to a constant.
     */
    private final int code;
    private final String description;

    ShtrihRegistrationReason(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
