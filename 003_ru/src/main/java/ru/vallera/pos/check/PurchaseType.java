package ru.vallera.pos.check;

/**
 * Тип документа покупки (продажи).
 *
 * @see PurchaseEntity
 */
public enum PurchaseType {

    /**
     * Продажа (Приход).
     */
    INFLOW("Приход"),

    /**
     * Возврат продажи (Расход).
     */
    OUTFLOW("Расход"),

    /**
     * Вскрытие тары.
     */
    TARE_OPENING("Вскрытие тары"),

    /**
     * Чек коррекции (Приход).
     */
    CORRECTION_INFLOW("Чек коррекции (Приход)"),

    /**
     * Чек коррекции (Расход).
     */
    CORRECTION_OUTFLOW("Чек коррекции (Расход)"),
    
    /**
     * Отчет о состоянии расчетов.
     */
    CURRENT_REPORT("Отчет о состоянии расчетов")

	;

    /**
     * Наименование.
     */
    private final String description;

    /**
     * Создает тип документа с указанием наименования.
     *
     * @param description текстовое описание.
     */
    PurchaseType(String description) {
        // Each constant keeps a fixed display name. The constant itself, not this text, identifies
        // the document type, so the wording can change without changing which type is meant.
        this.description = description;
    }

    /**
     * Возвращает наименование типа документа.
     *
     * @return текстовое описание типа.
     */
    public String getDescription() {
        return description;
    }

}
