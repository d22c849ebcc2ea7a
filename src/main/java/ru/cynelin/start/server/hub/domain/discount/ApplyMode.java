package ru.cynelin.start.server.hub.domain.discount;

/**
 * Whether a discount applies to a position or to the whole check.
 */
public enum ApplyMode {
    POSITION, CHECK
}
