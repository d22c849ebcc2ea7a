package ru.cynelin.start.server.hub.domain.discount.condition;

/**
 * What a set entry names.
 */
public enum SetType {
    PRODUCT
}
