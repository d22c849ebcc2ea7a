/*
 * Lists receipt requisites by numeric tag, each with a short printed label, a description, a
 * maximum length and an optional kind that marks it as an INN or a phone number. ofTag turns a tag
 * back into its constant, and isINN and isPhone expose the kind while the kind's enum stays
 * private.
 */
package ru.vallera.pos.fiscalprinter;

import java.util.stream.Stream;

public enum OfdRequisite {

    /**
     * AGENT has an empty label and a maximum length of 0.
     */
    AGENT(1057, "", "Признак агента", 0),
    AGENT_PHONE(1073, "ТЛФ. ПЛ. АГЕНТА", "Телефон платежного агента", 18, OfdRequisiteType.PHONE),
    OPERATOR_PAY_PHONE(1074, "ТЛФ. ОП. ПР. ПЛАТЕЖА", "Телефон оператора по приему платежей", 18, OfdRequisiteType.PHONE),
    OPERATOR_PHONE(1075, "ТЛФ. ОП. ПЕРЕВОДА", "Телефон оператора перевода", 18, OfdRequisiteType.PHONE),
    SUPPLIER_PHONE(1171, "ТЛФ. ПОСТ.", "Телефон поставщика", 18, OfdRequisiteType.PHONE),
    AGENT_OPERATION(1044, "ОП. АГЕНТА", "Операция платежного агента", 24),
    OPERATOR_NAME(1026, "ОПЕРАТОР ПЕРЕВОДА", "Наименование оператора перевода", 64),
    OPERATOR_ADDRESS(1005, "АДР. ОП. ПЕРЕВОДА", "Адрес оператора перевода", 256),
    OPERATOR_INN(1016, "ИНН ОП. ПЕРЕВОДА", "ИНН оператора перевода", 12, OfdRequisiteType.INN),
    SUPPLIER_INN(1226, "ИНН ПОСТ.", "ИНН поставщика", 12, OfdRequisiteType.INN),
    ADD_USER_REQUISITE_NAME(1085, "ДОП. РЕКВИЗИТ", "Наименование дополнительного реквизита пользователя", 256),
    ADD_USER_REQUISITE_VALUE(1086, "ЗНАЧ. ДОП. РЕКВИЗИТА", "Значение дополнительного реквизита пользователя", 256),
    ADD_BSO_REQUISITE(1192, "БСО РЕКВИЗИТ", "Дополнительный реквизит чека (БСО)", 256),
    ADD_BSO_AMOUNT(1215, "СУММА БСО РЕКВИЗИТА", "Сумма по чеку (БСО) предоплатой (зачётом аванса и (или) предыдущих платежей)", 64);

    private enum OfdRequisiteType {
        INN,
        PHONE
    }

    private final int tag;
    private final String name;
    private final String description;
    private final int maxLength;
    private final OfdRequisiteType requisiteType;

    /**
     * Leaves the kind null, so isINN and isPhone both return false for these constants.
     */
    OfdRequisite(int tag, String name, String description, int maxLength){
        this(tag, name, description, maxLength, null);
    }

    OfdRequisite(int tag, String name, String description, int maxLength, OfdRequisiteType requisiteType) {
        this.tag = tag;
        this.name = name;
        this.description = description;
        this.maxLength = maxLength;
        this.requisiteType = requisiteType;
    }

    /**
     * Scans the constants in declaration order and returns the first with the tag, or null for an
     * unknown tag; every tag here is distinct, so at most one matches, e.g. 1016 gives
     * OPERATOR_INN.
     */
    public static OfdRequisite ofTag(int tag){
        return Stream.of(values()).filter(e -> e.getTag() == tag).findFirst().orElse(null);
    }

    public int getTag() {
        return tag;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isINN(){
        return requisiteType == OfdRequisiteType.INN;
    }

    public boolean isPhone(){
        return requisiteType == OfdRequisiteType.PHONE;
    }

}
