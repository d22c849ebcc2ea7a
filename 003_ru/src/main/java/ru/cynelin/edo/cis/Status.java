/*
 * Lists the states a marked item's code can take. Each state pairs a display text with two flags:
 * whether the state allows sale and whether it is flagged as internal. Most constants use the
 * one-argument constructor and so get both flags false. Callers read the flags through notForSale,
 * isIncompatible and isInternal, and read the text through getDescription.
 */
package ru.cynelin.edo.cis;

public enum Status {

    EMITTED("Эмитирован"),
    APPLIED("Нанесён"),
    /**
     * Only this constant and INTRODUCED_RETURNED pass forSale as true, so they are the only states
     * for which notForSale returns false.
     */
    INTRODUCED("В\u00a0обороте", true, false),
    WRITTEN_OFF("Списан"),
    RETIRED("Выведен\u00a0из\u00a0оборота"),
    WITHDRAWN("Выведен\u00a0из\u00a0оборота"),
    DISAGGREGATION("Расформирован"),
    DISAGGREGATED("Расформирован"),
    EMPTY("Значение отсутствует"),
    RESERVED_NOT_USED("Зарезервировано.\u00a0Не использовать"),
    INTRODUCED_RETURNED("Возвращён\u00a0в\u00a0оборот", true, false),
    WAIT_SHIPMENT("Ожидает\u00a0отгрузки"),
    EXPORTED("Используется\u00a0для\u00a0документов\u00a0экспорта"),
    LOAN_RETIRED("Выведен\u00a0из\u00a0оборота\u00a0по\u00a0договору\u00a0рассрочки"),
    REMARK_RETIRED("Выведен\u00a0из\u00a0оборота\u00a0при\u00a0перемаркировке"),
    WAIT_TRANSFER_TO_OWNER("Ожидает передачу собственнику (контрактное производство)"),
    WAIT_REMARK("Товар ожидает перемаркировку или КИ списан после нанесения на товар"),
    RETIRED_CANCELLATION("Списание"),
    RETIRED_DONATION("Безвозмездная передача, применяется в документе «Отгрузка»"),
    RETIRED_STATE_ENTERPRISE("Приобретение государственным предприятием, применяется в документе «Отгрузка»"),
    RETIRED_NO_RETAIL_USE("Использование для собственных нужд покупателем, применяется в документе «Отгрузка»"),
    RETIRED_BEYOND_EEC_EXPORT("Экспорт за пределы стран ЕАЭС, применяется в документе «Вывод из оборота»"),
    RETIRED_REMOTE_SALE("Продажа по образцам, дистанционный способ продажи, применяется в документе «Вывод из оборота»"),
    RETIRED_EEC_EXPORT("Экспорт в страны ЕАЭС, применяется в документе «Вывод из оборота»"),
    RETIRED_RETURN("Возврат физическому лицу, применяется в документе «Вывод из оборота»"),
    RETIRED_DAMAGE_LOSS("Утрата или повреждение, применяется в документе «Вывод из оборота»"),
    RETIRED_DESTRUCTION("Уничтожение, применяется в документе «Вывод из оборота»"),
    RETIRED_CONFISCATION("Конфискация, применяется в документе «Вывод из оборота»"),
    RETIRED_LIQUIDATION("Ликвидация предприятия, применяется в документе «Вывод из оборота»"),
    RETIRED_ENTERPRISE_USE("Использование для собственных нужд FTS_RESPONSE_OK Положительное решение ФТС"),
    FTS_RESPONSE_NOT_OK("Отрицательное решение ФТС"),
    FTS_RESPOND_WAITING("Ожидает подтверждение ФТС"),
    FTS_CONTROL("На контроле ФТС"),
    IN_GRAY_ZONE("Находится в Серой зоне"),
    MODAL_KM_EMITTED_FOR_SETS("Выбор эмитированных КИ в составе набора"),
    MODAL_KM_INTRODUCED_FOR_SETS("Выбор КИ в обороте в составе набора"),
    VSD_STATUS_REQUEST("Запрос статуса ВСД отправлен во ФГИС «ВетИС»"),
    VSD_RESPONSE_NOT_OK("Проверка статуса ВСД во ФГИС «ВетИС» пройдена с ошибкой"),
    VSD_RESPONSE_OK("Проверка статуса ВСД во ФГИС “ВетИС” успешно пройдена"),
    APPLIED_NOT_PAID("Нанесён,\u00a0не\u00a0оплачен"),
    /**
     * This constant and UNREACHABLE are the only ones with internal set, and both keep forSale
     * false.
     */
    DK_NOT_FOUND("Отсутствует\u00a0в\u00a0«Честном\u00a0знаке»", false, true),
    UNREACHABLE("Ошибка\u00a0проверки", false, true),
    RECYCLED("Утилизирован");

    private final String description;
    /**
     * True for exactly two constants; notForSale reads it inverted and isIncompatible compares it
     * with a caller's flag.
     */
    private final boolean forSale;
    private final boolean internal;

    /**
     * Delegates with both flags false, so a constant added with only a description is treated as
     * not for sale and not internal.
     */
    Status(final String description) {
        this(description, false, false);
    }

    Status(final String description, final boolean forSale, final boolean internal) {
        this.description = description;
        this.forSale = forSale;
        this.internal = internal;
    }

    public String getDescription() {
        return description;
    }

    public boolean notForSale() {
        return !forSale;
    }


    /**
     * True when the status's sale flag differs from the requested mode. INTRODUCED with isSale
     * true gives false; EMITTED with isSale true gives true; EMITTED with isSale false gives
     * false.
     */
    public boolean isIncompatible(final boolean isSale) {
        return this.forSale != isSale;
    }

    public boolean isInternal() {
        return internal;
    }
}
