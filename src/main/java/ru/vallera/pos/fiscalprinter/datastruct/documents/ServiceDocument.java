package ru.vallera.pos.fiscalprinter.datastruct.documents;

/**
 * A non-fiscal document printed by the fiscal printer.
 */
public interface ServiceDocument {
}
