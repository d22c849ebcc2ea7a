package ru.vallera.pos.fiscalprinter.mercury.commands.objects;

/**
 * Buyer data of a check; the program sends none.
 */
public class BuyerInfo {
}
