package ru.vallera.pos.fiscalprinter.exception;

/**
 * What is known of the document when a printer error happened.
 */
public enum FiscalPrinterExceptionType {
	BEFORE_FISCALIZE, NOT_ENOUGH_MONEY, UNKNOWN;
}
