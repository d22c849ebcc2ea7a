package ru.vallera.pos.fiscalprinter.datastruct.documents;

/**
 * A bank terminal slip printed on its own, before the receipt; its long lines are centred.
 */
public class TemporaryBankSlipDocument extends SimpleServiceDocument {
}
