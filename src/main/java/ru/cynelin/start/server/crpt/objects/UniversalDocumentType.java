package ru.cynelin.start.server.crpt.objects;

/**
 * Types of the universal document creation method used by the cash.
 */
public enum UniversalDocumentType {
    /** withdrawal from circulation (sale of keg contents, write-off of the rest) */
    LK_RECEIPT,
    /** connection of a keg to a tap */
    CONNECT_TAP
}
