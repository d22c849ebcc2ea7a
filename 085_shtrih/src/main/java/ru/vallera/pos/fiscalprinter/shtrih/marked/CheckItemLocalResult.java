/*
 * Maps the raw number returned by a local marking-code check to a constant that holds that number
 * and a Russian description text; of is the lookup from the raw number.
 */
package ru.vallera.pos.fiscalprinter.shtrih.marked;

import java.util.Arrays;

public enum CheckItemLocalResult {

    UNCHECKED(0,"Проверка не проводилась, (криптографическая система асимметричная, но в ФН-М нет ключа с идентификатором КПКИЗ.ид)"),
    CHECKD_AND_POSITIVE(1,"Код маркировки проверен, достоверный"),
    CHECKD_AND_NEGATIVE(2,"Код маркировки проверен, недостоверный"),
    UNCHECKED_KEYS_ABSENT(3,"Проверка не проводилась, (криптографическая система асимметричная, но в ФН-М нет ключа с идентификатором КПКИЗ.ид)");

    private final int reason;
    private final String description;

    CheckItemLocalResult(int reason, String description) {
        this.reason = reason;
        this.description = description;
    }

    /**
     * Scans the constants in declaration order and returns the first whose number matches. Any
     * other number, for example 7 or -1, falls back to UNCHECKED instead of null, so callers need
     * no null check.
     */
    public static CheckItemLocalResult of(int reason) {
        return Arrays.stream(values()).filter(i -> i.getReason() == reason).findFirst().orElse(UNCHECKED);
    }

    public int getReason() {
        return reason;
    }

    public String getDescription() {
        return description;
    }
}
