package ru.cynelin.start.server.hub.domain.documents;

/**
 * The kind of a payment as the hub names it.
 */
public enum PaymentType {
    CASH, CASHLESS, PREPAID, CREDIT, CONSIDERATION
}
