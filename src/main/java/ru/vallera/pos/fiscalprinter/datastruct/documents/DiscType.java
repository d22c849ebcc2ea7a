package ru.vallera.pos.fiscalprinter.datastruct.documents;

/**
 * Whether a discount is a percentage or a sum.
 */
public enum DiscType {
	PERCENT,
	SUM;
}
