package ru.cynelin.start.server.hub.domain.counters;

/**
 * Whether the shift of the register is open.
 */
public enum ShiftStatus {
    OPEN, CLOSED;

    public static ShiftStatus ofBoolean(boolean open) {
        return open ? OPEN : CLOSED;
    }
}
