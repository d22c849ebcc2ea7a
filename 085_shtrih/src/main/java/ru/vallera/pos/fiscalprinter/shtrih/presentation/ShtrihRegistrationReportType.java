package ru.vallera.pos.fiscalprinter.shtrih.presentation;

/**
 * Коды типов отчета о регистрации ККТ
 */
public enum ShtrihRegistrationReportType {

    /**
     * Codes 0, 1 and 2 tell a first registration apart from re-registration with or without
     * replacing the FN.
     */
    REGISTRATION(0, "Отчет о регистрации КТТ"), //регистрация ККТ;
    REREGISTRATION_WITH_CHANGE_FN(1,"Отчет об изменении параметров регистрации ККТ, в связи с заменой ФН"), //перерегистрация ККТ с заменой ФН;
    REREGISTRATION_WITHOUT_CHANGE_FN(2,"Отчет об изменении параметров регистрации ККТ без замены ФН"); //перерегистрация ККТ без замены ФН.

    private final int code;
    private final String description;


    ShtrihRegistrationReportType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Возвращает код типа отчета о регистрации ККТ
     *
     * @return код типа отчета о регистрации ККТ
     */
    public int getCode() {
        return code;
    }

    /**
     * Возвращает описание кода типа отчета о регистрации ККТ
     *
     * @return описание кода типа отчета о регистрации ККТ
     */
    public String getDescription() {
        return description;
    }

}
