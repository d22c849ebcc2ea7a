package ru.cynelin.yandex.domain;

/**
 * Тип ответа
 */
public enum DataType {
    /**
     * Constant names are bound to the JSON values by name, so case must match exactly.
     */
    success,
    error
}
