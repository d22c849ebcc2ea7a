package ru.garveza.setv6.discounts.plugins;

public enum Condition {
    ANY,
    MORE,
    LESS;

    /**
     * Проверка типа сравнения
     *
     * @param value          проверяемое значение
     * @param conditionValue эталон сравнения
     * @return результат сравнения: "больше или равно" | "меньше или равно" | всегда true для "без разницы"
     */
    public boolean compare(long value, long conditionValue) {
        // Both comparisons include equality. The default branch cannot be reached with the
        // declared constants.
        switch (this) {
            case ANY: return true;
            case MORE: return value >= conditionValue;
            case LESS: return value <= conditionValue;
            default: return false;
        }
    }
}
