package ru.vallera.pos.loyal.cash.converter;

/**
 * Позиция не найдена в чеке.
 */
class PositionNotFoundException extends Exception {
    /**
     * Checked and package-private, so callers in this package must handle it.
     */
    PositionNotFoundException(String message) {
        super(message);
    }
}
