package ru.vallera.pos.fiscalprinter;

/**
 * Printer fonts of a receipt line.
 */
public enum Font {
	DEFAULT, NORMAL, SMALL, DOUBLEWIDTH, DOUBLEHEIGHT, DOUBLE, UNDERLINE, MAIN, MAIN_OLD;
}
