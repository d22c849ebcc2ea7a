package ru.cynelin.start.server.hub.domain.discount;

/**
 * How a cabinet discount is applied: automatically by its conditions, or chosen by the cashier.
 */
public enum DiscountMode {
    AUTO, MANUAL
}
