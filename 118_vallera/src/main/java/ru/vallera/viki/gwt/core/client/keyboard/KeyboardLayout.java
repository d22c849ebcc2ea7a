package ru.vallera.viki.gwt.core.client.keyboard;

/**
 * Раскладка
 */
public enum KeyboardLayout {
/**
 * Русская раскладка.
 */
    RU, /**
     * English layout.
     */
    ENG,
    /**
     * Symbol and numeric keypad layouts sit alongside the two language layouts.
     */
    SYMBOLS,
    NUMPAD
}
